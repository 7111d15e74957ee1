package com.galvotec.walkiiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.yalantis.ucrop.UCropActivity;

/** Test helper for the mission screens: the stand-in started with the seed, account 1 signed in, missions opened through the dispatcher. */
public final class MissionScreens {
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    public final Backend backend;

    /**
     * missions: "missionNo:type" of missions account 1 has joined, added to (or retyped in) the seed the stand-in
     * starts with; each is running now, with a blank page as its web page.
     */
    public MissionScreens(String... missions) throws Exception {
        this(seed -> { }, missions);
    }

    /** As above, with the test's own additions to the seed (e.g. a mission's tags) made by edit first. */
    public MissionScreens(Consumer<JsonObject> edit, String... missions) throws Exception {
        backend = BackendScreens.start(seed(edit.andThen(seed -> join(seed, missions))), OutputStream.nullOutputStream());
        BackendScreens.signIn(backend, 1);
    }

    /** The seed with the test's additions made by edit, in a temporary file. */
    public static Path seed(Consumer<JsonObject> edit) throws Exception {
        JsonObject seed = GSON.fromJson(new String(Files.readAllBytes(BackendScreens.SEED), StandardCharsets.UTF_8), JsonObject.class);
        edit.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, GSON.toJson(seed).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** An edit of the seed that writes the given fields (a JSON object) over those of the seed's mission. */
    public static Consumer<JsonObject> mission(int missionNo, String fields) {
        return seed -> {
            for (JsonElement m : seed.getAsJsonArray("mission")) {
                if (m.getAsJsonObject().get("missionNo").getAsInt() != missionNo) continue;
                GSON.fromJson(fields, JsonObject.class).entrySet().forEach(f -> m.getAsJsonObject().add(f.getKey(), f.getValue()));
            }
        };
    }

    /** Adds (or retypes) the missions ("missionNo:type") in the seed, running now with blank pages, account 1 joined to them. */
    private static void join(JsonObject seed, String... missions) {
        JsonArray all = seed.getAsJsonArray("mission");
        for (String spec : missions) {
            int missionNo = Integer.parseInt(spec.split(":")[0]);
            JsonObject m = null;
            for (JsonElement e : all) if (e.getAsJsonObject().get("missionNo").getAsInt() == missionNo) m = e.getAsJsonObject();
            if (m == null) {
                m = all.get(0).getAsJsonObject().deepCopy();
                m.addProperty("missionNo", missionNo);
                m.addProperty("missionName", "Mission " + missionNo);
                all.add(m);
            }
            m.addProperty("type", Integer.parseInt(spec.split(":")[1]));
            m.addProperty("startDate", "2026-01-01 00:00:00");
            m.addProperty("endDate", "2099-12-31 23:59:59");
            m.addProperty("rule", "about:blank");
            boolean joined = false;
            for (JsonElement e : seed.getAsJsonArray("missionInfo")) {
                JsonObject id = e.getAsJsonObject().getAsJsonObject("id");
                joined |= id.get("missionNo").getAsInt() == missionNo && id.get("accountSerialNo").getAsInt() == 1;
            }
            if (!joined) {
                seed.getAsJsonArray("missionInfo").add(GSON.fromJson("{\"id\":{\"missionNo\":" + missionNo + ",\"accountSerialNo\":1},"
                        + "\"status\":1,\"distance\":0,\"duration\":0,\"calories\":0,\"groupNo\":0,\"stage\":0,\"score\":0,"
                        + "\"finishTime\":\"2026-01-02 08:00:00\",\"registrationDate\":\"2026-01-02 08:00:00\"}", JsonObject.class));
            }
        }
    }

    /**
     * The stand-in started with the data at seed and the app pointed at it; account 1 signed in with its seed token,
     * the device holding the given JSON as its account (none if null).
     */
    public static Backend signIn(Path seed, String account) throws Exception {
        Backend backend = BackendScreens.start(seed, OutputStream.nullOutputStream());
        Context app = RuntimeEnvironment.getApplication();
        if (account != null) app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString("account", account).commit();
        tokenHandler.saveToke("seed-token-amy", app);
        return backend;
    }

    /** The screen the dispatcher opens for account 1's mission, with the extras it passes (the app's own list request gives the mission). */
    public static Intent open(int missionNo) throws Exception {
        String reply = HttpUtile.getHtmlByPost("/mission/getAllInvolveMissionWithInfoByAccountSerialNo.do",
                "{\"accountSerialNo\":1,\"token\":\"seed-token-amy\"}");
        JSONArray list = new JSONObject(reply).getJSONArray("dataList");
        JsonObject mission = null;
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("missionNo") == missionNo) mission = GSON.fromJson(list.getJSONObject(i).toString(), JsonObject.class);
        }
        return open(mission);
    }

    /** The screen the dispatcher opens for the mission as the app's list holds it, with the extras it passes. */
    public static Intent open(JsonObject mission) {
        MyMissionInfo info = GSON.fromJson(mission, MyMissionInfo.class);
        Activity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        info.toMyMissionActivity(info, 0, from);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The next screen the activity started of the given class (passing over permission requests and other screens). */
    public static Intent started(Activity from, Class<?> screen) {
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    /**
     * Idles the main looper until the condition holds (background requests finish), at most about five seconds, then
     * once more; whether it held.
     */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        boolean held = done.getAsBoolean();
        for (int i = 0; i < 500 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            held = done.getAsBoolean();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return held;
    }

    /** The store's entities of a kind that have the given field values (dotted names reach into "id"). */
    public List<JsonObject> find(String kind, Object... fieldsAndValues) {
        return find(backend, kind, fieldsAndValues);
    }

    /** As above, in the given stand-in's store. */
    public static List<JsonObject> find(Backend backend, String kind, Object... fieldsAndValues) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : backend.entities(kind)) {
            boolean all = true;
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                String f = (String) fieldsAndValues[i];
                JsonObject at = e;
                if (f.startsWith("id.")) {
                    at = e.getAsJsonObject("id");
                    f = f.substring(3);
                }
                all &= at != null && at.has(f) && !at.get(f).isJsonNull()
                        && at.get(f).getAsString().equals(String.valueOf(fieldsAndValues[i + 1]));
            }
            if (all) found.add(e);
        }
        return found;
    }

    /**
     * Answers the gallery request the screen just made with a small image it wrote, then runs the crop screen the
     * screen started (uCrop, or the Crop library where the screen falls back to it).
     */
    public static void pickAndCropPhoto(Activity screen) throws Exception {
        File image = new File(screen.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        if (crop != null) crop(screen, crop.intent); // else the screen reads the picked image itself
    }

    /**
     * Runs the crop screen the app started (uCrop, or android-crop) on the picked image as the user's "done" does, and
     * hands its result back to the screen that started it. Needs native graphics: the legacy shadows' bitmaps crop wrong.
     */
    public static void crop(Activity screen, Intent started) throws Exception {
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity crop = Robolectric.buildActivity(type, started).setup().get();
        if (crop instanceof UCropActivity) {
            ImageView image = crop.findViewById(com.yalantis.ucrop.R.id.image_view_crop);
            await(() -> image.getDrawable() != null);
            shadowOf(crop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        } else {
            Dialog placing = ShadowDialog.getLatestDialog(); // android-crop's wait while it places the crop frame
            await(() -> !placing.isShowing());
            crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        }
        await(crop::isFinishing);
        shadowOf(screen).receiveResult(started, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        backend.stop();
    }
}
