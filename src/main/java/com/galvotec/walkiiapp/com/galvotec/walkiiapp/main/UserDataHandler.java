/*
 * Stores the account as a JSON string under "account" in the private "loc_data" preferences, reads
 * it back into an Account with Gson, and clears it by writing null. Each method catches every
 * exception and only prints its stack trace, so callers never see a failure; a failed read returns
 * null.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;

public class UserDataHandler {

    public static void saveUserData(String json,Context context){
        try{
            SharedPreferences local = context.getSharedPreferences("loc_data",context.MODE_PRIVATE);
            SharedPreferences.Editor edit = local.edit();
            edit.putString("account",json);
            // commit writes synchronously, and its boolean success result is ignored.
            edit.commit();

            local = context.getSharedPreferences("loc_data",context.MODE_PRIVATE);
            local.edit().putString("account",json).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static Account getAccountData(Context context){

        try{
            String json = context.getSharedPreferences("loc_data",context.MODE_PRIVATE).getString("account",null);
            // With nothing stored, json is null and Gson returns null without throwing; malformed
            // JSON throws, is caught, and the method still returns null.
            Account account = new Gson().fromJson(json, Account.class);
            return account;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static void cancelAccount(Context context){
        try{
            SharedPreferences local = context.getSharedPreferences("loc_data",context.MODE_PRIVATE);
            SharedPreferences.Editor edit = local.edit();
            // Putting null for a key removes it, so a later getAccountData call returns null.
            edit.putString("account",null);
            edit.commit();

            local = context.getSharedPreferences("loc_data",context.MODE_PRIVATE);
            local.edit().putString("account",null).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
