/*
 * Fetches the coupons of one account through CouponModel, decodes the JSON body into
 * CouponWithProduct items with the date-aware Gson, and posts the list for observers; a failure
 * only triggers an emission on errorLiveData.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.com.model.CouponModel;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CouponWithProduct;

import java.util.List;

public class CouponViewModel extends ViewModel {
    private final CouponModel model = new CouponModel();
    private final MutableLiveData<List<CouponWithProduct>>CouponList = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public LiveData<List<CouponWithProduct>> getCouponList(){
        return CouponList;
    }
    public LiveData<String> getErr(){ return errorLiveData;};
   /**
    * The getter and this fetch share the name getCouponList and differ only in their parameters.
    * The no-argument form returns the LiveData, and this two-argument form starts the request.
    */
   public void getCouponList(int AccountSerialNo, String token){
        model.getCouponList(AccountSerialNo, token, new CouponModel.Callback() {
            @Override
            public void onSuccess(String jsonString) {
                TypeToken<List<CouponWithProduct>> type = new TypeToken<List<CouponWithProduct>>() {};
                // A null body makes Gson return null, and that null is posted as the list.
                List<CouponWithProduct> result = gson.fromJson(jsonString, type.getType());
                CouponList.postValue(result);
            }

            @Override
            public void onFailure(Exception e) {
                errorLiveData.postValue(null);
            }
        });
    }
}
