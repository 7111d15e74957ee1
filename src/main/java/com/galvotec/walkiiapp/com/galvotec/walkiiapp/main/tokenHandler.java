/*
 * Keeps a token string under "token" in the private "loc_data" preferences. getToke returns the
 * stored token; when it is missing or empty, it passes the "indexkey" value to
 * Decryptor.decryptText and saves any non-empty result as the token. If an unexpected error
 * occurs, getToke returns "0" instead.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.Decryptor;

public class tokenHandler {

    public static void saveToke(String toke,Context context){
        try{
            SharedPreferences local = context.getSharedPreferences("loc_data",context.MODE_PRIVATE);
            SharedPreferences.Editor edit = local.edit();
            edit.putString("token",toke);
            edit.commit();

            local = context.getSharedPreferences("loc_data",context.MODE_PRIVATE);
            local.edit().putString("token",toke).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getToke(Context context){

        try{
            SharedPreferences local = context.getSharedPreferences("loc_data",context.MODE_PRIVATE);
            String toke = local.getString("token",null);
            if(toke==null || toke.isEmpty()){
                String indexKey = local.getString("indexkey",null);
                if(indexKey!=null&&!indexKey.isEmpty()){
                    // A decryption failure is printed, and toke keeps its null or empty value,
                    // which is then returned.
                    try{
                        String tokeFromIndexKey = Decryptor.decryptText(indexKey);
                        if(tokeFromIndexKey!=null&&!tokeFromIndexKey.isEmpty()){
                            // Once saved, later calls read the token directly and skip decryption.
                            saveToke(tokeFromIndexKey,context);
                            toke = tokeFromIndexKey;
                        }
                    }catch (Exception e){
                        System.out.println("tokenHandler: indexkey decrypt failed " + e.getMessage());
                    }
                }
            }
            return toke;
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached only when the outer block throws; a token that is simply absent returns null
        // instead.
        return "0";
    }

}
