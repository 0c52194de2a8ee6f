/*
 * Tests how events are recorded and uploaded: plain, counting, computing and revenue events; the
 * three kinds of unique events; and event end times. It also tests the directives in a reply's
 * "set" array that block events, move the base URL or switch the SDK off. Every test starts
 * registered and records events through TalvoNix or PAgent. It then checks the SDK's tables and
 * the /log body from Sdk.uploaded, whose events carry a name, an e_typ code, a count and a params
 * array.
 */
package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Sdk.start();
        Sdk.initRegistered(context, "utm_source=google");
    }

    /**
     * Copies the singleton map into a HashMap so the SDK receives a mutable map.
     */
    private static Map<String, String> values(String key, String value) {
        return new HashMap<>(Collections.singletonMap(key, value));
    }

    /**
     * Fails the test with the whole array in the message when no event of that name was uploaded.
     */
    private static JSONObject find(JSONArray events, String name) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("name").equals(name)) {
                return events.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not in " + events);
    }

    private static JSONArray upload() throws Exception {
        return Sdk.uploaded().getJSONArray("events");
    }

    @Test
    public void eventsWithValuesAreStoredWithCountsAndUploaded() throws Exception {
        TalvoNix.onEvent("purchase", values("item", "book"));
        TalvoNix.onEvent("purchase", values("item", "pen"));
        TalvoNix.onCountingEvent("level", values("n", "3"));
        TalvoNix.onComputingEvent("score", values("points", "40"));
        TalvoNix.onRevenueEvent("order", values("total", "99"));
        TalvoNix.onRevenue(250);
        PAgent.onEvent("share", values("to", "mail"));

        // Seven calls give seven stored rows, so the second purchase is kept as its own row and
        // not merged into the first.
        assertEquals(7, AgentDatabase.getInstance().findAllEvent().size());
        JSONArray events = upload();
        assertEquals(7, events.length());
        // Index 1 is the second purchase. Its count is 2 because it is the second event with that
        // name, and its only param holds pen.
        JSONObject second = events.getJSONObject(1);
        assertEquals(2, second.getInt("count"));
        assertEquals("ce", second.getString("e_typ"));
        assertEquals("pen", second.getJSONArray("params").getJSONObject(0).getString("value"));
        assertEquals("ce", find(events, "level").getString("e_typ"));
        assertEquals("cmpe", find(events, "score").getString("e_typ"));
        // onRevenue stores its amount as the string value of the first param of an event named
        // _revenue.
        assertEquals("250", find(events, "_revenue").getJSONArray("params").getJSONObject(0).getString("value"));
        assertEquals("mail", find(events, "share").getJSONArray("params").getJSONObject(0).getString("value"));
    }

    @Test
    public void uniqueEventsAreStoredOnceAndResetAfterUpload() throws Exception {
        // Each unique kind is recorded twice, yet each table keeps only one row.
        for (int i = 0; i < 2; i++) {
            TalvoNix.onDailyUnique("daily", values("k", "v"));
            TalvoNix.onPermanentUnique("tutorial", values("k", "v"));
            TalvoNix.onCustomUnique("weekly", values("k", "v"), 24);
        }

        assertEquals(1, AgentDatabase.getInstance().findAllUniqueEvent().size());
        assertEquals(1, AgentDatabase.getInstance().findAllUniqueEventPer().size());
        assertEquals(1, AgentDatabase.getInstance().findAllUniqueEventCus().size());
        JSONArray events = upload();
        assertEquals("ue", find(events, "daily").getString("e_typ"));
        assertEquals("pue", find(events, "tutorial").getString("e_typ"));
        assertEquals("cue", find(events, "weekly").getString("e_typ"));
        // The unique tables are emptied after the upload, which runs on the SDK's thread, so this
        // polls.
        assertTrue(Sdk.until(() -> AgentDatabase.getInstance().findAllUniqueEvent().isEmpty()
                && AgentDatabase.getInstance().findAllUniqueEventPer().isEmpty()
                && AgentDatabase.getInstance().findAllUniqueEventCus().isEmpty(), 10));
        // After the tables are emptied, a daily unique event that was already sent is still not
        // stored again.
        TalvoNix.onDailyUnique("daily", values("k", "v"));
        assertTrue(AgentDatabase.getInstance().findAllUniqueEvent().isEmpty());
    }

    @Test
    public void eventEndSetsTheEndTime() throws Exception {
        TalvoNix.onEvent("video");
        long before = System.currentTimeMillis();
        TalvoNix.onEventEnd("video");

        LogEvent stored = AgentDatabase.getInstance().findAllEvent().get(0);
        assertTrue(stored.endTime >= before);
        assertTrue(stored.duration >= 1);
    }

    @Test
    public void replyDirectivesBlockEventsAndMoveTheBaseUrl() throws Exception {
        // The blockEvent list prefixes each name with the app key and has a space after the comma.
        // Blocked events are kept in the database but left out of uploads.
        JSONObject reply = new JSONObject().put("set", new JSONArray()
                .put("log_upload_url=" + Sdk.backend.url()).put("blockEvent=key-1-spam, key-1-noise"));
        SdkUtils.processSetChangeUrl(reply);
        TalvoNix.onEvent("spam");
        TalvoNix.onEvent("app_open");

        // Moves the last flush back so TalvoNix.flush is not throttled.
        Sdk.minutePasses();
        TalvoNix.flush();
        JSONArray events = Sdk.backend.await("log", 1, 10).get(0).getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("app_open", events.getJSONObject(0).getString("name"));
        assertEquals(Sdk.backend.url(), Sdk.stored("Base_url_update"));
        // Only app_open is deleted after the upload; the blocked spam event stays in the table.
        assertTrue(Sdk.until(() -> AgentDatabase.getInstance().findAllEvent().size() == 1, 10));
        assertEquals("spam", AgentDatabase.getInstance().findAllEvent().get(0).eventName);
    }

    @Test
    public void nothingIsStoredWhileTheSdkIsSwitchedOff() throws Exception {
        // This directive is expected to set sdkShutdown to "1". After that, no plain, parameter or
        // unique event is stored at all.
        SdkUtils.processSetChangeUrl(new JSONObject("{\"set\": [\"sdkstatus=128\", \"blockEvent=key-1-spam\"]}"));
        TalvoNix.onEvent("app_open");
        TalvoNix.onEvent("purchase", values("item", "book"));
        TalvoNix.onDailyUnique("daily", values("k", "v"));

        assertEquals("1", AppConfig.getInstance().sdkShutdown);
        assertTrue(AgentDatabase.getInstance().findAllEvent().isEmpty());
        assertTrue(AgentDatabase.getInstance().findAllUniqueEvent().isEmpty());
    }
}
