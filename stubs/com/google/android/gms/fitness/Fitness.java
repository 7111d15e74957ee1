// Stand-in for play-services-fitness's Fitness entry points (the library is not served). Google Fit is a
// service of the phone: here its APIs connect at once through a GoogleApiClient and answer reads from
// the device store (FitnessStore).
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Fitness {
    public static final Scope SCOPE_ACTIVITY_READ = new Scope("https://www.googleapis.com/auth/fitness.activity.read");
    public static final Scope SCOPE_LOCATION_READ = new Scope("https://www.googleapis.com/auth/fitness.location.read");

    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API =
            new Api<>("Fitness.HISTORY_API", new DeviceClientBuilder(), new Api.ClientKey<DeviceClient>());
    public static final Api<Api.ApiOptions.NoOptions> CONFIG_API =
            new Api<>("Fitness.CONFIG_API", new DeviceClientBuilder(), new Api.ClientKey<DeviceClient>());

    /**
     * Reads answer at once from FitnessStore in this stub, unlike the library, which queues each
     * read through the client to Google Play services and delivers the result later.
     */
    public static final HistoryApi HistoryApi =
            (client, request) -> PendingResults.immediatePendingResult(FitnessStore.read(request), client);

    private Fitness() {
    }

    /**
     * The context is ignored in this stub, unlike the library, whose HistoryClient reaches Google
     * Play services through it.
     */
    public static HistoryClient getHistoryClient(Context context, @Nullable GoogleSignInAccount account) {
        return new HistoryClient(account);
    }

    private static final class DeviceClientBuilder extends Api.AbstractClientBuilder<DeviceClient, Api.ApiOptions.NoOptions> {
        @Override
        public DeviceClient buildClient(Context context, Looper looper, ClientSettings settings,
                                        Api.ApiOptions.NoOptions options,
                                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener failedListener) {
            return new DeviceClient(looper, connectionCallbacks);
        }
    }

    /**
     * The connection to the phone's fitness store: nothing to bind, so it reports the binding at once
     * and is connected as soon as GoogleApiClient asks for the service, both on the client's looper as
     * GoogleApiClient requires.
     */
    private static final class DeviceClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private volatile boolean connected;

        DeviceClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            handler.post(() -> callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void disconnect(String reason) {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(@Nullable IAccountAccessor accountAccessor, @Nullable Set<Scope> scopes) {
            handler.post(() -> {
                connected = true;
                connectionCallbacks.onConnected(null);
            });
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        /**
         * False in this stub, unlike the library's fitness clients, which work through Google Play
         * services.
         */
        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }
    }
}
