/*
 * Runs MainActivity from the launcher against a backend started from seed.json, with its published
 * app version replaced per test and its console captured. The e-mail tests find the issued
 * one-time code by reading that console output. The tests cover the version check, the step limits
 * saved at start-up, sign-in for a stored account, sign-in by e-mail for new and known addresses,
 * and the trial account through SetUserInfoActivity to HostActivity. settle pumps the main looper
 * until a condition holds or 20 s pass. account, enter and settle are public static helpers that
 * SettingActivityTest and UserProfileActivityTest also use.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.SetUserInfoActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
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

/** Start-up, sign-in and the first profile, from the launcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Collects everything the backend writes, including the "login code for" lines that code()
     * parses.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;

    @After
    public void stopBackend() {
        // backend is null only if start never ran.
        if (backend != null) backend.stop();
    }

    /** Start with the seed: limits saved, published 1.0 is not newer than the app's 1.0, so the login buttons show. */
    @Test
    public void startSavesTheStepLimitsAndShowsTheLoginWhenTheAppIsCurrent() throws Exception {
        start("1.0");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login button appears once the version check finds no newer release.
        settle(() -> find(main.getWindow().getDecorView(), context.getString(R.string.btn_email_login)) != null);

        // 30000 and 20000 are the limits saved from the seed's parameters at start-up.
        assertEquals(30000, ParamaterHandler.getMaxsteps(context));
        assertEquals(20000, ParamaterHandler.getCheckMax(context));
        assertNotNull(find(main.getWindow().getDecorView(), context.getString(R.string.btn_test_login)));
        assertEquals(context.getString(R.string.label_version) + " : 1.0", ((TextView) main.findViewById(R.id.ver)).getText().toString());
    }

    /** A published 1.0.1 is newer than 1.0: the update dialog names it, no login shows, its button opens the store. */
    @Test
    public void aNewerPublishedVersionShowsTheUpdateDialogInsteadOfTheLogin() throws Exception {
        start("1.0.1");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title)).getText().toString().endsWith("v: 1.0.1"));
        assertNull(find(main.getWindow().getDecorView(), context.getString(R.string.btn_email_login)));
        // button1 is the update action. It opens the market page for the app's package.
        dialog.findViewById(R.id.button1).performClick();
        assertEquals("market://details?id=com.galvotec.walkiiapp", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** A stored account: read back by serial number, updated with the device and the daily target, then the home screen. */
    @Test
    public void aStoredAccountSignsInAgainAndGoesHome() throws Exception {
        start("1.0");
        // d_target 7000 on the device must be sent as the account's averageDistance during
        // sign-in.
        context.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putInt("d_target", 7000).commit();
        BackendScreens.signIn(backend, 1);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both the start of HostActivity and the account update, because they arrive
        // independently.
        settle(() -> shadowOf(main).peekNextStartedActivity() != null && account(backend, 1).get("averageDistance").getAsInt() == 7000);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Amy Chen", JsonParser.parseString(next.getStringExtra("data")).getAsJsonObject().get("name").getAsString());
        assertTrue(main.isFinishing());
        JsonObject stored = account(backend, 1);
        assertEquals(4, stored.get("deviceType").getAsInt());
        assertTrue(stored.has("fbIdentification"));
    }

    /**
     * A new e-mail address: empty and malformed input send nothing, the code the stand-in issued signs in after a
     * wrong one is refused, resending waits 10 s; token and account are saved, and the first profile, updated with the
     * typed name, keeps the address.
     */
    @Test
    public void aNewAddressSignsInWithTheIssuedCodeAndGoesToTheFirstProfile() throws Exception {
        start("1.0");
        MainActivity main = loginScreen();
        click(main.getWindow().getDecorView(), context.getString(R.string.btn_email_login));
        Dialog mail = ShadowDialog.getLatestDialog();
        Button send = mail.findViewById(R.id.button2);
        // The first press happens with the input empty, and the second with an address lacking
        // "@". Neither may produce a code on the console.
        send.performClick();
        ((EditText) mail.findViewById(R.id.input)).setText("walker-at-example");
        send.performClick();
        assertEquals(context.getString(R.string.show_mail_err), ShadowToast.getTextOfLatestToast());
        assertFalse(console.toString().contains("code for"));

        ((EditText) mail.findViewById(R.id.input)).setText("new.walker@example.com");
        send.performClick();
        // A valid address disables send until the reply arrives, so it cannot be sent twice.
        assertFalse(send.isEnabled());
        settle(() -> ShadowDialog.getLatestDialog() != mail);
        Dialog otp = ShadowDialog.getLatestDialog();
        Button resend = otp.findViewById(R.id.resend);
        assertFalse(resend.isEnabled());
        // resend is enabled only after 10 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(resend.isEnabled());

        String code = code("new.walker@example.com");
        // Picks a code that surely differs from the issued one. If the issued code is 000000,
        // 111111 is typed instead.
        enter(otp, code.equals("000000") ? "111111" : "000000");
        settle(() -> context.getString(R.string.label_verify_err).equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must not start any screen.
        assertNull(shadowOf(main).peekNextStartedActivity());
        enter(otp, code);
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetUserInfoActivity.class.getName(), next.getComponent().getClassName());
        JsonObject created = null;
        for (JsonObject a : backend.entities("account")) {
            if (a.has("identification") && a.get("identification").getAsString().equals("new.walker@example.com")) created = a;
        }
        assertNotNull(created);
        assertEquals(created.get("serialNo").getAsInt(), UserDataHandler.getAccountData(context).getSerialNo());
        // The saved token must belong to the new account on the backend.
        assertEquals(created.get("serialNo"), token(tokenHandler.getToke(context)).get("accountSerialNo"));

        SetUserInfoActivity profile = Robolectric.buildActivity(SetUserInfoActivity.class, next).setup().get();
        ((EditText) profile.findViewById(R.id.ed_name)).setText("New Walker");
        profile.findViewById(R.id.btn).performClick();
        settle(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(HostActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("New Walker", account(backend, created.get("serialNo").getAsInt()).get("name").getAsString());
        assertEquals("new.walker@example.com", UserDataHandler.getAccountData(context).getIdentification());
    }

    /** A known address goes straight to the home screen with its own account. */
    @Test
    public void aKnownAddressSignsInAndGoesHome() throws Exception {
        start("1.0");
        MainActivity main = loginScreen();
        click(main.getWindow().getDecorView(), context.getString(R.string.btn_email_login));
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.input)).setText("ben@example.com");
        mail.findViewById(R.id.button2).performClick();
        settle(() -> ShadowDialog.getLatestDialog() != mail);
        enter(ShadowDialog.getLatestDialog(), code("ben@example.com"));
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(HostActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ben Lin", UserDataHandler.getAccountData(context).getName());
        // The token found by its string must belong to account 2.
        assertEquals(2, token(tokenHandler.getToke(context)).get("accountSerialNo").getAsInt());
    }

    /**
     * The trial account: confirmed on the launcher, the first profile refuses an empty name, stores the account with
     * the typed name (without what InjectionFilter removes) and the picked height, saves its token and goes home.
     */
    @Test
    public void aTrialAccountIsCreatedWithTheEnteredNameAndItsTokenSaved() throws Exception {
        Intent toProfile = trialConfirmed();
        assertEquals(SetUserInfoActivity.class.getName(), toProfile.getComponent().getClassName());

        SetUserInfoActivity profile = Robolectric.buildActivity(SetUserInfoActivity.class, toProfile).setup().get();
        // Saving with an empty name must only show label_input_name.
        profile.findViewById(R.id.btn).performClick();
        assertEquals(context.getString(R.string.label_input_name), ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.btn_height).performClick();
        // Confirming the height dialog as it opens gives the 160 checked below.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.btn_confirm));
        ((EditText) profile.findViewById(R.id.ed_name)).setText("Dana';");
        profile.findViewById(R.id.btn).performClick();
        settle(() -> shadowOf(profile).peekNextStartedActivity() != null);

        assertEquals(HostActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // The new account is taken to be the last one in the backend's list, since entities are
        // appended.
        JsonObject created = backend.entities("account").get(backend.entities("account").size() - 1);
        assertEquals("Dana", created.get("name").getAsString());
        assertEquals(160, created.get("height").getAsInt());
        assertFalse(created.has("identification"));
        assertEquals(created.get("serialNo"), token(tokenHandler.getToke(context)).get("accountSerialNo"));
        assertEquals("Dana", UserDataHandler.getAccountData(context).getName());
    }

    /** The trial account's profile, sent while the server can't be reached, says it failed and stays open. */
    @Test
    public void aTrialProfileThatCannotBeSentSaysItFailed() throws Exception {
        SetUserInfoActivity profile = Robolectric.buildActivity(SetUserInfoActivity.class, trialConfirmed()).setup().get();
        ((EditText) profile.findViewById(R.id.ed_name)).setText("Dana");
        // The backend is stopped only after the profile screen is open, so only the save request
        // fails.
        backend.stop();
        profile.findViewById(R.id.btn).performClick();
        settle(() -> context.getString(R.string.label_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(context.getString(R.string.label_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
    }

    /** The launcher's trial account confirmed: the screen it opens next. */
    private Intent trialConfirmed() throws Exception {
        start("1.0");
        MainActivity main = loginScreen();
        click(main.getWindow().getDecorView(), context.getString(R.string.btn_test_login));
        // The trial dialog's button2 confirms, and the launcher then starts the next screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The stand-in with the seed, its published app version replaced. */
    private void start(String publishedVersion) throws Exception {
        // Read fresh for every test, so earlier changes to the file never leak between tests.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8);
        // The match is exact text, spacing included. If seed.json formats that entry differently,
        // nothing is replaced and the published version stays 1.0.
        seed = seed.replace("{\"category\": 2, \"code\": \"004\"}, \"description1\": \"1.0\"",
                "{\"category\": 2, \"code\": \"004\"}, \"description1\": \"" + publishedVersion + "\"");
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.getBytes(StandardCharsets.UTF_8));
        // Each test writes its own temporary seed and passes console so codes can be read back.
        backend = BackendScreens.start(file, console);
    }

    private MainActivity loginScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> find(main.getWindow().getDecorView(), context.getString(R.string.btn_email_login)) != null);
        return main;
    }

    /** The account as the stand-in holds it now (also used by SettingActivityTest and UserProfileActivityTest). */
    public static JsonObject account(Backend backend, int serialNo) {
        for (JsonObject a : backend.entities("account")) {
            // Returns null when no account has that serial number.
            if (a.get("serialNo").getAsInt() == serialNo) return a;
        }
        return null;
    }

    private JsonObject token(String token) {
        for (JsonObject t : backend.entities("token")) {
            if (t.get("token").getAsString().equals(token)) return t;
        }
        // An empty object instead of null lets callers call get, which returns null, so their
        // assertEquals fails cleanly.
        return new JsonObject();
    }

    private String code(String email) {
        // Takes the last match, so after a resend the newest code for that address is used. A
        // six-digit code is required.
        Matcher m = Pattern.compile("login code for " + Pattern.quote(email) + ": (\\d{6})").matcher(console.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        assertNotNull("no code issued for " + email, code);
        return code;
    }

    /** Types a one-time code into the code dialog and confirms it (also used by SettingActivityTest). */
    public static void enter(Dialog otp, String code) {
        int[] boxes = {R.id.et_code_1, R.id.et_code_2, R.id.et_code_3, R.id.et_code_4, R.id.et_code_5, R.id.et_code_6};
        // One digit per box, so code must have at least six characters or substring throws.
        for (int i = 0; i < boxes.length; i++) ((EditText) otp.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        otp.findViewById(R.id.button2).performClick();
    }

    /** Runs the main looper (and so the app's replies) until done, for at most 20 s. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        // The limit is wall time, 20 s, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A final idle runs whatever the last reply posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with the button's text if it is missing, then idles so the click's posted work runs.
     */
    private static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no button " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Depth-first search in child order. Only Buttons whose text matches exactly count, and
        // the first one found is returned.
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
