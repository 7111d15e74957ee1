/*
 * Fetches a vendor's websites on a new background thread by posting account, vendor and token as
 * JSON. It then filters the returned dataList down to entries whose id.type equals the requested
 * type. The response is trimmed to its outermost braces and checked for a tokenCheck flag and a
 * dataList array. Each surviving element is mapped to VendorWebsite with Gson. Results go to
 * vendorWebsiteLiveData and each rejected response except a null one goes to errorLiveData, both
 * via postValue because the work runs off the main thread.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.VendorWebsite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorWebsiteViewModel extends ViewModel {

    private final MutableLiveData<List<VendorWebsite>> vendorWebsiteLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();

    private final Gson gson = new Gson();

    public LiveData<List<VendorWebsite>> getVendorWebsiteLiveData() {
        return vendorWebsiteLiveData;
    }

    public LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    public void loadVendorWebsite(final int accountSerialNo, final int vendorNo, final String token) {
        // The three-argument form takes accountSerialNo first, while the four-argument form takes
        // vendorNo first. The values are passed here in the order the four-argument form expects,
        // with targetType fixed at 86.
        loadVendorWebsite(vendorNo, accountSerialNo, token, 86);
    }

    public void loadVendorWebsite(final int vendorNo, final int accountSerialNo, final String token, final int targetType) {

        // Each call starts its own thread, so overlapping calls can post in any order and
        // observers keep whichever value arrives last.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<Object, Object> hashMap = new HashMap<>();
                hashMap.put("accountSerialNo", accountSerialNo);
                hashMap.put("vendorNo", vendorNo);
                hashMap.put("token", token);

                String sendData = gson.toJson(hashMap);
                String response;
                try {
                    response = HttpUtile.getHtmlByPost("/vendorWebsite/getVendorWebsiteByVendorNoAndAccouSerialNo.do", sendData);
                    // A null response ends the thread without posting anything, so observers get
                    // neither a list nor an error.
                    if (response == null) {
                        return;
                    }

                    // Keep only the outermost JSON object from the response body
                    String body = response.trim();
                    // Example: 'abc{"x":1}xyz' becomes '{"x":1}'. If there is no '}' after the
                    // first '{', the trimmed text is kept and the startsWith check below decides.
                    int start = body.indexOf('{');
                    int end = body.lastIndexOf('}');
                    if (start >= 0 && end > start) {
                        body = body.substring(start, end + 1);
                    }
                    if (!body.startsWith("{")) {
                        errorLiveData.postValue("Response is not JSON object: " + body);
                        return;
                    }

                    JSONObject responseJson = new JSONObject(body);
                    
                    // A missing tokenCheck defaults to true, so only an explicit false rejects the
                    // response.
                    boolean tokenCheck = responseJson.optBoolean("tokenCheck", true);
                    if (!tokenCheck) {
                        errorLiveData.postValue("tokenCheck=false, token may be invalid.");
                        return;
                    }
                    
                    JSONArray dataList = responseJson.optJSONArray("dataList");
                    if (dataList == null) {
                        errorLiveData.postValue("dataList is missing in response.");
                        return;
                    }
                    
                    List<VendorWebsite> list = new ArrayList<>();
                    // Skipped elements are those that aren't JSON objects, those with no id object
                    // (type stays -1), and those with a different type. For example, with
                    // targetType 86 an entry whose id.type is 3 is dropped.
                    for (int i = 0; i < dataList.length(); i++) {
                        JSONObject item = dataList.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        JSONObject id = item.optJSONObject("id");
                        int type = -1;
                        if (id != null) {
                            type = id.optInt("type", -1);
                        }
                        if (type != targetType) {
                            continue;
                        }

                        // Gson re-reads the kept element's JSON text, so every VendorWebsite
                        // field, including id, is filled from the server fields.
                        VendorWebsite vendorWebsite = gson.fromJson(item.toString(), VendorWebsite.class);
                        list.add(vendorWebsite);
                    }
                    // When nothing matches, an empty list is posted, which observers can tell
                    // apart from the error cases.
                    vendorWebsiteLiveData.postValue(list);
                } catch (Exception e) {
                    // Network, JSON and Gson exceptions all end up here, and the posted message
                    // may be null.
                    errorLiveData.postValue(e.getMessage());
                }
            }
        }).start();

    }
}
