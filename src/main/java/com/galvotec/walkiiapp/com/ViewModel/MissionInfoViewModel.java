/*
 * Loads one mission's info through MissionInfoModel and republishes the outcome as LiveData. A
 * success posts the MissionInfo, and a failure posts the exception's message to errorLiveData.
 * Both use postValue, so observers receive the values on the main thread whatever thread the model
 * calls back on.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvotec.walkiiapp.com.model.MissionInfoModel;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;

public class MissionInfoViewModel extends ViewModel {

    private final MissionInfoModel model = new MissionInfoModel();
    private final MutableLiveData<MissionInfo> missionInfoLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();

    public LiveData<MissionInfo> getMissionInfoLiveData() {
        return missionInfoLiveData;
    }

    public LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    public void loadMissionInfo(int accountSerialNo, String token, int missionNo) {


        model.fetchMissionInfo(accountSerialNo, token, missionNo,
                new MissionInfoModel.Callback<MissionInfo>() {
                    @Override
                    public void onSuccess(MissionInfo missionInfo) {
                        missionInfoLiveData.postValue(missionInfo);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // getMessage() returns null for an exception built without a message, so
                        // observers can receive a null error string.
                        errorLiveData.postValue(exception.getMessage());
                    }
                });
    }
}
