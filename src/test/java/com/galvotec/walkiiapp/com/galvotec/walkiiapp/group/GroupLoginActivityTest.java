/*
 * Runs the group join screen for seed vendor 501 against the backend that BackendScreens provides.
 * open() builds the screen with the first vendor entity as its "data" extra. join() fills in
 * member number, password and inviter and presses join, and member() scans vendorship entities for
 * the account. One test joins with the free number A002 and checks the started screen, the
 * membership, the saved vendor preference and the member count. The other sends each refusal in
 * turn on one screen and checks that no membership or new screen results.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Joining the enterprise group with a member number, its password and an inviter (seed vendor 501). */
@RunWith(RobolectricTestRunner.class)
public class GroupLoginActivityTest extends BackendScreens {

    private GroupLoginActivity open() {
        // get(0) takes the first vendor entity, which member() and the tests treat as vendor 501.
        Intent intent = new Intent(app, GroupLoginActivity.class).putExtra("data", backend.entities("vendor").get(0).toString());
        return Robolectric.buildActivity(GroupLoginActivity.class, intent).setup().get();
    }

    private void join(GroupLoginActivity screen, String number, String password, String inviter) {
        ((EditText) screen.findViewById(R.id.edit_1)).setText(number);
        ((EditText) screen.findViewById(R.id.edit_2)).setText(password);
        ((EditText) screen.findViewById(R.id.edit_invitation)).setText(inviter);
        // The toast record is reset so that a message from an earlier attempt cannot satisfy the
        // next wait.
        ShadowToast.reset();
        screen.findViewById(R.id.join).performClick();
    }

    private boolean member(int account) {
        // A membership is a vendorship whose composite id pairs vendorNo 501 with the given
        // account. Rows for other vendors never count.
        for (JsonObject s : backend.entities("vendorship")) {
            JsonObject id = s.getAsJsonObject("id");
            if (id.get("vendorNo").getAsInt() == 501 && id.get("accountSerialNo").getAsInt() == account) return true;
        }
        return false;
    }

    @Test
    public void freeMemberNumberAndItsPasswordMakeTheAccountAMember() throws Exception {
        signIn(3);
        GroupLoginActivity screen = open();
        join(screen, "A002", "acme-02", "");

        assertTrue(await(() -> startedScreen(screen, GroupMainActivity.class)));
        assertTrue(member(3));
        // The joined vendor's JSON is saved under "vendor" in the loc_data preferences. A missing
        // key reads as "" and fails the check.
        assertTrue(app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).getString("vendor", "").contains("\"vendorNo\":501"));
        // The member count is awaited rather than read at once, since it may change after
        // GroupMainActivity has started.
        assertTrue(await(() -> backend.entities("vendor").get(0).get("member").getAsInt() == 2));
    }

    /** Each error code of the stand-in is told apart; an empty member number sends nothing; no membership is made. */
    @Test
    public void eachRefusalIsShownAndNothingIsJoined() throws Exception {
        signIn(3);
        GroupLoginActivity screen = open();

        join(screen, "", "acme-02", "");
        // The empty number is checked without await, so its toast must already be showing when
        // performClick returns.
        assertEquals(app.getString(R.string.show_confirm_id), ShadowToast.getTextOfLatestToast());

        join(screen, "Z999", "acme-02", "");
        assertTrue(await(() -> app.getString(R.string.show_nomappingno).equals(ShadowToast.getTextOfLatestToast())));

        join(screen, "A002", "wrong", "");
        assertTrue(await(() -> app.getString(R.string.show_pw_err).equals(ShadowToast.getTextOfLatestToast())));

        // The number and password are correct here, so only the inviter "777" can cause this
        // refusal.
        join(screen, "A002", "acme-02", "777");
        assertTrue(await(() -> app.getString(R.string.show_inviter_err).equals(ShadowToast.getTextOfLatestToast())));

        join(screen, "A001", "acme-01", "");
        // A001 is refused with a dialog instead of a toast. Its desc must show the identification
        // of seed account 1.
        assertTrue(await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.desc) != null
                    && ((TextView) d.findViewById(R.id.desc)).getText().toString().contains("amy@example.com");
        }));
        // After all five attempts, account 3 is still no member and no activity was started from
        // the screen.
        assertFalse(member(3));
        assertNull(started(screen));
    }
}
