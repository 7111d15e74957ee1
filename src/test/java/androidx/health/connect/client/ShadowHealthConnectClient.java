// Host part of the Health Connect stand-in (see stubs/androidx/health/connect/client/HealthConnectStore.java):
// under Robolectric the phone's Health Connect service is the store, so the client factory reports it
// available and hands out the store's client. Registered for every run in robolectric.properties.
package androidx.health.connect.client;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion", isInAndroidSdk = false)
public class ShadowHealthConnectClient {
    @Implementation
    protected int getSdkStatus(Context context, String providerPackageName) {
        return HealthConnectClient.SDK_AVAILABLE;
    }

    @Implementation
    protected HealthConnectClient getOrCreate(Context context, String providerPackageName) {
        return HealthConnectStore.client();
    }
}
