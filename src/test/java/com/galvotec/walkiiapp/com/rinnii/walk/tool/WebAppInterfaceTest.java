/*
 * Drives the JavaScript bridges of two mission screens the way a page would, by calling showToast
 * with a command string, and checks which screen, if any, each command starts. Each test first
 * signs the seed account in to a fresh backend, because commands that name a mission by number are
 * answered on a request thread. Commands that start a screen at once are read straight from the
 * activity's shadow. Those that go through the thread are polled for with nextStarted, which keeps
 * idling the main looper until the start lands.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio.MissioninfoActivityWebAudio;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.points.MissioninfoActivityPointsWithScore;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MissioninfoActivityWebMission;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.google.gson.JsonObject;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The pages' bridge into the app: each command a mission page sends reaches the screen the code names. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    static final String ACCOUNT = "{\"serialNo\":1,\"identification\":\"amy@example.com\",\"name\":\"Amy Chen\",\"gender\":false,"
            + "\"weight\":55,\"height\":162,\"deviceType\":4,\"chartletAuthority\":\"000\",\"accountStatus\":0}";
    /**
     * Type 125 is the kind MissionTest maps to MissioninfoActivityWebAudio; the note and rule
     * point at about:blank, so the screen loads no outside page.
     */
    static final String PODCAST = "{\"missionNo\":1007,\"missionName\":\"Podcast\",\"type\":125,\"target\":3,\"note\":\"about:blank\","
            + "\"rule\":\"about:blank\",\"startDate\":\"2026-01-01 00:00:00\",\"endDate\":\"2099-12-31 23:59:59\",\"holderSerialNo\":0,\"stage\":0}";
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        backend = MissionScreens.signIn(BackendScreens.SEED, ACCOUNT);
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static <T extends Activity> T start(Class<T> screen, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("data", data);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs what the screen posted to the main thread during setup before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the bridge's request thread to open a screen. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // Up to 200 tries 25 ms apart, about five seconds; the method gives null if nothing was
        // started by then.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadow.getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void podcastPageCommandsOpenCouponsAndTheNamedMission() throws Exception {
        MissioninfoActivityWebAudio page = start(MissioninfoActivityWebAudio.class, PODCAST);
        // The bridge is the object the screen's WebView registered under the JavaScript name
        // android.
        WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("android");
        ShadowActivity shadow = shadowOf(page);

        bridge.showToast("coupon");
        assertEquals(CouponActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        bridge.showToast("missionlist");
        bridge.showToast("dance");
        // One check covers both commands, since neither queued any start.
        assertNull("a list or unknown command opens nothing", shadow.getNextStartedActivity());

        bridge.showToast("{\"missionNo\":1006}");
        // A mission number goes through the request thread, so the start is waited for; mission
        // 1006 opens the points screen with that mission as its data.
        Intent mission = nextStarted(page);
        assertEquals(MissioninfoActivityPointsWithScore.class.getName(),
                mission.getComponent().getClassName());
        JsonObject opened = com.google.gson.JsonParser.parseString(mission.getStringExtra("data")).getAsJsonObject();
        assertEquals(1006, opened.get("missionNo").getAsInt());
    }

    @Test
    public void seedWebMissionLoadsItsPageAndOpensCouponsAndTheGivenAddress() throws Exception {
        Intent routed = MissionScreens.open(1001);
        assertEquals(MissioninfoActivityWebMission.class.getName(), routed.getComponent().getClassName());
        MissioninfoActivityWebMission page = Robolectric.buildActivity(MissioninfoActivityWebMission.class, routed).setup().get();
        ShadowWebView loaded = shadowOf((WebView) page.findViewById(R.id.webview));
        // The address can come after setup, so the test waits until the loaded one carries
        // msid=1001.
        assertTrue(MissionScreens.await(() -> loaded.getLastLoadedUrl() != null && loaded.getLastLoadedUrl().contains("msid=1001")));
        Object bridge = loaded.getJavascriptInterface("android");
        // This screen registers its own nested WebAppInterface class, not the one in the tool
        // package.
        MissioninfoActivityWebMission.WebAppInterface commands = (MissioninfoActivityWebMission.WebAppInterface) bridge;

        // Spaces around the command still open coupons.
        commands.showToast(" coupon ");
        assertEquals(CouponActivity.class.getName(), nextStarted(page).getComponent().getClassName());

        commands.showToast("{\"URL\":\"https://inbody.example/result\"}");
        Intent web = nextStarted(page);
        assertEquals(WebViewOnlyActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://inbody.example/result", web.getStringExtra("url"));

        commands.showToast("{\"page\":2}");
        // A JSON command with neither URL nor missionNo starts nothing, checked right away without
        // waiting.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
