/*
 * Fetches mission and group settings from backend endpoints on background threads and caches the
 * answers in instance fields that the getters expose. Each API_ method starts its own thread,
 * posts a Gson-built JSON body to a URL read from string resources, parses the reply with
 * JSONObject and stores the result. Nothing notifies the caller, so a getter returns its previous
 * or default value until that thread finishes. A key holding JSON null reads as the text null and
 * is handled per method. Any network or parse exception is printed and leaves the field as it was.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * @Title: Service Data Tool
 */
public class ServiceTool {

    /**
     * API_GetGroupinfo replaces this list as a whole rather than editing it in place, so a reader
     * holding the old reference never sees a half-built list.
     */
    private volatile ArrayList<String> arrayList_teams = new ArrayList<>();
    private volatile ArrayList<GroupInfo> arrayList_group = new ArrayList<>();
    private boolean isImgUpload = false;
    private boolean isGroupCanChange = false;
    /**
     * Stays 0 until API_GetTeamMaxMembers succeeds.
     */
    private int MaxMembers = 0;
    private String url = null;
    /**
     * Stays 0 until API_getRelation finds a vendorship.
     */
    private int groupNo = 0;
    /**
     * Null until API_ConfirmJoinGroupLimit gets a mapping, so callers must handle null.
     */
    private String[] allowJoinArray = null;

    /**
     * Maps groupNo to group name, and is swapped for a whole new map after each group fetch.
     */
    private volatile HashMap<Integer, String> GroupNameMap = new HashMap<>();

    /**
     * Returns the current list reference; a later group fetch replaces the field but leaves this
     * list unaltered.
     */
    public ArrayList<String> getTeamList() {
        return arrayList_teams;
    }

    public HashMap<Integer, String> getTeamNameList() {
        return GroupNameMap;
    }

    public int getGroupNo() {
        return groupNo;
    }

    public String[] getAllowJoinArray() {
        return allowJoinArray;
    }

    public ArrayList<GroupInfo> getGroupList() {
        return arrayList_group;
    }

    public boolean canImgupload() {
        return isImgUpload;
    }

    public boolean canGroupChange() {
        return isGroupCanChange;
    }

    public String getUrl() {
        return url;
    }

    public int getMaxMembers() {
        return MaxMembers;
    }

