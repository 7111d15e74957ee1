/*
 * Drives the points mission screens under Robolectric against seeded data. The intent built for
 * mission 1006 opens the mission activity, and each later screen, the shop or the record list, is
 * built from the intent the previous screen started. List taps go through tap, which advances the
 * main looper first. Each test keeps its MissionScreens in app so that stop can shut it down after
 * the test.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The points mission (54) opened through the dispatcher, against the backend stand-in's seed shop. */
@RunWith(RobolectricTestRunner.class)
public class PointsMissionTest {
    /**
     * Set by each test and stopped after it; it stays null if the constructor throws, which is why
     * stop checks it first.
     */
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    private static void tap(ListView products, int position) {
        // Without this advance, a second tap in the same test would come within a second of the
        // first and be dropped, so the later assertions would see the previous toast or dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the list takes one tap a second
        // The position also serves as the row id, and getChildAt only finds rows that the list has
        // already laid out.
        products.performItemClick(products.getChildAt(position), position, position);
    }

    /**
     * With 300 points, the towel (250 points) at its redemption limit is refused; the coffee voucher (100) is
     * redeemed (its count checked and raised, the spending recorded, 200 left); then the towel costs more than is left.
     */
    @Test
    public void redeemSpendsPointsWithinTheProductLimit() throws Exception {
        app = new MissionScreens();
        Intent opened = MissionScreens.open(1006);
        // Checks that mission 1006 is routed to the points screen before that screen is built from
        // the same intent.
        assertEquals(MissioninfoActivityPointsWithScore.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityPointsWithScore mission = Robolectric.buildActivity(MissioninfoActivityPointsWithScore.class, opened).setup().get();
        mission.findViewById(R.id.btn).performClick();
        Intent toShop = MissionScreens.started(mission, MissioninfoActivityPointsChangeWScore.class);
        MissioninfoActivityPointsChangeWScore shop = Robolectric.buildActivity(MissioninfoActivityPointsChangeWScore.class, toShop).setup().get();
        ListView products = shop.findViewById(R.id.listView);
        TextView balance = shop.findViewById(R.id.tvpoints);
        // Loading is asynchronous, so this polls until both products are shown along with the
        // seeded balance of 300.
        assertTrue(MissionScreens.await(() -> products.getChildCount() == 2 && balance.getText().toString().equals("300")));

        // Row 1 is the towel, already at its redemption limit, so it is refused with this toast
        // even though 300 covers its 250.
        tap(products, 1);
        assertEquals(shop.getString(R.string.label_redemption_completed), ShadowToast.getTextOfLatestToast());

        // Row 0 is the coffee voucher; button2 of the confirmation dialog accepts the exchange.
        tap(products, 0);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button2)).performClick();
        // 300 minus 100 leaves 200 once the server's answer is shown.
        assertTrue(MissionScreens.await(() -> balance.getText().toString().equals("200")));
        assertEquals(4, app.find("product", "productNo", 1).get(0).get("count").getAsInt());
        // The spending is stored as a record of mission 1006 for account 1, with the 100 points in
        // its distance field.
        List<JsonObject> spent = app.find("missionInfoDetail", "id.missionNo", 1006, "id.accountSerialNo", 1);
        assertEquals(1, spent.size());
        assertEquals(100, spent.get(0).get("distance").getAsInt());

        // Now the towel's 250 exceeds the 200 left, so the refusal is for lack of points.
        tap(products, 1);
        assertEquals(shop.getString(R.string.label_points_no_enough), ShadowToast.getTextOfLatestToast());
    }

    /** An in-shop voucher not yet used: cancelling its exchange dialog leaves it usable, so the next tap asks again. */
    @Test
    public void cancelledExchangeLeavesTheVoucherUsable() throws Exception {
        // The seed hook sets the first product's type to 0 and adds one record of mission 1006 for
        // account 1, so the record list has exactly one row to tap.
        app = new MissionScreens(seed -> {
            seed.getAsJsonArray("product").get(0).getAsJsonObject().addProperty("type", 0);
            seed.getAsJsonArray("missionInfoDetail").add(MissionScreens.GSON.fromJson("{\"id\":{\"missionNo\":1006,\"accountSerialNo\":1,\"sequenceNo\":1},"
                    + "\"distance\":100,\"duration\":1,\"calories\":0,\"finishTime\":\"2026-01-10 12:00:00\",\"source\":0,\"timezone\":8}", JsonObject.class));
        });
        MissioninfoActivityPointsWithScore mission = Robolectric.buildActivity(MissioninfoActivityPointsWithScore.class, MissionScreens.open(1006)).setup().get();
        // btnupload, then btn1 of the dialog it raises, leads to the record list.
        mission.findViewById(R.id.btnupload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        Intent toRecords = MissionScreens.started(mission, MissioninfoActivityPointsRecordList.class);
        MissioninfoActivityPointsRecordList records = Robolectric.buildActivity(MissioninfoActivityPointsRecordList.class, toRecords).setup().get();
        ListView rows = records.findViewById(R.id.listView);
        assertTrue(MissionScreens.await(() -> rows.getChildCount() == 1));

        tap(rows, 0);
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.button1).performClick(); // cancel
        tap(rows, 0);
        Dialog second = ShadowDialog.getLatestDialog();
        // A fresh dialog must appear on the second tap, not the cancelled one reported again.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }
}
