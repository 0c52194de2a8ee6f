/*
 * Robolectric tests that walk host activities through their lifecycle and check what session
 * tracking leaves in AgentDatabase or uploads: sessions, timed windows and page flows, whose page
 * names are joined with '$'. Each test gets its context from Sdk.start. The first two also call
 * Sdk.initRegistered, while the third skips it to show that screens reported before init leave
 * nothing.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Sdk.start();
    }

    private static List<String> flows() {
        List<String> flows = new ArrayList<>();
        // Side effect: this sets the shared AppConfig's sessionStartTime to Long.MAX_VALUE before
        // reading, and leaves it that way.
        AppConfig.getInstance().sessionStartTime = Long.MAX_VALUE;
        for (ActivityFlow flow : AgentDatabase.getInstance().findAllFlow()) {
            flows.add(flow.pageFlow);
        }
        return flows;
    }

    @Test
    public void sessionRecordsWindowsAndFlow() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        // setup() takes MainActivity to resumed, and SecondActivity stops at started. The next
        // three calls hand over the foreground in Android's order: pause the old screen, resume
        // the new one, stop the old one.
        ActivityController<ExampleHost.MainActivity> main = Robolectric.buildActivity(ExampleHost.MainActivity.class).setup();
        ActivityController<ExampleHost.SecondActivity> second = Robolectric.buildActivity(ExampleHost.SecondActivity.class).create().start();
        main.pause();
        second.resume();
        main.stop();
        TalvoNix.setCurrentScreen(main.get(), "Cart");
        TalvoNix.removeCurrentScreen(main.get(), "Cart");

        assertEquals(1, AgentDatabase.getInstance().findAllSession().size());
        List<TimingInfo> windows = AgentDatabase.getInstance().findAllWindow();
        assertEquals(1, windows.size());
        assertEquals("MainActivity", windows.get(0).name);
        List<String> flows = flows();
        assertTrue(flows.contains("MainActivity$SecondActivity$Cart"));
        assertEquals("MainActivity$SecondActivity", flows.get(flows.size() - 1));
    }

    @Test
    public void timeoutOpensANewSessionAndUploadsTheLastOne() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        TalvoNix.setSessionTimeout(1);
        ActivityController<ExampleHost.MainActivity> main = Robolectric.buildActivity(ExampleHost.MainActivity.class).setup();
        main.pause().stop();
        // The 1100 ms gap is longer than one second, and the assertions below expect it to exceed
        // the timeout of 1 set above, so the restart opens a second session and the first one is
        // uploaded.
        Thread.sleep(1100);
        main.start().resume();

        JSONObject upload = Sdk.uploaded();
        assertEquals(2, upload.getJSONArray("sessions").length());
        assertEquals("MainActivity", upload.getJSONArray("windows").getJSONObject(0).getString("name"));
        assertEquals("MainActivity", upload.getJSONArray("flows").getString(0));
    }

    @Test
    public void screensBeforeInitAreNotStored() {
        ActivityController<ExampleHost.MainActivity> main = Robolectric.buildActivity(ExampleHost.MainActivity.class).setup();
        TalvoNix.setCurrentScreen(main.get(), "Cart");
        TalvoNix.removeCurrentScreen(main.get(), "Cart");

        assertNull(TransactionManager.lifecycleTracker);
        assertTrue(flows().isEmpty());
    }
}