    /**
     * Returns at once, and MaxMembers is updated later on the worker thread.
     */
    public void API_GetTeamMaxMembers(final int missionNo, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = context.getText(R.string.api_codemappingList).toString();
                HashMap<String, Object> requestData = new HashMap<String, Object>();
                // Category 12 keyed by the mission number; the description1 of the returned row is
                // read as the limit.
                requestData.put("category", 12);
                requestData.put("code", missionNo);
                Gson gson = new Gson();
                String jsonParams = gson.toJson(requestData);
                try {
                    String result = HttpUtile.getHtmlByPost(host, jsonParams);
                    JSONObject json = new JSONObject(result);
                    String Data = json.getString("codeMapping");
                    // JSONObject.getString returns the text null for a JSON null value, and this
                    // branch leaves MaxMembers unchanged.
                    if (Data.equalsIgnoreCase("null")) {

                    } else {
                        CodeMapping codeMapping = gson.fromJson(Data, CodeMapping.class);

                        // A non-numeric description1 throws NumberFormatException, which is caught
                        // below, so MaxMembers keeps its old value.
                        MaxMembers = Integer.parseInt(codeMapping.getDescription1());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void API_ConfirmJoinGroupLimit(final int missionNo, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = context.getText(R.string.api_codemappingList).toString();
                HashMap<String, Object> requestData = new HashMap<String, Object>();
                requestData.put("category", 16);
                requestData.put("code", missionNo);
                Gson gson = new Gson();
                String jsonParams = gson.toJson(requestData);
                try {
                    String result = HttpUtile.getHtmlByPost(host, jsonParams);
                    JSONObject json = new JSONObject(result);
                    String Data = json.getString("codeMapping");
                    if (Data.equalsIgnoreCase("null")) {

                    } else {
                        CodeMapping codeMapping = gson.fromJson(Data, CodeMapping.class);

                        // Comma split without trimming: "3,5" gives ["3","5"], but "3, 5" keeps
                        // the leading space in " 5".
                        allowJoinArray = codeMapping.getDescription1().split(",");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Category 10 lookup. A description1 of 0 allows upload for everyone. Otherwise it is a comma
     * list of account serial numbers, and upload is allowed only if the local account's serial is
     * listed. A list without it sets isImgUpload to false.
     */
    public void API_Uploadbtn(final int missionNo, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = context.getText(R.string.api_codemappingList).toString();
                HashMap<String, Object> requestData = new HashMap<String, Object>();
                requestData.put("category", 10);
                requestData.put("code", missionNo);
                Gson gson = new Gson();
                String jsonParams = gson.toJson(requestData);
                Bundle data = new Bundle();
                try {
                    String result = HttpUtile.getHtmlByPost(host, jsonParams);
                    JSONObject json = new JSONObject(result);
                    String Data = json.getString("codeMapping");
                    if (Data.equalsIgnoreCase("null")) {
                        // A null mapping turns upload off, unlike the team-size and join-limit
                        // lookups, which leave their field untouched.
                        isImgUpload = false;
                    } else {
                        CodeMapping codeMapping = gson.fromJson(Data, CodeMapping.class);

                        if (codeMapping.getDescription1().equalsIgnoreCase("0")) {
                            isImgUpload = true;
                        } else {
                            Account acc = new Account();
                            // Reads the serial of the account saved on this device and compares it
                            // as decimal text.
                            String serialNo = Integer.toString(acc.getLocAccount(context).getSerialNo());
                            String[] imgUplodList = codeMapping.getDescription1().split(",");
                            boolean listed = false;
                            // Each entry must match exactly, ignoring case; e.g. the list "12,34"
                            // with serial 34 allows upload, while "12, 34" does not because of the
                            // space.
                            for (String p : imgUplodList) {
                                if (p.equalsIgnoreCase(serialNo)) {
                                    listed = true;
                                }
                            }
                            // Assigned once after the loop, so readers never see a partial result
                            // of the scan.
                            isImgUpload = listed;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    public void API_groupChange(final int missionNo, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = context.getText(R.string.api_codemappingList).toString();
                HashMap<String, Object> requestData = new HashMap<String, Object>();
                requestData.put("category", 11);
                requestData.put("code", missionNo);
                Gson gson = new Gson();
                String jsonParams = gson.toJson(requestData);
                Bundle data = new Bundle();
                try {
                    String result = HttpUtile.getHtmlByPost(host, jsonParams);
                    JSONObject json = new JSONObject(result);
                    String Data = json.getString("codeMapping");
                    // Presence alone decides: a category 11 mapping with any content allows group
                    // change, and JSON null forbids it.
                    if (Data.equalsIgnoreCase("null")) {
                        isGroupCanChange = false;
                    } else {
                        isGroupCanChange = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void API_getVideoUrl(final int missionNo, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = context.getText(R.string.api_codemappingList).toString();
                HashMap<String, Object> requestData = new HashMap<String, Object>();
                // Uses the same category 10 lookup as API_Uploadbtn and stores description1
                // verbatim as the url.
                requestData.put("category", 10);
                requestData.put("code", missionNo);
                Gson gson = new Gson();
                String jsonParams = gson.toJson(requestData);
                Bundle data = new Bundle();
                try {
                    String result = HttpUtile.getHtmlByPost(host, jsonParams);
                    JSONObject json = new JSONObject(result);
                    String Data = json.getString("codeMapping");
                    if (Data.equalsIgnoreCase("null")) {
                        // JSON null clears url to null, while a failed request leaves the previous
                        // url in place.
                        url = null;
                    } else {
                        CodeMapping codeMapping = gson.fromJson(Data, CodeMapping.class);
                        url = codeMapping.getDescription1();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Results go into arrayList_group, arrayList_teams and GroupNameMap.
     */
    public void API_GetGroupinfo(final int missionNo, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = context.getText(R.string.api_getgroup).toString();
                HashMap<String, Object> requestData = new HashMap<String, Object>();
                // This endpoint takes only the mission number and answers with a dataList array.
                requestData.put("missionNo", missionNo);
                Gson gson = new Gson();
                String jsonParams = gson.toJson(requestData);
                Bundle data = new Bundle();
                try {
                    String result = HttpUtile.getHtmlByPost(host, jsonParams);
                    JSONObject json = new JSONObject(result);
                    String Data = json.getString("dataList");
                    if (Data.equalsIgnoreCase("null")) {
                    } else {
                        // Group records carry dates in this pattern. Gson fails on other formats,
                        // and then the whole update is skipped.
                        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        TypeToken<List<GroupInfo>> groupInfo = new TypeToken<List<GroupInfo>>() {
                        };
                        ArrayList<GroupInfo> groups = gson.fromJson(Data, groupInfo.getType());
                        // Assigned before the names are collected, so for a short time the group
                        // list can be newer than the team list and name map.
                        arrayList_group = groups;
                        // Copies the current names and appends to the copy, so each call adds this
                        // fetch's names after earlier ones; calling twice lists every name twice.
                        ArrayList<String> teams = new ArrayList<>(arrayList_teams);
                        HashMap<Integer, String> names = new HashMap<>(GroupNameMap);
                        // get group information
                        for (GroupInfo name : groups
                                ) {
                            teams.add(name.getGroupName());
                            // If a groupNo repeats, the map keeps the last name seen.
                            names.put(name.getId().getGroupNo(), name.getGroupName());
                        }
                        // Published only after the loop completes, so readers see either the old
                        // or the fully built list and map.
                        arrayList_teams = teams;
                        GroupNameMap = names;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void API_getRelation(final int vidndorNo, final int serilno, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String host = context.getText(R.string.api_getVendorshipbySerialNo).toString();
                HashMap<String, Object> updateContent = new HashMap<String, Object>();
                // Looks up the vendorship linking this vendor number and account serial number.
                updateContent.put("vendorNo", vidndorNo);
                updateContent.put("accountSerialNo", serilno);
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String jsonParams = gson.toJson(updateContent);
                try {
                    String result = HttpUtile.getHtmlByPost(host, jsonParams);
                    JSONObject json = new JSONObject(result);
                    String Data = json.getString("vendorship");
                    if (Data.equalsIgnoreCase("null")) {
                    } else {
                        Vendorship vendorship = gson.fromJson(Data, Vendorship.class);
                        // groupNo changes only when a vendorship exists; JSON null or an error
                        // leaves the previous value.
                        groupNo = vendorship.getGroupNo();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
}
