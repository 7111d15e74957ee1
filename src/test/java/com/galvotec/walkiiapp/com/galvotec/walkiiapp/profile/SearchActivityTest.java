/*
 * Drives SearchActivity against the backend prepared by BackendScreens: signIn picks the account,
 * and the search helper submits a query on a new screen. The results arrive after the screen is
 * returned, so each test polls with await until the list adapter holds the expected number of
 * rows, then taps a row and checks which screen starts. settle is used where nothing should
 * appear, so there is no positive state to wait for. A group row's target depends on the signed-in
 * account: account 3 is sent to the join screen and account 1 to the group's home.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupLoginActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupMainActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Searching missions and groups by name, and where a found item leads. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends BackendScreens {

    private SearchActivity search(String words) throws Exception {
        // setupActivity runs the full lifecycle first, so the search view exists before the query
        // is set; passing true to setQuery submits it at once instead of only filling the field.
        SearchActivity screen = Robolectric.setupActivity(SearchActivity.class);
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery(words, true);
        return screen;
    }

    private static ListView list(SearchActivity screen) {
        return screen.findViewById(R.id.listView);
    }

    /** A found mission opens its detail; a found group opens its join screen for a non-member and its home for a member. */
    @Test
    public void foundMissionsAndGroupsOpenTheirScreens() throws Exception {
        signIn(3);
        SearchActivity missions = search("team");
        // The adapter is still null until results come back, so the null check must come before
        // getCount; this query matches exactly one row in the seeded data.
        assertTrue(await(() -> list(missions).getAdapter() != null && list(missions).getAdapter().getCount() == 1));
        shadowOf(list(missions)).performItemClick(0);
        // A mission row starts MissionActivity directly, so the intent is read without waiting,
        // and the mission travels as a string in the data extra.
        Intent mission = started(missions);
        assertEquals(MissionActivity.class.getName(), mission.getComponent().getClassName());
        assertTrue(mission.getStringExtra("data").contains("Team Step Challenge"));

        SearchActivity groups = search("acme");
        assertTrue(await(() -> list(groups).getAdapter() != null && list(groups).getAdapter().getCount() == 1));
        shadowOf(list(groups)).performItemClick(0);
        // Unlike the mission row, the group row's next screen is awaited rather than read at once.
        assertTrue(await(() -> startedScreen(groups, GroupLoginActivity.class)));

        // The same query signed in as account 1 must lead to GroupMainActivity instead of the join
        // screen.
        signIn(1);
        SearchActivity member = search("acme");
        assertTrue(await(() -> list(member).getAdapter() != null && list(member).getAdapter().getCount() == 1));
        shadowOf(list(member)).performItemClick(0);
        assertTrue(await(() -> startedScreen(member, GroupMainActivity.class)));
    }

    /** A second search that finds nothing leaves none of the first search's rows to tap. */
    @Test
    public void aSearchWithoutResultsClearsTheEarlierRows() throws Exception {
        signIn(3);
        SearchActivity screen = search("team");
        assertTrue(await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 1));
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("nothing like it", true);
        // Nothing is awaited here because the expected outcome is an absence; settle only lets
        // pending work run before the check.
        settle();
        // Either no adapter or an emptied one passes, since both leave no earlier row to tap.
        assertTrue(list(screen).getAdapter() == null || list(screen).getAdapter().getCount() == 0);
    }

    /** An empty field searches nothing; an over-long query is refused before any request. */
    @Test
    public void emptyAndOverlongQueriesSearchNothing() throws Exception {
        signIn(3);
        SearchActivity empty = search("");
        settle();
        // An empty submission never installs an adapter at all, not even an empty one.
        assertNull(list(empty).getAdapter());

        SearchActivity tooLong = search("Acme Acme Acme Acme Acme Acme Acme");
        // The failure toast is checked before settle, so the length check must show it during the
        // submit itself, before any request.
        assertEquals("fail", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(list(tooLong).getAdapter());
    }
}
