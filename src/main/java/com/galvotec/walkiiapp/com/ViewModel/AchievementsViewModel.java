/*
 * Connects AchievementsModel to observers. List queries, either by mission or by mission plus
 * account, are decoded from JSON into Achievements lists and posted to separate LiveData. An
 * insert reports both a success flag and the new record number. Model failures post their message
 * to errorLiveData, except insert failures, whose text is parsed for an isSuccess flag instead.
 * All writes use postValue, so the model may call back from a worker thread.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.com.model.AchievementsModel;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;

import java.util.List;

import org.json.JSONObject;

public class AchievementsViewModel extends ViewModel {
    private final AchievementsModel model = new AchievementsModel();
    private final MutableLiveData<List<Achievements>> AchievementsListWithMissionNoAndAccountData = new MutableLiveData<>();
    private final MutableLiveData<List<Achievements>> AchievementsListWithMissionNoData = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> InsertResultData = new MutableLiveData<>();
    private final MutableLiveData<Integer> InsertNoData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> updateImgResult = new MutableLiveData<>();

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public LiveData<List<Achievements>> AchievementsListWithMissionNoData(){
        return AchievementsListWithMissionNoData;
    };
    public LiveData<List<Achievements>> AchievementsListWithAccountAndMissionNoData(){
        return AchievementsListWithMissionNoAndAccountData;
    };
    public LiveData<String> getErrorLiveData(){
        return errorLiveData;
    };
    public LiveData<Boolean> getInsertResultData(){
        return InsertResultData;
    }
    public LiveData<Integer> getInsertNoData(){
        return InsertNoData;
    }
    public void getAchievementsWithMissionNo(int missionNo, String token, int categroy, int take, int skip){
        // Arguments are forwarded in the model's order, category first and missionNo third, with
        // take and skip passed through unchanged. A null body makes Gson return null, and that
        // null list is posted, unlike the account-and-mission query, which posts nothing.
        model.GetAchievementsWithMissionNo(categroy, token, missionNo, take, skip, new AchievementsModel.AchiementListCallback() {
            @Override
            public void onSuccess(String jsonString) {
                TypeToken<List<Achievements>> type = new TypeToken<List<Achievements>>() {};
                List<Achievements> achievementsList = gson.fromJson(jsonString, type.getType());
                AchievementsListWithMissionNoData.postValue(achievementsList);
            }

            @Override
            public void onFailure(String error) {
                errorLiveData.postValue(error);
            }
        });
    }
    public void insertAchievement(Achievements model2, String token){
        model.insertAchievement(model2, token, new AchievementsModel.insertAchievementCallback() {
            @Override
            public void onSuccess(String jsonString) {
                try {
                  // achievementNo is posted before isSuccess. If achievementNo is missing or not an
                  // int, only isSuccess is posted and a stack trace is printed. The model passes
                  // null when isSuccess is false; that is posted as false.
                  if (jsonString == null) { InsertResultData.postValue(false); return; }
                  // The expected body is an object with a boolean isSuccess and an int
                  // achievementNo. For example, {"isSuccess":true,"achievementNo":42} posts 42 and
                  // then true. A missing isSuccess throws before anything is posted.
                  JSONObject json = new JSONObject(jsonString);
                  boolean isSuccess = json.getBoolean("isSuccess");
                  try {
                      InsertNoData.postValue(json.getInt("achievementNo"));
                  } finally {
                      InsertResultData.postValue(isSuccess);
                  }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                try {
                    // The error text is parsed as JSON too. If it is plain text or lacks
                    // isSuccess, JSONObject throws and nothing is posted, so observers of
                    // InsertResultData get no emission for that failure.
                    InsertResultData.postValue(new JSONObject(error).getBoolean("isSuccess"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public void getAchievementsWithAccountAndMissionNo(int missionNo, String token, int accountSerialNo){
        model.getAchievementWithAccount(accountSerialNo, token, missionNo, new AchievementsModel.AchiementListCallback() {
            @Override
            public void onSuccess(String jsonString) {
                // A null body is dropped here, so the previous list stays in place instead of
                // being replaced by null.
                if (jsonString != null){
                    TypeToken<List<Achievements>> type = new TypeToken<List<Achievements>>() {};
                    List<Achievements> achievementsList = gson.fromJson(jsonString, type.getType());
                    AchievementsListWithMissionNoAndAccountData.postValue(achievementsList);
                }
            }

            @Override
            public void onFailure(String error) {
                errorLiveData.postValue(error);
            }
        });
    }

}
