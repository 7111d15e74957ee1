package com.galvotec.walkiiapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Starts every Activity of the manifest in turn (created, started, resumed, its layout shown), each with the
 * Intent extras it reads (activity-extras.tsv) and a
 * signed-in account, and names every screen that does not come up, with its exception.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisteredScreensTest {

    /** A MyMissionInfo-like object: the "data" extra most screens parse with Gson. */
    private static final String MISSION_JSON = "{\"missionNo\":1,\"missionName\":\"Morning walk\",\"missionImageUrl\":\"\","
            + "\"cost\":0,\"active\":true,\"count\":1,\"startDate\":\"2026-01-01 00:00:00\",\"endDate\":\"2099-12-31 23:59:59\","
            + "\"type\":1,\"target\":6000,\"rule\":\"about:blank\",\"note\":\"about:blank\",\"organizer\":\"Walkii\","
            + "\"status\":1,\"holderSerialNo\":1,\"groupNo\":0,\"stage\":0,\"score\":0,\"distance\":0,\"duration\":0}";

    /** The signed-in account that the screens behind the login read from "loc_data" (as UserDataHandler keeps it). */
    private static final String ACCOUNT_JSON = "{\"serialNo\":1,\"identification\":\"walker@walkapp.example\",\"name\":\"Walker\","
            + "\"gender\":true,\"image\":\"\",\"weight\":60,\"height\":170,\"totalDistance\":0,\"averageDistance\":6000,"
            + "\"galvotecPower\":0,\"level\":0,\"deviceType\":4,\"chartletAuthority\":\"000\",\"accountStatus\":0,"
            + "\"slogan\":\"\",\"interest\":0,\"birthday\":\"19900101\"}";

    /** Screens whose code sets no layout: MyHealthConnectActivity only logs the day's Health Connect steps. */
    private static final Set<String> WITHOUT_LAYOUT = Set.of(
            "com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MyHealthConnectActivity");

    @Test
    public void everyRegisteredActivityStartsWithItsLayout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        assertTrue("the manifest registers no activity", activities != null && activities.length > 0);
        // Robolectric's MediaPlayer plays any data source as a one-second sound (the raw WAVs are real files).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        context.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit()
                .putString("account", ACCOUNT_JSON).putString("token", "token-1").commit();
        // The camera screens need a camera: the phone gets a front one, as PoseDetectionTest gives it.
        com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym.PoseDetectionTest.placeFrontCamera();
        List<String[]> extras = readExtras("/activity-extras.tsv", 3);
        List<String[]> givenExtras = readExtras("/screen-extras.tsv", 4);
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(context, info.name);
            Bundle bundle = new Bundle();
            for (String[] row : extras) {
                if (row[0].equals(info.name)) {
                    put(bundle, row[1], row[2]);
                }
            }
            for (String[] row : givenExtras) {
                if (row[0].equals(info.name)) {
                    putGiven(bundle, row[1], row[2], row[3]);
                }
            }
            intent.putExtras(bundle);
            try {
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
                shadowOf(Looper.getMainLooper()).idle();
                Activity activity = controller.get();
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (!activity.isFinishing() && !WITHOUT_LAYOUT.contains(info.name)
                        && (content == null || content.getChildCount() == 0)) {
                    failures.add(info.name + ": shows no layout");
                }
                controller.pause().stop().destroy();
            } catch (Throwable t) {
                failures.add(info.name + ": " + t);
            }
        }
        assertTrue("screens that do not start:\n" + String.join("\n", failures), failures.isEmpty());
    }

    private static List<String[]> readExtras(String resource, int columns) throws Exception {
        List<String[]> rows = new ArrayList<>();
        InputStream in = RegisteredScreensTest.class.getResourceAsStream(resource);
        if (in == null) {
            return rows;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] row = line.split("\t");
                if (row.length == columns && !line.startsWith("#")) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** A value of the getter's type that the screens accept for this key. */
    private static void put(Bundle bundle, String key, String type) {
        switch (type) {
            case "Int":
                bundle.putInt(key, key.equals("position") ? 0 : 1);
                break;
            case "Long":
                bundle.putLong(key, 1L);
                break;
            case "Double":
                bundle.putDouble(key, 1.0);
                break;
            case "Float":
                bundle.putFloat(key, 1f);
                break;
            case "Boolean":
                bundle.putBoolean(key, false);
                break;
            case "String":
                bundle.putString(key, stringFor(key));
                break;
            default: // Parcelable and other objects: the screens get none, as when opened without them
                break;
        }
    }

    /** An extra whose value screen-extras.tsv gives, as the screen's opener passes it. */
    private static void putGiven(Bundle bundle, String key, String type, String value) {
        switch (type) {
            case "Int":
                bundle.putInt(key, Integer.parseInt(value));
                break;
            case "Long":
                bundle.putLong(key, Long.parseLong(value));
                break;
            case "Boolean":
                bundle.putBoolean(key, Boolean.parseBoolean(value));
                break;
            default:
                bundle.putString(key, value);
                break;
        }
    }

    private static String stringFor(String key) {
        String k = key.toLowerCase();
        if (k.contains("url") || k.contains("link")) {
            return "about:blank";
        }
        if (k.contains("date")) {
            return "2026-01-01 00:00:00";
        }
        if (k.equals("title") || k.equals("name")) {
            return "Morning walk";
        }
        if (k.startsWith("data") || k.contains("mission") || k.equals("mis") || k.equals("response")) {
            return MISSION_JSON;
        }
        if (k.equals("sec") || k.equals("dist") || k.equals("kcal") || k.endsWith("no") || k.equals("id")) {
            return "1";
        }
        return "{}";
    }
}
