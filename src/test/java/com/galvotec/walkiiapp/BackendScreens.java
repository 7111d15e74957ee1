package com.galvotec.walkiiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Base of the screen tests that run against the backend stand-in (seed data), signed in as a seed account. */
public abstract class BackendScreens {
    public static final Path SEED = Paths.get("stubs/backend/seed.json");
    protected Backend backend;
    protected Context app;

    @Before
    public void startBackend() throws Exception {
        backend = start(seed(), OutputStream.nullOutputStream());
        app = RuntimeEnvironment.getApplication();
    }

    /** The data the stand-in starts with: the seed, unless a test needs more. */
    protected Path seed() throws Exception {
        return SEED;
    }

    /** The stand-in started with the data at seed, its codes and pushes written to console, and the app pointed at it. */
    public static Backend start(Path seed, OutputStream console) throws Exception {
        Backend backend = Backend.start(seed, 0, new PrintStream(console, true, "UTF-8"));
        backend.use();
        return backend;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The device of a seed account that signed in before: its JSON and its token where the app keeps them. */
    protected void signIn(int serialNo) {
        signIn(backend, serialNo);
    }

    /** As signIn(serialNo), for the account as the stand-in holds it (also used by tests that do not extend this). */
    public static void signIn(Backend backend, int serialNo) {
        tokenHandler.saveToke("token-" + serialNo, RuntimeEnvironment.getApplication());
        signedInBefore(backend, serialNo);
    }

    /**
     * The account's JSON as the stand-in holds it and the token the stand-in issued to it (none if it has none) where
     * the app keeps them (also used by StartApp).
     */
    public static void signedInBefore(Backend backend, int serialNo) {
        Context app = RuntimeEnvironment.getApplication();
        for (JsonObject a : backend.entities("account")) {
            if (a.get("serialNo").getAsInt() == serialNo) {
                app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString("account", a.toString()).commit();
            }
        }
        for (JsonObject t : backend.entities("token")) {
            if (t.get("accountSerialNo").getAsInt() == serialNo) tokenHandler.saveToke(t.get("token").getAsString(), app);
        }
    }

    /** Idles the main looper while the screen's request threads run, until the condition holds (10 s at most). */
    protected static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets the screen's requests run for a second (for checks that nothing happened). */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The Activity the screen started last, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    protected static boolean startedScreen(Activity activity, Class<?> screen) {
        Intent i = started(activity);
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
    }

    /** Whether the view tree shows a text containing the words. */
    protected static boolean shows(View v, String words) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), words)) return true;
            }
        }
        return false;
    }
}
