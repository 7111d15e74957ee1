package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBMI_PICPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.AchievementForumActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Photo missions and their posts' likes and comments, opened through the dispatcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoMissionsTest {
    private MissionScreens app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /** Mission 2053's tags: category 1 scores 5 points; category 9999 asks for notes of at least 5 letters. */
    private static void tags(JsonObject seed) {
        seed.getAsJsonArray("missionDetail").add(MissionScreens.GSON.fromJson(
                "{\"id\":{\"missionNo\":2053,\"category\":\"1\"},\"desc1\":\"Vegetables\",\"desc2\":\"Vegetables\",\"param\":5}", JsonObject.class));
        seed.getAsJsonArray("missionDetail").add(MissionScreens.GSON.fromJson(
                "{\"id\":{\"missionNo\":2053,\"category\":\"9999\"},\"desc1\":\"\",\"desc2\":\"\",\"param\":5}", JsonObject.class));
    }

    /**
     * Photo mission with score (53) -> post: a note under the word limit is refused; a longer one is posted with
     * the photo's link, the tag and its score, and recorded as progress.
     */
    @Test
    public void photoPostWithTagAndScoreIsStored() throws Exception {
        app = new MissionScreens(PhotoMissionsTest::tags, "2053:53");
        Intent opened = MissionScreens.open(2053);
        assertEquals(MissioninfoActivityBMI_PICPage.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityBMI_PICPage page = Robolectric.buildActivity(MissioninfoActivityBMI_PICPage.class, opened).setup().get();
        assertTrue(MissionScreens.await(() -> "0".equals(((TextView) page.findViewById(R.id.tv)).getText().toString()))); // progress loaded
        page.findViewById(R.id.btn).performClick();
        Intent toEdit = shadowOf(page).getNextStartedActivity();
        MissioninfoActivityPicScoreEdit edit = Robolectric.buildActivity(MissioninfoActivityPicScoreEdit.class, toEdit).setup().get();
        assertTrue(MissionScreens.await(() -> edit.findViewById(R.id.letters).getVisibility() == android.view.View.VISIBLE));
        edit.findViewById(R.id.pic4).performClick();
        MissionScreens.pickAndCropPhoto(edit);
        assertTrue(MissionScreens.await(() -> edit.findViewById(R.id.progressBar1).getVisibility() != android.view.View.VISIBLE));
        ((EditText) edit.findViewById(R.id.ednote)).setText("Kale");
        edit.findViewById(R.id.btn).performClick();
        assertEquals(edit.getString(R.string.show_wordseditlimite), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.ednote)).setText("Kale and carrots");
        edit.findViewById(R.id.btn).performClick();
        ShadowDialog.getLatestDialog().cancel(); // the back key closes the confirmation: submit works again
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(edit.findViewById(R.id.btn).isClickable());
        edit.findViewById(R.id.btn).performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button2)).performClick();
        assertTrue(MissionScreens.await(edit::isFinishing));

        List<JsonObject> posts = app.find("achievements", "missionNo", 2053, "id.accountSerialNo", 1);
        assertEquals(1, posts.size());
        JsonObject post = posts.get(0);
        assertEquals("Kale and carrots", post.get("note").getAsString());
        assertEquals("Vegetables", post.get("title").getAsString());
        assertEquals(1, post.get("distance").getAsInt());
        assertEquals(5, post.get("duration").getAsInt());
        assertTrue(post.get("imageUrl").getAsString().startsWith(app.backend.url()));
        List<JsonObject> details = app.find("missionInfoDetail", "id.missionNo", 2053, "id.accountSerialNo", 1);
        assertEquals(1, details.size());
        assertEquals(post.get("achievementNo").getAsDouble(), details.get(0).get("calories").getAsDouble(), 0);
    }
    /**
     * The photo mission (39) shows its posts on the image wall; a post opened from it takes a like (sent when
     * the detail closes), and its comments screen refuses an empty comment and stores one.
     */
    @Test
    public void imageWallPostTakesALikeAndAComment() throws Exception {
        app = new MissionScreens(seed -> seed.getAsJsonArray("missionDetail").add(MissionScreens.GSON.fromJson( // comments open
                "{\"id\":{\"missionNo\":1004,\"category\":\"9991\"},\"desc1\":\"\",\"desc2\":\"\",\"param\":1}", JsonObject.class)), "1004:39");
        Intent opened = MissionScreens.open(1004);
        assertEquals(MissioninfoActivityPic.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityPic pic = Robolectric.buildActivity(MissioninfoActivityPic.class, opened).setup().get();
        TabHost tabs = pic.findViewById(android.R.id.tabhost);
        // Robolectric's TabHost calls the change listener even for the current tab, so the screen's listener (which
        // selects the tab again and restyles) would recurse here; the tab host alone swaps the fragment.
        tabs.setOnTabChangedListener(null);
        tabs.setCurrentTabByTag("tab2");
        assertTrue(MissionScreens.await(() -> pic.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) pic.findViewById(R.id.recyclerView)).getChildCount() == 2));
        RecyclerView wall = pic.findViewById(R.id.recyclerView);
        wall.getChildAt(1).performClick(); // newest first: post 2, then post 1 ("Salad lunch", liked by account 2)
        Intent toDetail = MissionScreens.started(pic, MissioninfoActivityPicDetail.class);

        ActivityController<MissioninfoActivityPicDetail> detailScreen = Robolectric.buildActivity(MissioninfoActivityPicDetail.class, toDetail).setup();
        MissioninfoActivityPicDetail detail = detailScreen.get();
        // the like count and the comment count arrive on two threads, in either order
        assertTrue(MissionScreens.await(() -> "1".equals(((TextView) detail.findViewById(R.id.lbheart)).getText().toString())
                && ((TextView) detail.findViewById(R.id.btnforum)).getText().toString().contains(" 1 ")));
        detail.findViewById(R.id.btn_heart).performClick();
        assertEquals("2", ((TextView) detail.findViewById(R.id.lbheart)).getText().toString());
        detail.findViewById(R.id.btnforum).performClick();
        Intent toForum = MissionScreens.started(detail, AchievementForumActivity.class);
        detailScreen.pause().stop().destroy();
        assertTrue(MissionScreens.await(() -> app.find("like", "achievementNo", 1, "accountSerialNo", 1).size() == 1));
        assertEquals(2, app.find("achievements", "achievementNo", 1).get(0).get("heart").getAsInt());

        AchievementForumActivity forum = Robolectric.buildActivity(AchievementForumActivity.class, toForum).setup().get();
        forum.findViewById(R.id.send).performClick();
        assertEquals(forum.getString(R.string.show_no_input), ShadowToast.getTextOfLatestToast());
        ((EditText) forum.findViewById(R.id.msg)).setText("Nice plate");
        forum.findViewById(R.id.send).performClick();
        assertTrue(MissionScreens.await(() -> app.find("achievementForum", "id.achievementNo", 1, "accountSerialNo", 1).size() == 1));
        assertEquals("Nice plate", app.find("achievementForum", "id.achievementNo", 1, "accountSerialNo", 1).get(0).get("message").getAsString());
    }

    /** A post whose uploader's account is gone (99) still shows on the image wall, under "...". */
    @Test
    public void imageWallShowsPostOfMissingAccount() throws Exception {
        app = new MissionScreens(seed -> seed.getAsJsonArray("achievements").add(MissionScreens.GSON.fromJson(
                "{\"id\":{\"accountSerialNo\":99,\"times\":\"2026-01-10 04:00:00\"},\"achievementNo\":3,\"missionNo\":1004,"
                        + "\"type\":4,\"title\":\"Soup\",\"note\":\"\",\"heart\":0,\"authority\":true}", JsonObject.class)), "1004:39");
        MissioninfoActivityPic pic = Robolectric.buildActivity(MissioninfoActivityPic.class, MissionScreens.open(1004)).setup().get();
        TabHost tabs = pic.findViewById(android.R.id.tabhost);
        tabs.setOnTabChangedListener(null); // as in imageWallPostTakesALikeAndAComment
        tabs.setCurrentTabByTag("tab2");
        assertTrue(MissionScreens.await(() -> pic.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) pic.findViewById(R.id.recyclerView)).getChildCount() == 3));
        RecyclerView wall = pic.findViewById(R.id.recyclerView);
        assertEquals("...", ((TextView) wall.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    /** A picture redemption whose post can't be sent says it failed, and its button works again. */
    @Test
    public void aPictureRedemptionThatCannotBeSentCanBeSentAgain() throws Exception {
        ImgUplaodActivity screen = redemption(1006);
        filledIn(screen);
        app.stop();
        Button submit = screen.findViewById(R.id.btn);
        submit.performClick();
        assertTrue(MissionScreens.await(() -> screen.getString(R.string.show_fail).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(submit.isEnabled());
    }

    /** A redemption whose points deduction is refused says so; tapped again, it sends the deduction alone, not a second redemption. */
    @Test
    public void aRedemptionTappedAgainAfterARefusedDeductionIsStoredOnce() throws Exception {
        ImgUplaodActivity screen = redemption(9999); // a mission without the account's progress, so the deduction is refused
        filledIn(screen);
        Button submit = screen.findViewById(R.id.btn);
        for (int tap = 0; tap < 2; tap++) {
            ShadowToast.reset();
            submit.performClick();
            assertTrue(MissionScreens.await(() -> screen.getString(R.string.show_fail).equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(submit.isEnabled());
        }
        assertEquals(1, app.find("achievements", "missionNo", 9999).size());
    }

    /** A picture picked for the first slot stays there when the second slot's button is pressed before its upload returns. */
    @Test
    public void aRedemptionPictureLandsInTheSlotItWasPickedFor() throws Exception {
        ImgUplaodActivity screen = redemption(1006);
        ImageView first = screen.findViewById(R.id.pic3), second = screen.findViewById(R.id.imgpic2);
        Drawable firstBefore = first.getDrawable(), secondBefore = second.getDrawable();
        screen.findViewById(R.id.pic4).performClick();
        MissionScreens.pickAndCropPhoto(screen);
        screen.findViewById(R.id.btnpic2).performClick();
        assertTrue(MissionScreens.await(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE));
        assertNotSame(firstBefore, first.getDrawable());
        assertSame(secondBefore, second.getDrawable());
    }

    /** A crop that can't be read, and an upload that can't be sent, each say it failed and stop the spinner. */
    @Test
    public void aRedemptionPictureThatCannotBeReadOrSentSaysItFailed() throws Exception {
        ImgUplaodActivity screen = redemption(1006);
        screen.findViewById(R.id.pic4).performClick();
        ShadowActivity shadow = shadowOf(screen);
        File cropped = new File(screen.getCacheDir(), "cropped");
        Files.write(cropped.toPath(), "not a picture".getBytes());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        assertEquals(screen.getString(R.string.show_fail), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        app.stop();
        screen.findViewById(R.id.pic4).performClick();
        MissionScreens.pickAndCropPhoto(screen);
        assertTrue(MissionScreens.await(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE));
        assertEquals(screen.getString(R.string.show_fail), ShadowToast.getTextOfLatestToast());
    }

    /** The picture redemption screen of mission 1006, under the given mission number, with a balance of 1000 points. */
    private ImgUplaodActivity redemption(int missionNo) throws Exception {
        app = new MissionScreens();
        JsonObject mission = MissionScreens.GSON.fromJson(MissionScreens.open(1006).getStringExtra("data"), JsonObject.class);
        mission.addProperty("missionNo", missionNo);
        Intent redeem = new Intent(RuntimeEnvironment.getApplication(), ImgUplaodActivity.class)
                .putExtra("data", MissionScreens.GSON.toJson(mission)).putExtra("cost", 1000);
        return Robolectric.buildActivity(ImgUplaodActivity.class, redeem).setup().get();
    }

    /** Both pictures uploaded and the item named. */
    private static void filledIn(ImgUplaodActivity screen) throws Exception {
        for (int button : new int[] {R.id.pic4, R.id.btnpic2}) {
            screen.findViewById(button).performClick();
            MissionScreens.pickAndCropPhoto(screen);
            assertTrue(MissionScreens.await(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE));
        }
        ((EditText) screen.findViewById(R.id.ed1)).setText("Towel");
    }
}
