/*
 * Loads mission details for an account through MissionDetailModel in two ways: a full list, which
 * is filtered before posting, and a single record looked up by category. List results go to
 * MissionDetailList and single results go to MissionDetail, while model errors are forwarded as
 * text to errorLiveData.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.com.model.MissionDetailModel;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;

import java.util.ArrayList;
import java.util.List;

public class MissionDetailViewModel extends ViewModel {

    private final MissionDetailModel model = new MissionDetailModel();
    private final MutableLiveData<List<MissionDetail>> MissionDetailList = new MutableLiveData<>();
    private final MutableLiveData<MissionDetail> MissionDetail = new MutableLiveData<>();

    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    public LiveData<MissionDetail> getMissionDetail(){
        return MissionDetail;
    }
    public LiveData<List<MissionDetail>> getMissionDetailList(){ return MissionDetailList;}
    public LiveData<String> getErrorLiveData(){ return errorLiveData;}
    public void fetchMissionDetailData(int AccountSerialNo, String token){
        model.fetchMissionDetail(AccountSerialNo, token, new MissionDetailModel.Callback() {
            @Override
            public void onSuccess(String jsonString) {
                if (jsonString != null) {
                    TypeToken<List<MissionDetail>> type = new TypeToken<List<MissionDetail>>() {
                    };
                    List<MissionDetail> detailList = gson.fromJson(jsonString, type.getType());
                    List<MissionDetail> missionList = new ArrayList<>();
                    for (int i = 0; i < detailList.size(); i++) {
                        // Only records whose category parses to an integer below 10000 are kept.
                        // For example, "120" stays, while "10000" and "25000" are dropped. A
                        // non-numeric category throws NumberFormatException out of this callback,
                        // and then nothing is posted.
                        if (Integer.parseInt(detailList.get(i).id.category) < 10000) {
                            missionList.add(detailList.get(i));
                        }
                    }
                    MissionDetailList.postValue(missionList);
                }else {
                    // A null body posts null, which observers can tell apart from an empty
                    // filtered list.
                    MissionDetailList.postValue(null);
                }
            }

            @Override
            public void onFailure(String e) {
                errorLiveData.postValue(e);
            }
        });
    }
    public void fetchMissionDetailDataByCategory(int AccountSerialNo, String token, String category){
        model.fetchMissionDetailByCategory(AccountSerialNo, token, category, new MissionDetailModel.Callback() {
            @Override
            public void onSuccess(String jsonString) {
                // A new default Gson is used here instead of the shared field, so date fields are
                // not parsed with the yyyy-MM-dd HH:mm:ss pattern. A null body makes Gson return
                // null, and that null detail is posted.
                MissionDetail detail = new Gson().fromJson(jsonString, MissionDetail.class);
                MissionDetail.postValue(detail);
            }

            @Override
            public void onFailure(String e) {
                errorLiveData.postValue(e);
            }
        });
    }

}
