/*
 * Exposes mission-detail records to the UI as LiveData by forwarding each request to
 * MissionInfoDetailModel and posting the callback result into one of four MutableLiveData fields.
 * Fetching the latest record fills lastMissionInfoDetailLiveData, both insert paths share
 * InsertResult, and the list fetch turns a JSON string into a list with the shared Gson before
 * posting it to MissionInfoDetailList. Every callback uses postValue, so results can come from a
 * worker thread and still reach observers on the main thread.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.com.model.MissionInfoDetailModel;
import com.galvotec.walkiiapp.com.model.SuccessCallback;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.MissioninfoActivityQRcode;

import java.util.List;

public class MissionInfoDetailViewModel extends ViewModel {
    /**
     * Date strings in the list JSON must match this pattern for fromJson to turn them into Date
     * fields.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private final MissionInfoDetailModel model = new MissionInfoDetailModel();
    private final MutableLiveData<MissionInfoDetail> lastMissionInfoDetailLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> InsertResult = new MutableLiveData<>();
    private final MutableLiveData<List<MissionInfoDetail> > MissionInfoDetailList = new MutableLiveData<>();


    public LiveData<MissionInfoDetail> getLastMissionInfoDetailLiveData() {
        return lastMissionInfoDetailLiveData;
    }


    public MutableLiveData<List<MissionInfoDetail> > getMissionInfoDetailList() {
        return MissionInfoDetailList;
    }


    public LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }
    /**
     * Both insertMissionInfoDetail and insertMissionInfoDetailForQRCode post here, so an observer
     * sees a true or false but can't tell which insert produced it.
     */
    public LiveData<Boolean> InsertMissionInfoResult() {
        return InsertResult;
    }


    /**
     * On success the fetched record is posted. On failure the error text is dropped and
     * errorLiveData receives null, so observers must treat an emitted null as the failure signal.
     */
    public void lastMissionInfoDetail(int accountSerialNo, String token, int missionNo) {
        model.fetchLastMissionInfo(accountSerialNo, token, missionNo,
                new MissionInfoDetailModel.Callback<MissionInfoDetail>() {
                    @Override
                    public void onSuccess(MissionInfoDetail MissionInfoDetail) {
                        lastMissionInfoDetailLiveData.postValue(MissionInfoDetail);
                    }

                    @Override
                    public void onFailure(String error) {
                        errorLiveData.postValue(null);
                    }
                });
    }


    /**
     * Success and failure both post the model's boolean, so observers read the outcome from the
     * value itself rather than from which callback ran.
     */
    public void insertMissionInfoDetail(MissionInfoDetail missionInfoDetail, String token){
        model.insertMissionInfoDetail(missionInfoDetail, token, new SuccessCallback() {
            @Override
            public void onSuccess(boolean result) {
                InsertResult.postValue(result);
            }

            @Override
            public void onFailure(boolean result) {
                InsertResult.postValue(result);
            }
        });
    };


    /**
     * Builds a new record from a mission's settings before inserting it. initMissionInfoDetail
     * takes the mission number and context, then setQRCodeSetting gets param and the category
     * parsed as a float. A non-numeric category makes Float.parseFloat throw on the calling
     * thread, before any request is made.
     */
    public void insertMissionInfoDetailForQRCode(MissionDetail missionDetail, String token, Context context, Integer qrcodeType){
        MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
        missionInfoDetail.initMissionInfoDetail(missionDetail.id.missionNo, context);
        missionInfoDetail.setQRCodeSetting(missionDetail.param, Float.parseFloat(missionDetail.id.category));
        // Only the NFC_READER type sets calories to 9. Other types keep whatever
        // initMissionInfoDetail left in the record.
        if(qrcodeType == MissioninfoActivityQRcode.NFC_READER){
            missionInfoDetail.setCalories(9);
        }

        model.insertMissionInfoDetail(missionInfoDetail, token, new SuccessCallback() {
            @Override
            public void onSuccess(boolean result) {
                InsertResult.postValue(result);
            }

            @Override
            public void onFailure(boolean result) {
                InsertResult.postValue(result);
            }
        });
    };


    /**
     * The model returns the raw JSON array text, which is decoded here. A null string and a
     * failure both post null, so observers get null for "no data" in either case.
     */
    public void fetchMissionInfoListData(int accountSerialNo, String token, int missionNo){
        model.getMissionInfoDetailList(accountSerialNo, token, missionNo, new MissionInfoDetailModel.Callback_str<String>() {
            @Override
            public void onSuccess(String MissionList) {
                if(MissionList != null){
                    // The anonymous TypeToken subclass carries the generic List<MissionInfoDetail>
                    // type, which a plain Class literal can't express.
                    TypeToken<List<MissionInfoDetail>> token = new TypeToken<List<MissionInfoDetail>>() {};
                    List<MissionInfoDetail> MissionListdata =  gson.fromJson(MissionList, token.getType());
                    MissionInfoDetailList.postValue(MissionListdata) ;
                }else{
                    MissionInfoDetailList.postValue(null) ;
                }
            }

            @Override
            public void onFailure(String error) {
                MissionInfoDetailList.postValue(null) ;
            }
        });
    };


}
