/*
 * Looks up vendor relationship data for an account: either a mapping number or a vendorship record
 * as JSON text. Each call posts vendorNo and accountSerialNo, with no token, from a new background
 * thread. It returns one string value from the reply through the callback on that thread.
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;

import java.util.HashMap;

import org.json.JSONObject;

public class VendorshipModel {
    private final Gson gson;

    public VendorshipModel() {
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
    }

    /** Callback 接口 */
    public interface Callback<T> {
        void onSuccess(T data);
        void onFailure(Exception e);
    }

    public void getMappingNo(int pkId, int accountSerialNo, Callback<String> callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                // The pkId argument is sent under the vendorNo key.
                paramMap.put("vendorNo", pkId);
                paramMap.put("accountSerialNo", accountSerialNo);

                String responseJson = HttpUtile.getHtmlByPost(
                        "/vendorship/getMappingNoByVendorNoAndAccountSerialNo.do",
                        gson.toJson(paramMap)
                );
                String mappingNo = null;
                JSONObject jsonObject = new JSONObject(responseJson);
                // Both branches below call onSuccess, so the only route to onFailure is an
                // exception, such as a missing mappingNo key, an unparseable reply or a network
                // error.
                mappingNo = jsonObject.getString("mappingNo");

                // 成功就直接回調
                if ( mappingNo != null) {
                    callback.onSuccess(mappingNo);
                } else {
                    callback.onSuccess(mappingNo);
                }

            } catch (Exception ex) {
                // onFailure receives the original exception, so its cause stays available to the
                // caller.
                callback.onFailure(ex);
            }
        }).start();
    }

    public void getVendorShip(int vendorNo, int accountSerialNo, Callback<String> callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("vendorNo", vendorNo);
                paramMap.put("accountSerialNo", accountSerialNo);

                String responseJson = HttpUtile.getHtmlByPost(
                        "/vendorship/getVendorshipByVendorNoAndAccountSerialNo.do",
                        gson.toJson(paramMap)
                );
                String vendorshipJson = null;
                JSONObject jsonObject = new JSONObject(responseJson);
                // vendorship comes back as raw JSON text for the caller to parse; as in
                // getMappingNo, only an exception reaches onFailure.
                vendorshipJson = jsonObject.getString("vendorship");

                // 成功就直接回調
                if (vendorshipJson != null) {
                    callback.onSuccess(vendorshipJson);
                } else {
                    callback.onSuccess(vendorshipJson);
                }

            } catch (Exception ex) {
                callback.onFailure(ex);
            }
        }).start();
    }
}
