package com.galvotec.walkiiapp.com.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Teams of a mission as the app's model reads them from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoModelTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendScreens.start(BackendScreens.SEED, OutputStream.nullOutputStream());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** A team created for a mission (the join screen's request) is in the mission's team list; a second one under that number is refused. */
    @Test
    public void createdTeamIsListedOnce() throws Exception {
        String team = "{\"groupInfo\":{\"id\":{\"missionNo\":1002,\"groupNo\":3},\"groupName\":\"Night Owls\"}}";
        assertTrue(new JSONObject(HttpUtile.getHtmlByPost("/groupInfo/insertGroupInfo.do", team)).getBoolean("isSuccess"));
        assertEquals(false, new JSONObject(HttpUtile.getHtmlByPost("/groupInfo/insertGroupInfo.do", team)).getBoolean("isSuccess"));

        CompletableFuture<List<GroupInfo>> teams = new CompletableFuture<>();
        new GroupInfoModel().getGroupInfo(1002, "seed-token-amy", new GroupInfoModel.Callback<ArrayList<GroupInfo>>() {
            @Override public void onSuccess(ArrayList<GroupInfo> result) { teams.complete(result); }
            @Override public void onFailure(Exception e) { teams.completeExceptionally(new AssertionError("no teams")); }
        });
        List<String> names = new ArrayList<>();
        for (GroupInfo g : teams.get(20, TimeUnit.SECONDS)) names.add(g.getGroupName());
        assertEquals(List.of("Striders", "Pacers", "Night Owls"), names);
    }
}
