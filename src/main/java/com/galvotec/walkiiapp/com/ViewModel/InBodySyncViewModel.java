/*
 * Sends an InBody sync request for one account and mission on a new background thread and reports
 * the reply through two LiveData: the JSON text on success, or an error message. The request body
 * is the Gson form of a map holding the serial number, the mission number and copies of the API
 * key and account lists. Extra text around the JSON in the reply is stripped before parsing.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InBodySyncViewModel extends ViewModel {
    private final MutableLiveData<String> syncResultLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final Gson gson = new Gson();

    public LiveData<String> getSyncResultLiveData() {
        return syncResultLiveData;
    }

    public LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    public void syncInBodyData(int accountSerialNo, int missionNo, List<String> apiKeyList, List<String> accountList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("accountSerialNo", accountSerialNo);
                map.put("missionNo", missionNo);
                // The copies are taken on the worker thread when it starts, so changes the caller
                // makes to the lists before then still reach the request.
                map.put("API-KEY", new ArrayList<>(apiKeyList));
                map.put("Account", new ArrayList<>(accountList));

                try {
                    String responseBody = HttpUtile.getHtmlByPost("/inbodyData/syncInBodyDataByAccountSerialNo.do", gson.toJson(map));
                    if (responseBody == null) {
                        errorLiveData.postValue("SyncInBody response is null.");
                        return;
                    }

                    // Keep only the outermost JSON object from the response
                    String trimmedBody = responseBody.trim();
                    int firstBrace = trimmedBody.indexOf('{');
                    int lastBrace = trimmedBody.lastIndexOf('}');
                    // For example, a body of abc{"ok":1}xyz becomes {"ok":1}. If no closing brace
                    // follows the first opening one, the text is left as it is and the later
                    // checks decide.
                    if (firstBrace >= 0 && lastBrace > firstBrace) {
                        trimmedBody = trimmedBody.substring(firstBrace, lastBrace + 1);
                    }

                    if (!trimmedBody.startsWith("{")) {
                        errorLiveData.postValue("SyncInBody response is not JSON object: " + trimmedBody);
                        return;
                    }

                    // Parsing and then re-serializing with JSONObject sends malformed text to the
                    // catch below, so syncResultLiveData only ever receives text that parsed as a
                    // single JSON object.
                    JSONObject result = new JSONObject(trimmedBody);
                    syncResultLiveData.postValue(result.toString());
                } catch (Exception e) {
                    errorLiveData.postValue(e.getMessage());
                }
            }
        }).start();
    }
}
