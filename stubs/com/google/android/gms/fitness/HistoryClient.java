// Stand-in for play-services-fitness's HistoryClient (the library is not served): reads of the fitness
// history for a signed-in account, answered from the device store (FitnessStore). A read fails with
// SIGN_IN_REQUIRED unless the account was granted the read scopes of the types it reads.
package com.google.android.gms.fitness;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class HistoryClient {
    private final GoogleSignInAccount account;

    HistoryClient(@Nullable GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<Scope> scopes = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            scopes.add(new Scope(type.getScope()));
        }
        for (DataType type : request.getAggregates().keySet()) {
            scopes.add(new Scope(type.getScope()));
        }
        if (account == null || !GoogleSignIn.hasPermissions(account, scopes.toArray(new Scope[0]))) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new DataReadResponse(FitnessStore.read(request)));
    }
}
