package com.galvotec.walkiiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's start of the app on this machine, not a test of the suite (its name keeps it out of
 * the build's test run); the README names the command. It starts the backend stand-in with a seed
 * file, points the app at it, launches an activity under Robolectric, lets its start-up requests
 * run, prints what the screen shows (texts, buttons, fields, dialogs, the last toast) and saves
 * screenshots under target/, drawn by Robolectric's native graphics.
 * Options: -Dseed=<file> (stubs/backend/seed.json), -Dactivity=<class> (the launcher),
 * -Daccount=<serialNo> (starts signed in as that seed account, with its seed token), -Dwait=<ms> (4000).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String seed = System.getProperty("seed", "stubs/backend/seed.json");
        String name = System.getProperty("activity", "com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MainActivity");
        Backend backend = BackendScreens.start(Paths.get(seed), System.out);
        try {
            System.out.println("[start] backend " + backend.url() + " with " + seed);
            Integer account = Integer.getInteger("account");
            if (account != null) BackendScreens.signedInBefore(backend, account);
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
            run();
            // A screen that finishes having started another leaves that one shown, as on a phone.
            for (Intent next; activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null
                    && next.getComponent() != null; run()) {
                System.out.println("[start] " + activity.getClass().getSimpleName() + " finished and started " + next.getComponent().getClassName());
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            Class<? extends Activity> type = activity.getClass();

            System.out.println("[start] " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + " shows:");
            print(activity.getWindow().getDecorView(), "  ");
            save(activity.getWindow().getDecorView(), "screen-" + type.getSimpleName() + ".png");
            int n = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!d.isShowing()) continue;
                n++;
                System.out.println("[start] dialog " + n + ":");
                print(d.getWindow().getDecorView(), "  ");
                save(d.getWindow().getDecorView(), "screen-" + type.getSimpleName() + "-dialog" + n + ".png");
            }
            if (ShadowToast.shownToastCount() > 0) System.out.println("[start] last toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            backend.stop();
        }
    }

    /** Lets the shown screen's requests run for the wait (-Dwait, ms). */
    private static void run() throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("wait", 4000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String kind = v instanceof EditText ? "field" : v instanceof Button ? "button" : v instanceof ImageButton ? "image button" : null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (v instanceof EditText && text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty() || kind != null) System.out.println(indent + (kind == null ? "text" : kind) + ": " + text);
        } else if (kind != null) {
            System.out.println(indent + kind + ": " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }

    private static void save(View root, String file) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", file);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[start] screenshot " + out.getPath());
    }
}
