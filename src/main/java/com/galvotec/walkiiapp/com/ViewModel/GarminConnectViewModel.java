/*
 * Queries Garmin connection records for an account through GarminConnectModel and exposes them as
 * LiveData. fetchGarminAuthorizedData posts the decoded list and also derives isAuthorized, which
 * is true when at least one record reports itself authorized. fetchGarminDataList posts the list
 * from a second model query without deriving anything. Errors from either query go to the same
 * errorLiveData as the model's message.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.com.model.GarminConnectModel;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GarminConnect;

import java.util.List;

public class GarminConnectViewModel extends ViewModel {

    private final GarminConnectModel model = new GarminConnectModel();
    private final MutableLiveData<List<GarminConnect>> GarminAuthorizedData = new MutableLiveData<>();
    private final MutableLiveData<List<GarminConnect>> garminConnectDataList = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> NoGarminData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isAuthorized = new MutableLiveData<>();
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    public LiveData<List<GarminConnect>> gethGarminAuthorizedData(){
        return GarminAuthorizedData;
    }
    public LiveData<List<GarminConnect>> getGarminConnectDataList() {
        return garminConnectDataList;
    }
    public LiveData<String> getErr(){ return errorLiveData; };
    public LiveData<Boolean> ConfirmAthorized(){ return isAuthorized;
    }
    public void fetchGarminAuthorizedData(int AccountSerialNo, String token){
        model.getGarminAuthorizedData(AccountSerialNo, token, new GarminConnectModel.Callback() {
            @Override
            public void onSuccess(String jsonString) {
                TypeToken<List<GarminConnect>> type = new TypeToken<List<GarminConnect>>() {};
                List<GarminConnect> garminConnecList = gson.fromJson(jsonString, type.getType());
                GarminAuthorizedData.postValue(garminConnecList);
                // False is posted first as the default and is then overwritten by true for each
                // authorized record. Because postValue keeps only the latest pending value, a list
                // whose flags are false, true, false usually reaches observers as a single true,
                // while a list with no authorized record leaves false.
                isAuthorized.postValue(false);
                // If Gson returned null, the null list and false are posted and the loop is
                // skipped.
                if (garminConnecList != null)
                for (GarminConnect garminConnect : garminConnecList) {
                    if (garminConnect.getAuthorized()) {
                        isAuthorized.postValue(true);
                    }
                }
            }
            @Override
            public void onFailure(String e) {
                errorLiveData.postValue(e);
            }
        });
    }
    public void fetchGarminDataList(int AccountSerialNo, String token){
        model.getGarminDataList(AccountSerialNo, token, new GarminConnectModel.Callback() {
            @Override
            public void onSuccess(String jsonString) {
                // Unlike the authorized query, a null body is posted explicitly as null, so
                // observers get an emission rather than keeping the previous list.
                if (jsonString != null){
                    TypeToken<List<GarminConnect>> type = new TypeToken<List<GarminConnect>>() {};
                    List<GarminConnect> garminConnectList = gson.fromJson(jsonString, type.getType());
                    garminConnectDataList.postValue(garminConnectList);
                }else{
                    garminConnectDataList.postValue(null);
                }
            }
            @Override
            public void onFailure(String e) {
                errorLiveData.postValue(e);
            }
        });
    }
}
