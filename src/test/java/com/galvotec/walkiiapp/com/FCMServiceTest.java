/*
 * Feeds RemoteMessages built from string bundles into FCMService.onMessageReceived, then reads the
 * shadowed NotificationManager and AlarmManager. A "now" data message posts at once, and a
 * "scheduled" one sets an RTC_WAKEUP alarm whose PendingIntent targets alarmReceiver. The test
 * calls onReceive itself in place of the alarm firing. A message with gcm.n keys is shown with its
 * own title and body. Each check reads notification id 0, so the service and the receiver are both
 * expected to post under that id.
 */
package com.galvotec.walkiiapp.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MainActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.alarmReceiver;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;

/** Push messages and the scheduled notification they leave to main.alarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Arguments alternate key and value; an odd count makes keysAndValues[i + 1] run past the end
     * of the array.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(b);
    }

    /**
     * Returns the notification posted with id 0, or null when nothing was posted, which the tests
     * use as "not shown".
     */
    private Notification posted() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void dataMessagePostsNotificationOpeningHomeAndSetsTheRedDot() {
        FCMService service = Robolectric.setupService(FCMService.class);
        // The message field is comma-separated. The expected body keeps its own comma, so
        // everything after the third comma must be treated as the text.
        service.onMessageReceived(message("message", "7,push,Walk today,Hi, walker", "category", "now"));
        Notification n = posted();
        assertEquals("Walk today", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi, walker", n.extras.getString(Notification.EXTRA_TEXT));
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        // The red dot is the int "notification" in the "loc_data" preferences, set to 1 by the
        // message.
        assertEquals(1, app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getInt("notification", 0));
    }

    @Test
    public void scheduledMessageSetsAnAlarmWhoseReceiverPostsIt() throws Exception {
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(message("message", "7,push,Evening,Time to stretch",
                "category", "scheduled", "scheduledTime", "2031-05-06 20:30:00"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The expected trigger time is parsed with the same pattern in the default zone, so it
        // matches whatever zone the service parses in.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2031-05-06 20:30:00").getTime(),
                alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Scheduling alone must post nothing; the notification only comes from the receiver.
        assertNull("nothing is shown before the time", posted());

        // The PendingIntent's saved broadcast carries what the receiver needs; calling onReceive
        // with it plays the alarm going off.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(alarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        new alarmReceiver().onReceive(app, broadcast);
        assertEquals("Evening", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to stretch", posted().extras.getString(Notification.EXTRA_TEXT));

        // A second scheduled message with another number and text checks that the receiver shows
        // this message, not the earlier one.
        service.onMessageReceived(message("message", "8,push,Morning,Time to walk",
                "category", "scheduled", "scheduledTime", "2031-05-07 07:00:00"));
        new alarmReceiver().onReceive(app, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        assertEquals("a later message fires with its own text", "Morning", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to walk", posted().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unparsableScheduledTimeSetsNoAlarm() {
        FCMService service = Robolectric.setupService(FCMService.class);
        // A time that does not parse drops the message entirely: no alarm and no notification.
        service.onMessageReceived(message("message", "7,push,Evening,Stretch", "category", "scheduled",
                "scheduledTime", "tomorrow evening"));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertNull(posted());
    }

    @Test
    public void notificationPayloadIsShownAsSent() {
        FCMService service = Robolectric.setupService(FCMService.class);
        // gcm.n.e set to "1" marks the bundle as a notification message, so title and body come
        // from gcm.n.title and gcm.n.body.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "New medal", "gcm.n.body", "You earned a medal"));
        assertEquals("New medal", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You earned a medal", posted().extras.getString(Notification.EXTRA_TEXT));
        // Posted on a channel that exists, as Android 8 and later require.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(posted().getChannelId()));
    }

    @Test
    public void alarmWithoutTitleShowsTheFixedTitleAndText() {
        // An intent without extras makes the receiver fall back to the notifi_title and
        // notifi_cont1 strings.
        new alarmReceiver().onReceive(app, new Intent(app, alarmReceiver.class));
        Notification n = posted();
        assertEquals(app.getString(com.galvotec.walkiiapp.R.string.notifi_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(com.galvotec.walkiiapp.R.string.notifi_cont1), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
