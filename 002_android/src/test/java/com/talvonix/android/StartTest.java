package com.talvonix.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
    public void eventAfterInitIsStored() {
        TalvoNix.init(context, "key-1", "channel-1");
        TalvoNix.onEvent("app_open");

        List<LogEvent> events = AgentDatabase.getInstance().findAllEvent();
        assertEquals(1, events.size());
        assertEquals("app_open", events.get(0).eventName);
        assertEquals("se", events.get(0).eventType);
    }
}
