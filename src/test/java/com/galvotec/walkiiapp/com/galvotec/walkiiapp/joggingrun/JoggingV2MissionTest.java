package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The jogging v2 mission (job 44): opened through the dispatcher, its person ranking and its team ranking tab. */
@RunWith(RobolectricTestRunner.class)
public class JoggingV2MissionTest {
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        backend = Backend.start(Paths.get("stubs/backend/seed.json"), 0, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        backend.use();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString("account", RunningMissionTest.ACCOUNT).commit();
        tokenHandler.saveToke("seed-token-amy", app);
        // The seed's team step mission as a jogging v2 mission (type 85), joined by accounts 1 and 2.
        HttpUtile.getHtmlByPost("/mission/updateMission.do", "{\"mission\":{\"missionNo\":1002,\"type\":85,\"note\":\"about:blank\",\"loc\":\"0,0\"}}");
        String detail = "{\"missionInfoDetail\":{\"id\":{\"missionNo\":1002,\"accountSerialNo\":%d,\"sequenceNo\":0},"
                + "\"distance\":%d,\"duration\":%d,\"calories\":0,\"finishTime\":\"2026-01-11 09:00:00\",\"source\":0,\"timezone\":8}}";
        HttpUtile.getHtmlByPost("/missionInfo/updateMissionInfoForWalkii.do", String.format(detail, 1, 2100, 3000));
        HttpUtile.getHtmlByPost("/missionInfo/updateMissionInfoForWalkii.do", String.format(detail, 2, 6300, 9000));
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theDispatcherOpensTheJoggingV2MissionWithItsTeamTabAndPersonRanking() throws Exception {
        JSONArray mine = new JSONObject(HttpUtile.getHtmlByPost("/mission/getAllInvolveMissionWithInfoByAccountSerialNo.do",
                "{\"accountSerialNo\":1,\"token\":\"seed-token-amy\"}")).getJSONArray("dataList");
        MyMissionInfo info = null;
        for (int i = 0; i < mine.length(); i++) {
            MyMissionInfo m = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                    .fromJson(mine.getJSONObject(i).toString(), MyMissionInfo.class);
            if (m.getMissionNo() == 1002) info = m;
        }
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        info.toMyMissionActivity(info, 0, list);
        Intent opened = shadowOf(list).getNextStartedActivity();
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
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
        assertEquals(2, rows.getAdapter().getCount());
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            names[i] = ((TextView) row.findViewById(R.id.dist)).getText().toString()
                    + "#" + ((TextView) row.findViewById(R.id.rank)).getText().toString();
        }
        assertEquals("Ben Lin#1", names[0]);
        assertEquals("Amy Chen#2", names[1]);

        // A mission with teams gets a teams tab after the events and status tabs, which ranks the teams by their
        // members' steps. (The tab is selected with only the tab host's own fragment switching, as in StepMissionMenuTest.)
        androidx.fragment.app.FragmentTabHost host = screen.findViewById(android.R.id.tabhost);
        host.setOnTabChangedListener(null);
        idleUntil(() -> {
            host.setCurrentTabByTag("tab3");
            return "tab3".equals(host.getCurrentTabTag());
        });
        shadowOf(Looper.getMainLooper()).idle();
        Fragment teams = screen.getSupportFragmentManager().findFragmentByTag("tab3");
        assertTrue(teams instanceof MissionInfoActivityjoggingv2GroupRankingPage);
        ListView teamRows = teams.getView().findViewById(R.id.listView);
        idleUntil(() -> teamRows.getAdapter() != null && teamRows.getAdapter().getCount() >= 2);
        assertEquals(2, teamRows.getAdapter().getCount());
        assertEquals("Pacers", ((TextView) teamRows.getAdapter().getView(0, null, teamRows).findViewById(R.id.name)).getText().toString());
        assertEquals("Striders", ((TextView) teamRows.getAdapter().getView(1, null, teamRows).findViewById(R.id.name)).getText().toString());
    }
}
