package com.galvotec.walkiiapp.com.galvotec.walkiiapp.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The external-form (81) and browser-link (95) missions of the questionnaire page, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExternalTaskTest {
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /** The mission's first detail: desc1 the address, desc2 the name of the account parameter. */
    private static void detail(JsonObject seed, int missionNo, String desc1, String desc2) {
        JsonObject d = MissionScreens.GSON.fromJson("{\"id\":{\"missionNo\":" + missionNo + ",\"category\":\"1\"},\"param\":\"1\"}", JsonObject.class);
        d.addProperty("desc1", desc1);
        d.addProperty("desc2", desc2);
        seed.getAsJsonArray("missionDetail").add(d);
    }

    /** Opens the mission through the dispatcher and taps its button once the page has the mission's state and details. */
    private Intent tapButton(int missionNo) throws Exception {
        Intent opened = MissionScreens.open(missionNo);
        assertEquals(MissioninfoActivityQuestionPage.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityQuestionPage page = Robolectric.buildActivity(MissioninfoActivityQuestionPage.class, opened).setup().get();
        Button button = page.findViewById(R.id.btn);
        assertTrue(MissionScreens.await(() -> {
            if (button.getVisibility() == View.VISIBLE) button.performClick();
            return shadowOf(page).peekNextStartedActivity() != null;
        }));
        return shadowOf(page).getNextStartedActivity();
    }

    /** External form: the answer button opens the mission's form with the account under the form's own parameter name. */
    @Test
    public void externalFormOpensTheFormForThisAccount() throws Exception {
        app = new MissionScreens(seed -> detail(seed, 1681, "https://forms.example/f?form=7", "member"), "1681:81");
        Intent form = tapButton(1681);
        assertEquals(WebViewOnlyActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getStringExtra("url"), form.getStringExtra("url")
                .startsWith("https://forms.example/f?form=7&member=1&uid=1&msid=1681&token=seed-token-amy&status=1&"));
    }

    /** Browser link: the go button hands the mission's link to the browser. */
    @Test
    public void browserLinkOpensTheMissionsLink() throws Exception {
        app = new MissionScreens(seed -> detail(seed, 1695, "https://tasks.example/walk-week", ""), "1695:95");
        Intent link = tapButton(1695);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://tasks.example/walk-week", link.getDataString());
    }
}
