/*
 * Exercises the Profile tab screens under Robolectric against a backend started from a seed that
 * gives account 1 an extra medal with a picture. The class extends BackendScreens and uses its
 * backend, app, signIn, await, started and shows throughout. backend.entities reads the stored
 * rows, which account, couponStatus and follows search to check what a screen sent. Each test
 * signs in first, builds its screen, polls with await until the asynchronous load shows, then acts
 * through views and dialogs. It finally checks both the screen and the stored data.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Profile tab's coupons, medals, followers and Garmin screens against the seed. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends BackendScreens {

    /** The seed, where account 1 also has a medal with a picture. */
    @Override
    protected Path seed() throws Exception {
        // The added medal 2 belongs to account 1 and carries the image URL that the avatar test
        // expects to become the account's picture.
        return MissionScreens.seed(seed -> seed.getAsJsonArray("medal").add(JsonParser.parseString("{\"id\":{\"accountSerialNo\":1,"
                + "\"medalNo\":2},\"title\":\"Team player\",\"imageUrl\":\"https://img.example/medal-2.png\"}")));
    }

    private JsonObject account(int serialNo) {
        // A missing account fails the test with its serial number rather than with a null
        // dereference later.
        for (JsonObject a : backend.entities("account")) if (a.get("serialNo").getAsInt() == serialNo) return a;
        throw new AssertionError("no seed account " + serialNo);
    }

    private int couponStatus() {
        // Only the first stored coupon is read, and the coupon tests act on that one.
        return backend.entities("coupon").get(0).get("status").getAsInt();
    }

    /** The coupon list opens the coupon's page, whose delete turns an unused coupon (1) into a deleted one (2) and closes it. */
    @Test
    public void aCouponIsOpenedAndDeleted() throws Exception {
        signIn(1);
        CouponActivity list = Robolectric.setupActivity(CouponActivity.class);
        ListView lv = list.findViewById(R.id.listView);
        // One coupon must be listed before the tap, or the click would hit an empty list.
        assertTrue(await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
        shadowOf(lv).performItemClick(0);
        Intent page = started(list);
        assertEquals(WebViewOnlyforCouponActivity.class.getName(), page.getComponent().getClassName());
        // The page URL carries the user, mission and product numbers of the coupon.
        assertTrue(page.getStringExtra("url").contains("uid=1&msid=1006&pid=1"));

        WebViewOnlyforCouponActivity coupon = Robolectric.buildActivity(WebViewOnlyforCouponActivity.class, page).setup().get();
        coupon.findViewById(R.id.btn_func).performClick();
        // button2 confirms the delete, which counts as done once the stored status is 2 and the
        // page is closing.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertTrue(await(() -> couponStatus() == 2 && coupon.isFinishing()));
    }

    /** A coupon already used (status 2) keeps its status when deleted again. */
    @Test
    public void aUsedCouponKeepsItsStatus() throws Exception {
        signIn(1);
        // The coupon is marked used and the change is posted to the server before its page opens,
        // so the delete starts from status 2.
        JsonObject used = backend.entities("coupon").get(0);
        used.addProperty("status", 2);
        HttpUtile.getHtmlByPost("/coupon/updateCoupon.do", "{\"coupon\":" + used + "}");
        // about:blank keeps the page from loading anything, and the coupon itself travels in the
        // extra as JSON.
        Intent page = new Intent(app, WebViewOnlyforCouponActivity.class).putExtra("url", "about:blank").putExtra("coupon", used.toString());
        WebViewOnlyforCouponActivity coupon = Robolectric.buildActivity(WebViewOnlyforCouponActivity.class, page).setup().get();
        coupon.findViewById(R.id.btn_func).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertTrue(await(coupon::isFinishing));
        // This is checked after the page closes, so the delete request has already been sent.
        assertEquals(2, couponStatus());
    }

    /** A refetch on return that fails clears the shown coupons, so none stays tappable beside the no-coupon message. */
    @Test
    public void aFailedRefetchClearsTheCouponList() throws Exception {
        signIn(1);
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<CouponActivity> controller = Robolectric.buildActivity(CouponActivity.class).setup();
        ListView lv = controller.get().findViewById(R.id.listView);
        TextView index = controller.get().findViewById(R.id.tvIndex);
        assertTrue(await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
        // With the backend stopped, the refetch on resume gets no answer.
        backend.stop();
        controller.pause().resume();
        assertTrue(await(() -> index.getText().toString().equals(app.getString(R.string.label_no_coupon))));
        // The adapter is emptied rather than left with the old row, so nothing can be tapped
        // beside the message.
        assertEquals(0, lv.getAdapter().getCount());
    }

    /** Own medals are listed; one chosen becomes the account's picture on the backend and on the device. */
    @Test
    public void aMedalBecomesTheAvatar() throws Exception {
        signIn(1);
        Intent intent = new Intent(app, MedalActivity.class).putExtra("data", account(1).toString());
        MedalActivity screen = Robolectric.buildActivity(MedalActivity.class, intent).setup().get();
        GridView grid = screen.findViewById(R.id.gv);
        assertTrue(await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        // Position 1 is taken to be the added medal, and button1 of the dialog confirms it as the
        // picture.
        shadowOf(grid).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // The has check lets the poll keep going, instead of throwing, while the account still has
        // no image.
        assertTrue(await(() -> "https://img.example/medal-2.png".equals(
                account(1).has("image") ? account(1).get("image").getAsString() : null)));
        // The signed-in account cached in the loc_data preferences must carry the new picture too.
        assertTrue(app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getString("account", "").contains("medal-2.png"));
    }

    /** The medal grid page, shown in the medal screen, lists the signed-in account's medals. */
    @Test
    public void theMedalGridPageListsTheAccountsMedals() throws Exception {
        signIn(1);
        Intent intent = new Intent(app, MedalActivity.class).putExtra("data", account(1).toString());
        MedalActivity screen = Robolectric.buildActivity(MedalActivity.class, intent).setup().get();
        MedalListPage page = new MedalListPage();
        // commitNow creates the fragment's view at once, so getView is not null on the next line.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        GridView grid = page.getView().findViewById(R.id.gv);
        assertTrue(await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
    }

    /** Followers and followed accounts are listed; a row opens that user's profile. */
    @Test
    public void followersOpenTheirProfiles() throws Exception {
        signIn(1);
        FansActivity screen = Robolectric.setupActivity(FansActivity.class);
        ListView following = screen.findViewById(R.id.lv1);
        // lv1 lists the followed accounts, and account 1 is expected to follow exactly one.
        assertTrue(await(() -> following.getAdapter() != null && following.getAdapter().getCount() == 1));
        assertTrue(shows(following, "Ben Lin"));
        shadowOf(following).performItemClick(0);
        Intent profile = started(screen);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the chosen account as JSON, here serial number 2.
        assertTrue(profile.getStringExtra("data").contains("\"serialNo\":2"));
    }

    /** Without an answer from the server the spinner stops and both tabs say there is no data. */
    @Test
    public void followersWithoutAnAnswerStopTheSpinner() throws Exception {
        signIn(1);
        // The backend is stopped before the screen is built, so every request the screen makes
        // fails.
        backend.stop();
        FansActivity screen = Robolectric.setupActivity(FansActivity.class);
        View spinner = screen.findViewById(R.id.progressBar1);
        assertTrue(await(() -> spinner.getVisibility() != View.VISIBLE));
        assertEquals(app.getString(R.string.label_no_data), ((TextView) screen.findViewById(R.id.tv1)).getText().toString());
        assertEquals(app.getString(R.string.label_no_data), ((TextView) screen.findViewById(R.id.tv2)).getText().toString());
    }

    /** Another user's profile: follow stores the record, a second tap unfollows it. */
    @Test
    public void followThenUnfollow() throws Exception {
        signIn(3);
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("data", account(1).toString());
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Button follow = screen.findViewById(R.id.btn_follow);
        // Waiting for both the listener and the follow label makes sure the loaded follow state is
        // shown before the click.
        assertTrue(await(() -> follow.hasOnClickListeners() && follow.getText().toString().equals(app.getString(R.string.btn_follow))));
        follow.performClick();
        // Account 3 now has a stored record following account 1, and the label changes to
        // following.
        assertTrue(await(() -> follows(3, 1) && follow.getText().toString().equals(app.getString(R.string.btn_following))));
        follow.performClick();
        // A second click removes that record again.
        assertTrue(await(() -> !follows(3, 1)));
    }

    private boolean follows(int serialNo, int friend) {
        for (JsonObject f : backend.entities("friendList")) {
            JsonObject id = f.getAsJsonObject("id");
            // The pair sits in the record's composite id as the follower's serial number and the
            // followed account's.
            if (id.get("serialNo").getAsInt() == serialNo && id.get("friendSerialNo").getAsInt() == friend) return true;
        }
        return false;
    }

    /** Unlinked: the button opens Garmin's authorisation page outside the app; once it is passed, the screen shows the link. */
    @Test
    public void garminIsLinkedThroughItsAuthorisationPage() throws Exception {
        signIn(3);
        ActivityController<Device_sync> controller = Robolectric.buildActivity(Device_sync.class).setup();
        Device_sync screen = controller.get();
        TextView status = screen.findViewById(R.id.sync_status);
        // Account 3 starts unlinked, which this status text shows.
        assertTrue(await(() -> status.getText().toString().equals(app.getString(R.string.btn_garmin_nobind))));
        screen.findViewById(R.id.btn).performClick();
        assertTrue(await(() -> started(screen) != null));
        Intent browser = started(screen);
        // The authorisation page is handed to a browser through a view intent rather than opened
        // inside the app.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        ((HttpsURLConnection) new URL(browser.getDataString()).openConnection()).getResponseCode(); // the page is passed
        // Pausing and resuming makes the screen check the link again.
        controller.pause().resume();
        assertTrue(await(() -> status.getText().toString().equals(app.getString(R.string.btn_binding_completed))));
        // The link is also remembered on the device as 1 under its key in loc_data.
        assertEquals(1, app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getInt("garmin", 0));
    }

    /** Linked: the synced Garmin steps are listed. */
    @Test
    public void linkedGarminShowsItsSyncedSteps() throws Exception {
        // Account 2 is expected to be linked already.
        signIn(2);
        Device_sync screen = Robolectric.setupActivity(Device_sync.class);
        Button history = screen.findViewById(R.id.btnDataList);
        // The history button appears only once the link status has loaded.
        assertTrue(await(() -> history.getVisibility() == View.VISIBLE));
        history.performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(1, rows.getAdapter().getCount());
        // The single row shows the 8000 synced steps.
        assertTrue(shows(rows.getAdapter().getView(0, null, rows), "8000"));
        assertFalse(screen.isFinishing());
        // The list opens in a dialog, so the screen neither closes nor starts another activity.
        assertNull(started(screen));
    }
}
