/*
 * Wraps AccountModel for the UI layer: each public method starts one request on the model and
 * turns its callback into a post on a LiveData that screens observe. Single-account fetches land
 * in LiveAccountData, and update outcomes land in updateResult and updateImgResult. Lookups by ID
 * list are parsed from JSON here with the shared date-aware Gson before reaching AccountListData.
 * Every write uses postValue, so callbacks may arrive on any thread; if two results are posted
 * before the main thread runs, observers see only the later one.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.com.model.AccountModel;
import com.galvotec.walkiiapp.com.model.ObjCallback;
import com.galvotec.walkiiapp.com.model.SuccessCallback;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;

import java.util.List;

public class AccountViewModel extends ViewModel {

    private final AccountModel model = new AccountModel();
    private final MutableLiveData<Account> LiveAccountData = new MutableLiveData<>();
    private final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> updateResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> updateImgResult = new MutableLiveData<>();
    private final MutableLiveData<List<Account>> AccountListData = new MutableLiveData<>();
    /**
     * Date fields in incoming JSON are parsed with the yyyy-MM-dd HH:mm:ss pattern; a date in
     * another layout makes fromJson throw inside the callback that called it.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public MutableLiveData<List<Account>> AccountInfoListData(){
        return AccountListData;
    }
    public LiveData<Account> getUserAccount() {
        return LiveAccountData;
    }

    public LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    public LiveData<Boolean> getUpdateResult() {
        return updateResult;
    }
    //獲取帳號資料
    public void getAccountInfo(int accountSerialNo, String token) {
        model.getAccountInfo(accountSerialNo, token, new ObjCallback<Account>() {
            @Override
            public void onSuccess(Account result) {
                LiveAccountData.postValue(result);
            }

            @Override
            public void onFailure(String error) {
                // A failure posts null rather than the message, so observers can only tell that an
                // emission happened, not why the request failed.
                errorLiveData.postValue(null);
            }
        });
    }
    //更新帳號資料
    public void updateAccount(Account account, String token) {
        // Both callbacks post whatever flag the model hands over, so observers read the outcome
        // from the Boolean value and not from which callback fired.
        model.updateAccountInfo(account, token, new SuccessCallback() {
            @Override
            public void onSuccess(boolean isSuccess) {
                updateResult.postValue(isSuccess);
            }

            @Override
            public void onFailure(boolean isSuccess) {
                updateResult.postValue(isSuccess);
            }
        });
    }
    public void updateAccountImage(String token, int accountSerialNo) {
        model.updateAccountImage(accountSerialNo, token, new SuccessCallback() {
            @Override
            public void onFailure(boolean isSuccess) {
                updateImgResult.postValue(isSuccess);
            }

            @Override
            public void onSuccess(boolean isSuccess) {
                updateImgResult.postValue(isSuccess);
            }
        });
    }
    //以帳號序號列表取得帳號資料列表
    public void getAccountListWithIDList(List<Integer> accountIdList, String token){
        model.getAccountListWithIDList(accountIdList, new AccountModel.AccountListCallback() {
            @Override
            public void onSuccess(String jsonString) {
                // A null body posts nothing, so AccountInfoListData keeps its previous list, or
                // stays unset. The anonymous TypeToken subclass carries the List<Account> element
                // type that erasure would otherwise lose.
                if (jsonString != null){
                    List<Account> accounts = gson.fromJson(jsonString, new TypeToken<List<Account>>(){}.getType());
                    AccountInfoListData().postValue(accounts);
                }
            }
        });

    }
}
