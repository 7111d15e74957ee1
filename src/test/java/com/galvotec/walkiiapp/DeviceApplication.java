package com.galvotec.walkiiapp;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The host's part, not the app's: the application object under Robolectric (robolectric.properties names it).
 * A device starts the content providers its manifest registers (Firebase's init provider, androidx.startup,
 * the FileProvider) when the app's process starts, in their initOrder; Robolectric 4.18 leaves that out, so
 * this does it before the app's own start-up, as the device would.
 */
public class DeviceApplication extends Application {

    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            if (providers != null) {
                Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
                for (ProviderInfo info : providers) {
                    ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                    try {
                        provider.attachInfo(this, info);
                    } catch (IllegalStateException started) {
                        // Robolectric runs every test in one process, so a library that keeps its start per process
                        // (ML Kit) may be started already by an earlier test; a device starts each process anew.
                        if (!String.valueOf(started.getMessage()).contains("already initialized")) {
                            throw started;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("a provider of the manifest does not start", e);
        }
        super.onCreate();
    }
}
