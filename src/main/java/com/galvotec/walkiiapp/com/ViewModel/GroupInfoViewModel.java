/*
 * Asks GroupInfoModel for an account's group info and reduces the outcome to a Boolean: true on
 * any success, whatever object is returned, and false on failure.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvotec.walkiiapp.com.model.GroupInfoModel;

public class GroupInfoViewModel extends ViewModel {
    private final GroupInfoModel model = new GroupInfoModel();
    private final MutableLiveData<Boolean> isGroupInfoHavedata = new MutableLiveData<>();
    public LiveData<Boolean> confirmGroupInfo(){
        return isGroupInfoHavedata;
    }
    public LiveData<String> getErrorLiveData() {
        return null;
    }

    public void getGroupInfoArray(int accountSerialNo, String token){
        model.getGroupInfo(accountSerialNo, token, new GroupInfoModel.Callback() {
            @Override
            public void onSuccess(Object o) {
                // setValue dispatches immediately and must run on the main thread, so both
                // callbacks depend on the model calling them there.
                isGroupInfoHavedata.setValue(true);
            }

            @Override
            public void onFailure(Exception e) {
                isGroupInfoHavedata.setValue(false);
            }
        });
    }
}
