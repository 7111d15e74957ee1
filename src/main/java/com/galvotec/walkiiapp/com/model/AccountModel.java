/*
 * Wraps account server calls. Each runs on a new thread, serializes a HashMap with the shared
 * date-formatting Gson, posts it through HttpUtile.getHtmlByPost and reads one field of the JSON
 * reply. Results come back through callbacks invoked on that background thread, so UI code has to
 * switch threads itself. The fetch decodes an Account. The two update calls report only the
 * reply's isSuccess flag, and the list call passes its dataList text on unparsed.
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AccountImage;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AccountModel {

    /**
     * Writes Date fields in request bodies as "yyyy-MM-dd HH:mm:ss" text. Every method in the
     * class uses this one instance.
     */
    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    // Async callback
    public interface Callback<T> {
        void onSuccess(T result);
        void onFailure(Exception e);
    }


    //Get Account Info

    public void getAccountInfo(int serialNo, String token, ObjCallback<Account> callback) {
        // The request carries an Account holding only the serial number, plus the token.
        new Thread(() -> {
            try {
                Account account = new Account();
                account.setSerialNo(serialNo);
                HashMap<String, Object> paramMap= new HashMap<>();
                paramMap.put("account", account);
                paramMap.put("token", token);
                String param = gson.toJson(paramMap);
                String result = HttpUtile.getHtmlByPost("/account/getAccountBySerialNo.do", param);
                // Logs the serial number, whether the token is empty, and at most the first 600
                // characters of the reply. For example, a 2000-character reply is cut to 600. The
                // token's value is not printed.
                System.out.println("WalkiiProfileDebug serialNo=" + serialNo
                        + " tokenEmpty=" + (token == null || token.isEmpty())
                        + " response=" + (result == null ? "null" : result.substring(0, Math.min(result.length(), 600))));

                JSONObject jsonObject = new JSONObject(result);
                // getString runs before the null test, so a missing key throws into the catch and
                // reaches onFailure with the exception's message. A JSON null value gives the text
                // "null" and falls to the else branch through isNull.
                String responseContentString = jsonObject.getString("account");
                if (!jsonObject.isNull("account")) {
                    // A plain Gson decodes the reply, not the field configured with the date
                    // pattern.
                    Gson g = new Gson();
                    callback.onSuccess(g.fromJson(responseContentString, Account.class));

                } else callback.onFailure("null");
            } catch (Exception e) {

                System.out.println("WalkiiProfileDebug getAccountInfo failed: " + e);
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

    //update Account Info
    public void updateAccountInfo(Account account, String token, SuccessCallback callback) {
        // Posts the whole Account and the token. onSuccess(true) comes only when the reply's
        // isSuccess is true. A false flag, a missing key, an unparsable reply and a network error
        // all become onFailure(false), so the caller cannot tell them apart.
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("account", account);
                paramMap.put("token", token);
                String param = gson.toJson(paramMap);
                String result = HttpUtile.getHtmlByPost("/account/updateAccount.do", param);
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("isSuccess")) {
                    callback.onSuccess(true);

                } else callback.onFailure(false);
            } catch (Exception e) {
                callback.onFailure(false);
            }
        }).start();
    }
    //update Account Image
    public void updateAccountImage(int identification, String image, SuccessCallback callback) {
        // Follows the same success rule as updateAccountInfo, but the request carries only the
        // accountImage object and no token.
        new Thread(() -> {
            try {
                AccountImage accountImage = new AccountImage();
                 accountImage.setIdentification(identification);
                 accountImage.setImage(image);
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("accountImage", accountImage);
                String param = gson.toJson(paramMap);
                String result = HttpUtile.getHtmlByPost("/accountImage/updateAccountImage.do", param);
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("isSuccess")) {
                    callback.onSuccess(true);

                } else callback.onFailure(false);
            } catch (Exception e) {
                callback.onFailure(false);
            }
        }).start();
    }
    //Get Account List with ID List
    public void getAccountListWithIDList(List<Integer> serialNoList, AccountListCallback callback) {
        // Reports every outcome through onSuccess. A network or parse error delivers the literal
        // text "null", so callers must test for that string rather than wait for a failure call.
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("serialNoList", serialNoList);
                String param = gson.toJson(paramMap);
                String result = HttpUtile.getHtmlByPost("/account/getAccountListInSerialNo.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("dataList");
                if (responseContentString != null) {
                    callback.onSuccess(responseContentString);
                } else callback.onSuccess("null");
            } catch (Exception e) {
                callback.onSuccess("null");
            }
        }).start();
    }

    /**
     * Receives the dataList JSON text, or the text "null". The type parameter T plays no part in
     * the method.
     */
    public interface AccountListCallback<T> {
        void onSuccess(String dataList);
    }
}
