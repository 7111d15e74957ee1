/*
 * Runs SettingActivity for signed-in account 1 against a backend started fresh in each test and
 * stopped afterwards, capturing the backend's console so the test can read the binding code it
 * prints. The first test drives one screen through binding an address, setting the daily target,
 * opening the privacy page and logging out, in that order, because logout clears what the earlier
 * steps stored. Each step is checked in three places where it applies: the backend's account
 * record (through account), the local copy from UserDataHandler, and the loc_data preferences. The
 * waiting helpers come from MainActivityTest.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MainActivityTest.account;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MainActivityTest.enter;
import static com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MainActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen of a signed-in account against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Collects the backend's console output; the address step searches it for the six-digit code.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;

    @After
    public void stopBackend() {
        // Null when a test failed before the backend was started.
        if (backend != null) backend.stop();
    }

    /**
     * A new address is bound with the code the stand-in sent there (a wrong code is refused), the daily target is
     * stored on the device and the account, the privacy page opens, and logout clears the account and the device's
     * settings and reports it.
     */
    @Test
    public void bindAnAddressSetTheTargetAndLogOut() throws Exception {
        backend = BackendScreens.start(BackendScreens.SEED, console);
        BackendScreens.signIn(backend, 1);
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The wait is on wall time rather than on a view state: settle polls until 1.5 s have
        // passed since this line, so the screen has read the account back before the dialogs
        // change anything.
        long loaded = System.currentTimeMillis() + 1500; // the screen reads the account back first
        settle(() -> System.currentTimeMillis() > loaded);

        setting.findViewById(R.id.btn_mail).performClick();
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.input)).setText("amy.walks@example.com");
        // In the address dialog, button2 sends the address.
        mail.findViewById(R.id.button2).performClick();
        // Sending replaces the address dialog with the code dialog, so a different latest dialog
        // shows that the request has returned.
        settle(() -> ShadowDialog.getLatestDialog() != mail);
        // The code is exactly six digits; group 1 captures it for the later correct entry.
        Matcher m = Pattern.compile("binding code for amy.walks@example.com: (\\d{6})").matcher(console.toString());
        assertTrue(m.find());
        Dialog code = ShadowDialog.getLatestDialog();
        // Always enters a code that differs from the real one: when the real code is 000000 the
        // wrong one is 111111, otherwise 000000.
        enter(code, m.group(1).equals("000000") ? "111111" : "000000");
        assertEquals(context.getString(R.string.label_verify_err), ShadowToast.getTextOfLatestToast());
        // The same code dialog takes the right code after the refusal.
        enter(code, m.group(1));
        // Both the backend account's identification and the on-screen email field must show the
        // new address before the local copy is checked.
        settle(() -> "amy.walks@example.com".equals(account(backend, 1).get("identification").getAsString())
                && "amy.walks@example.com".equals(((TextView) setting.findViewById(R.id.tv_email)).getText().toString()));
        assertEquals("amy.walks@example.com", UserDataHandler.getAccountData(context).getIdentification());

        setting.findViewById(R.id.btn_target).performClick();
        Dialog target = ShadowDialog.getLatestDialog();
        ((EditText) target.findViewById(R.id.input)).setText("12000");
        // The target dialog confirms with button, not button2 as the other dialogs do.
        target.findViewById(R.id.button).performClick();
        settle(() -> account(backend, 1).get("averageDistance").getAsInt() == 12000);
        // The target is kept as an int under d_target in the loc_data preferences, with 0 as the
        // default when it is absent.
        assertEquals(12000, context.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getInt("d_target", 0));

        setting.findViewById(R.id.btn_privacy).performClick();
        // The privacy button starts WebViewOnlyActivity synchronously, so the next started
        // activity is already recorded.
        assertEquals(WebViewOnlyActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        setting.findViewById(R.id.btn_logout).performClick();
        // button2 confirms the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // Idling the main looper runs the logout work posted by the confirmation before the checks
        // that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserDataHandler.getAccountData(context));
        // 0 is both the read default and the expected value, so this passes whether the target key
        // was removed or reset.
        assertEquals(0, context.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getInt("d_target", 0));
        assertTrue(setting.isFinishing());
        // The screen reports the logout to its caller through the result intent's isLogout flag.
        Intent result = shadowOf(setting).getResultIntent();
        assertNotNull(result);
        assertTrue(result.getBooleanExtra("isLogout", false));
    }

    /** A daily target too long for a number is refused with the failure toast. */
    @Test
    public void anOverlongDailyTargetIsRefused() throws Exception {
        backend = BackendScreens.start(BackendScreens.SEED, console);
        BackendScreens.signIn(backend, 1);
        // No wait follows setup, because the refusal happens before anything loaded from the
        // account matters.
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.btn_target).performClick();
        Dialog target = ShadowDialog.getLatestDialog();
        ((EditText) target.findViewById(R.id.input)).setText("99999999999");
        target.findViewById(R.id.button).performClick();
        // The toast is read right after the tap, so the refusal must happen synchronously, before
        // any request.
        assertEquals(context.getString(R.string.label_fail), ShadowToast.getTextOfLatestToast());
    }
}
