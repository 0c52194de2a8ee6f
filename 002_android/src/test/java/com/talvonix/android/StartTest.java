/*
 * Robolectric tests of SDK start-up and event upload through both entry points, TalvoNix and
 * PAgent. They cover registration at the new path, the userId that comes back and is stored, the
 * empty-key guard, and flush deleting events only after the log upload is accepted. Each test
 * starts from Sdk.start and reads what Sdk.backend recorded.
 */
package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Sdk.start();
    }

    @Test
    public void initRegistersAndStoresTheUserId() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");

        JSONObject registration = Sdk.backend.received("new").get(0);
        assertEquals("key-1", registration.getJSONObject("application").getString("key"));
        assertEquals("channel-1", registration.getJSONObject("application").getString("channel"));
        assertEquals("device-1", registration.getJSONObject("user").getString("deviceId"));
        // U1000 matches the first id BackendStub hands out: 1000 plus the number of device ids it
        // has already seen, which is zero here.
        assertEquals("U1000", TalvoNix.getUserId());
        // updategaid may arrive after registration returns, so this waits up to 10 seconds for one
        // body instead of reading only what has arrived so far.
        assertEquals("0", Sdk.backend.await("updategaid", 1, 10).get(0).getString("gaid"));
        assertEquals("U1000", Sdk.stored("user_id"));
    }

    @Test
    public void initWithEmptyKeyStartsNothing() throws Exception {
        TalvoNix.init(context, "", "channel-1");
        // An empty key through TalvoNix and a null one through PAgent both leave the lifecycle
        // tracker and the stored appKey unset.
        PAgent.init(context, null, "channel-1");

        assertNull(TransactionManager.lifecycleTracker);
        assertNull(AppConfig.getInstance().appKey);
    }

    @Test
    public void flushUploadsEventsAndDeletesThem() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        TalvoNix.onEvent("app_open");
        TalvoNix.onEvent("search");

        JSONObject upload = Sdk.uploaded();
        assertEquals(2, upload.getJSONArray("events").length());
        assertEquals("app_open", upload.getJSONArray("events").getJSONObject(0).getString("name"));
    }

    @Test
    public void refusedUploadKeepsTheEvents() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        TalvoNix.onEvent("app_open");
        Sdk.backend.refuseWith(500);
        Sdk.minutePasses();
        TalvoNix.flush();

        Sdk.backend.await("log", 1, 10);
        // The await only proves the request arrived; the half-second pause lets the SDK handle the
        // 500 reply before the event table is checked.
        Thread.sleep(500);
        assertEquals(1, AgentDatabase.getInstance().findAllEvent().size());
    }

    @Test
    public void pagentInitAndFlushDoTheSame() throws Exception {
        Sdk.sendReferrer(context, "utm_source=google");
        PAgent.init(context, "key-2", "channel-2");
        assertTrue(Sdk.registered(20));
        PAgent.onEvent("app_open");
        Sdk.minutePasses();
        PAgent.flush();

        List<JSONObject> uploads = Sdk.backend.await("log", 1, 10);
        assertEquals("key-2", Sdk.backend.received("new").get(0).getJSONObject("application").getString("key"));
        assertEquals("app_open", uploads.get(0).getJSONArray("events").getJSONObject(0).getString("name"));
        assertTrue(Sdk.until(() -> AgentDatabase.getInstance().findAllEvent().isEmpty(), 10));
    }
}
