package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's transport against the backend stand-in: each job's request reaches the stand-in's state. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtileTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private Backend backend;
    private Context context;

    @Before
    public void startBackend() throws Exception {
        backend = BackendScreens.start(BackendScreens.SEED, console);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Start-up: the config request carries the saved token (body and header) and gets the published version. */
    @Test
    public void configFetchSendsTheTokenAndGetsThePublishedVersion() throws Exception {
        tokenHandler.saveToke("seed-token-amy", context);
        HashMap<String, Object> params = new HashMap<>();
        params.put("categoryList", Arrays.asList(1, 2));
        String reply = HttpUtile.getHtmlByPost("/codeMapping/getCodeMappingListByCategoryList.do", params, context);

        assertEquals("seed-token-amy", params.get("token"));
        JSONArray list = new JSONObject(reply).getJSONArray("dataList");
        String version = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject id = list.getJSONObject(i).getJSONObject("id");
            assertTrue(id.getInt("category") == 1 || id.getInt("category") == 2);
            if (id.getInt("category") == 2 && id.getString("code").equals("004")) version = list.getJSONObject(i).getString("description1");
        }
        assertEquals("1.0", version);
    }

    /** Trial account: the account the set-up screen posts is stored with its name, and the token it gets back is the one saved. */
    @Test
    public void trialAccountIsStoredAndItsTokenSaved() throws Exception {
        String reply = HttpUtile.getHtmlByPost("/account/insertAccount.do",
                "{\"account\":{\"name\":\"Dana\",\"gender\":false,\"height\":160,\"weight\":50,\"deviceType\":4,\"slogan\":\"\"}}");
        JSONObject js = new JSONObject(reply);
        tokenHandler.saveToke(js.getString("token"), context);

        JsonObject stored = null;
        for (JsonObject a : backend.entities("account")) if (a.get("name").getAsString().equals("Dana")) stored = a;
        assertNotNull(stored);
        assertEquals(js.getInt("serialNo"), stored.get("serialNo").getAsInt());
        assertEquals(4, stored.get("serialNo").getAsInt());
        String saved = tokenHandler.getToke(context);
        boolean issuedToIt = false;
        for (JsonObject t : backend.entities("token")) {
            issuedToIt |= t.get("token").getAsString().equals(saved) && t.get("accountSerialNo").getAsInt() == 4;
        }
        assertTrue(issuedToIt);
    }

    /** E-mail login: the code the stand-in prints lets the address in (a new one becomes an account); a wrong code does not. */
    @Test
    public void emailLoginTakesOnlyThePrintedCode() throws Exception {
        JSONObject sent = new JSONObject(HttpUtile.getHtmlByPost("/account/loginByEmail.do",
                "{\"account\":{\"identification\":\"eve@example.com\",\"deviceType\":4},\"email\":\"eve@example.com\"}"));
        assertTrue(sent.getBoolean("isSuccess"));
        Matcher m = Pattern.compile("eve@example.com: (\\d{6})").matcher(console.toString("UTF-8"));
        assertTrue(m.find());
        String code = m.group(1);
        String wrong = code.equals("000000") ? "000001" : "000000";

        JSONObject refused = new JSONObject(HttpUtile.getHtmlByPost("/account/getAccountByIdentificationAndPassword.do",
                "{\"identification\":\"eve@example.com\",\"password\":\"" + wrong + "\"}"));
        assertFalse(refused.getBoolean("isSuccess"));
        JSONObject in = new JSONObject(HttpUtile.getHtmlByPost("/account/getAccountByIdentificationAndPassword.do",
                "{\"identification\":\"eve@example.com\",\"password\":\"" + code + "\"}"));
        assertTrue(in.getBoolean("isSuccess"));
        assertFalse(in.getString("token").isEmpty());
        assertEquals("eve@example.com", in.getJSONObject("account").getString("identification"));
        assertEquals(4, in.getJSONObject("account").getInt("serialNo"));
    }

    /** Steps of a day counted in a joined mission raise its totals; a mission not joined refuses them. */
    @Test
    public void missionProgressCountsOnlyInJoinedMissions() throws Exception {
        String detail = "{\"missionInfoDetail\":{\"id\":{\"missionNo\":%d,\"accountSerialNo\":1,\"sequenceNo\":0},"
                + "\"distance\":700.0,\"duration\":1000,\"calories\":24.5,\"finishTime\":\"2026-01-11 09:00:00\",\"source\":0,\"timezone\":8},"
                + "\"token\":\"seed-token-amy\"}";
        assertTrue(new JSONObject(HttpUtile.getHtmlByPost("/missionInfo/updateMissionInfoForWalkii.do", String.format(detail, 1001)))
                .getBoolean("isSuccess"));
        assertFalse(new JSONObject(HttpUtile.getHtmlByPost("/missionInfo/updateMissionInfoForWalkii.do", String.format(detail, 1003)))
                .getBoolean("isSuccess"));

        JSONObject info = new JSONObject(HttpUtile.getHtmlByPost("/missionInfo/getMissionInfoById.do",
                "{\"missionInfo\":{\"id\":{\"missionNo\":1001,\"accountSerialNo\":1}}}")).getJSONObject("missionInfo");
        assertEquals(6200, info.getInt("duration"));
        assertEquals(4340, info.getInt("distance"));
        assertEquals("2026-01-11 09:00:00", info.getString("finishTime"));
        assertEquals("null", new JSONObject(HttpUtile.getHtmlByPost("/missionInfo/getMissionInfoById.do",
                "{\"missionInfo\":{\"id\":{\"missionNo\":1003,\"accountSerialNo\":1}}}")).getString("missionInfo"));
    }

    /** Photo upload: the image host keeps the picture and serves it at the link it answers with. */
    @Test
    public void uploadedImageIsServedAtItsLink() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        JSONObject data = new JSONObject(HttpUtile.uploadimagetoImgur("ignored", "client-id", Base64.getMimeEncoder().encodeToString(png)))
                .getJSONObject("data");
        assertFalse(data.getString("deletehash").isEmpty());

        HttpsURLConnection conn = (HttpsURLConnection) new URL(data.getString("link")).openConnection();
        assertEquals(200, conn.getResponseCode());
        assertTrue(Arrays.equals(png, conn.getInputStream().readAllBytes()));
    }
}
