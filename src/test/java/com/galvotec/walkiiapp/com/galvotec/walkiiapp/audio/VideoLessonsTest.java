/*
 * Walks a video course from the course page to its lesson list and into a lesson.
 * MissioninfoActivityWebVideo's button starts MissioninfoActivityVideoList, where only the first
 * of three rows opens until it is watched. WebViewforVideoActivity marks a lesson once thirty
 * seconds pass on the main looper, storing a missionInfoDetail for 1010. Resuming the list then
 * refetches statuses and unlocks the next row. A type-83 course in
 * MissioninfoActivityVideoList_wo_order opens any row at once.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.QrCheckinTest;

import java.time.Duration;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Video lessons: the course page opens the lesson list; a lesson watched to its end is marked and unlocks the next. */
@RunWith(RobolectricTestRunner.class)
public class VideoLessonsTest {
    /**
     * Type 41 with target 3 gives three lessons in a fixed order; the second test swaps the type
     * to 83 for the any-order list.
     */
    private static final String COURSE = "{\"missionNo\":1010,\"missionName\":\"Healthy Habits Video Course\",\"type\":41,\"target\":3,"
            + "\"note\":\"about:blank\",\"rule\":\"about:blank\",\"startDate\":\"2025-01-01 00:00:00\",\"endDate\":\"2099-12-31 15:59:59\","
            + "\"holderSerialNo\":0,\"stage\":0,\"status\":1}";
    private Backend backend;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        backend = QrCheckinTest.joined(1010);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Builds the row's view straight from the adapter, with no recycled view, and reads its status
     * label; this does not depend on rows being laid out on screen.
     */
    private static String status(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.status)).getText().toString();
    }

    /**
     * Returns the activity the click started, or null when the row is locked and nothing starts.
     */
    private static Intent click(Activity screen, ListView list, int row) {
        list.performItemClick(null, row, row);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Counts every stored detail for mission 1010, whatever the account, so each watched lesson
     * adds one.
     */
    private long watched() {
        return backend.entities("missionInfoDetail").stream()
                .filter(o -> o.getAsJsonObject("id").get("missionNo").getAsInt() == 1010).count();
    }

    @Test
    public void lessonsUnlockInOrderAsEachIsWatched() throws Exception {
        ActivityController<MissioninfoActivityWebVideo> course = Robolectric.buildActivity(MissioninfoActivityWebVideo.class,
                new Intent(app, MissioninfoActivityWebVideo.class).putExtra("data", COURSE)).setup();
        course.get().findViewById(R.id.btn).performClick();
        Intent toList = shadowOf(course.get()).getNextStartedActivity();
        assertEquals(MissioninfoActivityVideoList.class.getName(), toList.getComponent().getClassName());

        ActivityController<MissioninfoActivityVideoList> lessons = Robolectric.buildActivity(MissioninfoActivityVideoList.class, toList).setup();
        ListView list = lessons.get().findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.label_uncompleted), status(list, 0));
        // Row 1 is locked while lesson 0 is unwatched, so clicking it starts nothing.
        assertNull("a later lesson is locked", click(lessons.get(), list, 1));

        Intent toLesson = click(lessons.get(), list, 0);
        assertEquals(WebViewforVideoActivity.class.getName(), toLesson.getComponent().getClassName());
        // The "isplay" extra defaults to true here, so false must have been put by the list.
        assertFalse(toLesson.getBooleanExtra("isplay", true));
        ActivityController<WebViewforVideoActivity> lesson = Robolectric.buildActivity(WebViewforVideoActivity.class, toLesson).setup();
        // Advancing 29 seconds and then 1 more pins the mark to exactly the 30-second point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("not marked before its time is up", 0, watched());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView lessonStatus = lesson.get().findViewById(R.id.video_status);
        await(() -> lessonStatus.getText().toString().equals(app.getString(R.string.video_completed)));
        assertEquals(app.getString(R.string.video_completed), lessonStatus.getText().toString());
        assertEquals(1, watched());
        // The lesson is torn down first, so the list's resume below is what refreshes the
        // statuses.
        lesson.pause().stop().destroy();

        // Pause and resume make the list fetch statuses again. Row 1 changes to label_uncompleted
        // only once that fetch lands, which is what the wait detects.
        lessons.pause().resume();
        await(() -> status(list, 1).equals(app.getString(R.string.label_uncompleted)));
        assertEquals(app.getString(R.string.label_completed), status(list, 0));
        assertEquals(app.getString(R.string.label_uncompleted), status(list, 1));
        Intent next = click(lessons.get(), list, 1);
        // The started lesson's "data" extra holds that lesson's title, which identifies the row
        // that opened.
        assertTrue(next.getStringExtra("data").contains("Warming up"));
    }

    @Test
    public void anyOrderCourseOpensAnyLesson() throws Exception {
        Intent open = new Intent(app, MissioninfoActivityVideoList_wo_order.class).putExtra("data", COURSE.replace("\"type\":41", "\"type\":83"));
        ActivityController<MissioninfoActivityVideoList_wo_order> lessons =
                Robolectric.buildActivity(MissioninfoActivityVideoList_wo_order.class, open).setup();
        ListView list = lessons.get().findViewById(R.id.listView);
        // Waits for all three rows, then settle lets the remaining background fetches come back
        // before clicking.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        settle();
        // The third row opens with nothing watched, because this list keeps no order.
        Intent third = click(lessons.get(), list, 2);
        assertTrue(third.getStringExtra("data").contains("Walking posture"));
        assertFalse(third.getBooleanExtra("isplay", true));
    }
}
