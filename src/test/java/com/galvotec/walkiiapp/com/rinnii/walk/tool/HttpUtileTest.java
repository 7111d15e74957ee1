/*
 * Checks that HttpUtile.getHtmlByPost adds the token saved through tokenHandler to the caller's
 * own parameter map and brings back a reply whose dataList is not empty. It posts to a backend
 * that is started from the seed data before each test and stopped after it.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galvotec.walkiiapp.BackendScreens;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's transport against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtileTest {
    private Backend backend;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // Backend output goes to a null stream, so runs print nothing.
        backend = BackendScreens.start(BackendScreens.SEED, OutputStream.nullOutputStream());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Start-up: the config request carries the saved token and is answered. */
    @Test
    public void configFetchSendsTheSavedToken() throws Exception {
        tokenHandler.saveToke("seed-token-amy", context);
        HashMap<String, Object> params = new HashMap<>();
        params.put("categoryList", Arrays.asList(1, 2));
        String reply = HttpUtile.getHtmlByPost("/codeMapping/getCodeMappingListByCategoryList.do", params, context);

        // The token is read back from params, so getHtmlByPost writes it into the same map it was
        // given.
        assertEquals("seed-token-amy", params.get("token"));
        assertEquals(true, new JSONObject(reply).getJSONArray("dataList").length() > 0);
    }
}
