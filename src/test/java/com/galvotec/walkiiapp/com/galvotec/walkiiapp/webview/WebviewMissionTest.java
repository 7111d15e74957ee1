/*
 * One Robolectric test that opens mission 1684 through MissionScreens.open and drives its web
 * pages. It checks the edit page's loaded URL, the page's JavaScript bridge opening the coupon
 * list, and the history page that the function dialog requests.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.runii.walkii.bean.funcWebUrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The web edit and history mission opened through the dispatcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebviewMissionTest {
    /**
     * Built inside the test and null if the test fails before that, hence the null check in stop.
     */
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /**
     * The water mission (84) opens its edit page and, from the function dialog, its history page, each for
     * this account, mission and token; the edit page's bridge opens the coupon list on "coupon".
     */
    @Test
    public void waterMissionOpensItsEditAndHistoryPagesForThisAccount() throws Exception {
        app = new MissionScreens("1684:84");
        // The intent that open returns must already name the web view mission screen.
        Intent opened = MissionScreens.open(1684);
        assertEquals(MissioninfoActivityWebviewMission.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityWebviewMission mission = Robolectric.buildActivity(MissioninfoActivityWebviewMission.class, opened).setup().get();
        Button add = mission.findViewById(R.id.btn);
        // The add button becomes visible only after the screen loads, so the test polls for it
        // before clicking.
        assertTrue(MissionScreens.await(() -> add.getVisibility() == View.VISIBLE));

        add.performClick();
        Intent toEdit = MissionScreens.started(mission, MissioninfoActivityWebviewEdit.class);
        MissioninfoActivityWebviewEdit edit = Robolectric.buildActivity(MissioninfoActivityWebviewEdit.class, toEdit).setup().get();
        WebView page = edit.findViewById(R.id.webview);
        // The edit URL is WATER_EDIT with uid, msid (the mission number 1684) and token as query
        // parameters.
        assertEquals(funcWebUrl.WATER_EDIT + "?uid=1&msid=1684&token=seed-token-amy", shadowOf(page).getLastLoadedUrl());
        ((MissioninfoActivityWebviewEdit.WebAppInterface) shadowOf(page).getJavascriptInterface("android")).showToast("coupon");
        // Calling the bridge registered as "android" with "coupon" must start CouponActivity.
        assertNotNull(MissionScreens.started(edit, CouponActivity.class));

        // btnupload opens the function dialog; its btn1 starts the same edit screen with the
        // WATER_HISTORY address in the "url" extra.
        mission.findViewById(R.id.btnupload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        Intent toHistory = MissionScreens.started(mission, MissioninfoActivityWebviewEdit.class);
        assertEquals(funcWebUrl.WATER_HISTORY, toHistory.getStringExtra("url"));
    }
}
