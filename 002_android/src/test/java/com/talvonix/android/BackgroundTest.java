/*
 * Covers the work the SDK does outside the caller's thread: sending the push token to the back end
 * and uploading stored events from the job service or the log service. Each test registers through
 * Sdk.initRegistered and triggers one background path. It then waits on the stub's received
 * requests and on the SDK's database, because the SDK answers from its own threads.
 */
package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Sdk.start();
    }

    @Test
    public void newTokenIsSentByTheNextInit() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        // The service stores the token in the config row at once. It is sent only once init has a
        // userId, here the U1000 from the stub's registration reply.
        Robolectric.buildService(FIIDService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", Sdk.stored("fcmToken"));
        TalvoNix.init(context, "key-1", "channel-1");

        JSONObject sent = Sdk.backend.await("fcmtoken", 1, 10).get(0);
        assertEquals("token-1", sent.getString("token"));
        assertEquals("U1000", sent.getString("user"));
        assertEquals("key-1", sent.getString("appkey"));
        assertEquals("1.0", sent.getString("version"));
        // sendFcmtrue turns to "1" only after the token request is answered, so waiting on it
        // proves the sent flag was stored.
        assertTrue(Sdk.until(() -> "1".equals(Sdk.stored("sendFcmtrue")), 5));
    }

    @Test
    public void tokenBeforeRegistrationIsSentOnceTheUserIsKnown() throws Exception {
        // A token that arrives before init has no userId to go with, so the SDK must hold it and
        // send it after registration.
        TalvoNix.onTokenRefresh("token-0");
        Sdk.initRegistered(context, "utm_source=google");

        JSONObject sent = Sdk.backend.await("fcmtoken", 1, 10).get(0);
        assertEquals("token-0", sent.getString("token"));
        assertEquals("U1000", sent.getString("user"));
        assertTrue(Sdk.until(() -> "1".equals(Sdk.stored("sendFcmtrue")), 5));
    }

    @Test
    public void tokenRetryEndsOnceTheTokenIsSent() throws Exception {
        // Shortened so retries happen within the test. The finally block puts back 30, because the
        // field is static and would otherwise carry into later tests.
        FIIDService.retryDelaySeconds = 1;
        try {
            AppConfig.getInstance().fcmToken = "token-2";
            // Called before registration, so the first attempt has no user and falls into the
            // retry loop.
            FIIDService.sendRegistrationToServer("token-2");
            Sdk.initRegistered(context, "utm_source=google");

            assertEquals("token-2", Sdk.backend.await("fcmtoken", 1, 10).get(0).getString("token"));
            // The delay is expected to grow while retrying. If it never passes 4 within 8 seconds,
            // the loop stopped once the token went out.
            assertFalse(Sdk.until(() -> FIIDService.retryDelaySeconds > 4, 8));
        } finally {
            FIIDService.retryDelaySeconds = 30;
        }
    }

    @Test
    public void jobServiceUploadsTheStoredEvents() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        TalvoNix.onEvent("offline_event");
        AppJobService job = Robolectric.buildService(AppJobService.class).create().get();
        // A null JobParameters is accepted. True means the job keeps running on another thread, so
        // its finishing is checked later through the shadow.
        assertTrue(job.onStartJob(null));

        List<JSONObject> uploads = Sdk.backend.await("log", 1, 10);
        assertEquals("offline_event", uploads.get(0).getJSONArray("events").getJSONObject(0).getString("name"));
        // Uploaded events are deleted only after the back end replies, so this polls rather than
        // asserting at once.
        assertTrue(Sdk.until(() -> AgentDatabase.getInstance().findAllEvent().isEmpty(), 10));
        assertTrue(Sdk.until(() -> shadowOf(job).getIsJobFinished(), 10));
    }

    @Test
    public void logServiceUploadsTheStoredEvents() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        TalvoNix.onEvent("offline_event");
        LogService service = Robolectric.buildService(LogService.class).create().startCommand(0, 1).get();
        // The service stops itself right after starting the upload, before the upload has reached
        // the stub.
        assertTrue(shadowOf(service).isStoppedBySelf());

        List<JSONObject> uploads = Sdk.backend.await("log", 1, 10);
        assertEquals("offline_event", uploads.get(0).getJSONArray("events").getJSONObject(0).getString("name"));
        assertTrue(Sdk.until(() -> AgentDatabase.getInstance().findAllEvent().isEmpty(), 10));
    }

    @Test
    public void firstScreenAfterInitSchedulesTheJob() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        Robolectric.buildActivity(ExampleHost.MainActivity.class).setup();

        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(AppJobService.class.getName(), pending.get(0).getService().getClassName());
        // The job is scheduled with a minimum latency of 900000 ms, which is 15 minutes.
        assertEquals(900000, pending.get(0).getMinLatencyMillis());
    }
}
