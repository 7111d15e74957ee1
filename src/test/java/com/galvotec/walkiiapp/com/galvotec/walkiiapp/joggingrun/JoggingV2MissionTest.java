package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import static com.galvotec.walkiiapp.MissionScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvotec.walkiiapp.MissionScreens;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.StepMissionMenuTest;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The jogging v2 mission: opened through the dispatcher, its person ranking and its team ranking tab. */
@RunWith(RobolectricTestRunner.class)
public class JoggingV2MissionTest {
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        // The seed's team step mission as a jogging v2 mission (type 85), joined by accounts 1 and 2.
        backend = MissionScreens.signIn(MissionScreens.seed(MissionScreens.mission(1002, "{\"type\":85}")),
                RunningMissionTest.ACCOUNT);
        StepMissionMenuTest.bothWalked();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void theDispatcherOpensTheJoggingV2MissionWithItsTeamTabAndPersonRanking() throws Exception {
        Intent opened = MissionScreens.open(1002);
        assertEquals(MissioninfoActivityjoggingv2.class.getName(), opened.getComponent().getClassName());
        MissioninfoActivityjoggingv2 screen = Robolectric.buildActivity(MissioninfoActivityjoggingv2.class, opened).setup().get();
        assertEquals("Team Step Challenge", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());

        // The events tab's menu: the person ranking, the most steps first.
        Fragment events = screen.getSupportFragmentManager().findFragmentByTag("tab1");
        events.getView().findViewById(R.id.btnupload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn4).performClick();
        Intent toRank = shadowOf(screen).getNextStartedActivity();
        assertNotNull(toRank);
        assertEquals(MissioninfoActivityjoggingv2RankingPage.class.getName(), toRank.getComponent().getClassName());
        Activity ranking = Robolectric.buildActivity(MissioninfoActivityjoggingv2RankingPage.class, toRank).setup().get();
        ListView rows = ranking.findViewById(R.id.listView);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Ben Lin#1", StepMissionMenuTest.ranked(rows, 0));
        assertEquals("Amy Chen#2", StepMissionMenuTest.ranked(rows, 1));

        // A mission with teams gets a teams tab after the events and status tabs, which ranks the teams by their
        // members' steps. (The tab is selected with only the tab host's own fragment switching, as in StepMissionMenuTest.)
        androidx.fragment.app.FragmentTabHost host = screen.findViewById(android.R.id.tabhost);
        host.setOnTabChangedListener(null);
        await(() -> {
            host.setCurrentTabByTag("tab3");
            return "tab3".equals(host.getCurrentTabTag());
        });
        shadowOf(Looper.getMainLooper()).idle();
        Fragment teams = screen.getSupportFragmentManager().findFragmentByTag("tab3");
        assertTrue(teams instanceof MissionInfoActivityjoggingv2GroupRankingPage);
        ListView teamRows = teams.getView().findViewById(R.id.listView);
        await(() -> teamRows.getAdapter() != null && teamRows.getAdapter().getCount() >= 2);
        assertEquals(2, teamRows.getAdapter().getCount());
        assertEquals("Pacers", ((TextView) teamRows.getAdapter().getView(0, null, teamRows).findViewById(R.id.name)).getText().toString());
        assertEquals("Striders", ((TextView) teamRows.getAdapter().getView(1, null, teamRows).findViewById(R.id.name)).getText().toString());
    }
}
