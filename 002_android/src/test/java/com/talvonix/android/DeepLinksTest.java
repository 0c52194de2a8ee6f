package com.talvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {
    private static final String SECOND = ExampleHost.SecondActivity.class.getName();
    private Context context;
    private Application host;

    @Before
    public void setUp() throws Exception {
        context = Sdk.start();
        host = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(host.getPackageManager());
        // MainActivity gets a MAIN/LAUNCHER filter so that a link without a target resolves to it.
        ComponentName main = new ComponentName(host, ExampleHost.MainActivity.class);
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        ActivityInfo second = packages.addActivityIfNotPresent(new ComponentName(host, ExampleHost.SecondActivity.class));
        // Only SecondActivity is marked exported; linkToAPrivateActivityOpensNothing checks that
        // an activity left unexported is not opened.
        second.exported = true;
        packages.addOrUpdateActivity(second);
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("talvonix://open?" + query));
    }

    /**
     * Returns the first stored event with that name, or null if there is none, reading the SDK's
     * database directly rather than an upload.
     */
    private static LogEvent stored(String name) {
        for (LogEvent event : AgentDatabase.getInstance().findAllEvent()) {
            if (event.eventName.equals(name)) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void deepLinkingOpensTheTargetAndCountsTheReengagement() throws Exception {
        Sdk.initRegistered(context, URLEncoder.encode("c=cmp-1&p=partner-1&pkgName=" + host.getPackageName()
                + "&className=" + SECOND + "&dataUrl=app://old", "UTF-8"));
        // Moves the last flush back a minute so the reengagement event the link records can be
        // uploaded at once instead of waiting out the throttle.
        Sdk.minutePasses();
        Robolectric.buildActivity(DeepLinking.class, link("pkgName=" + host.getPackageName() + "&className=" + SECOND
                + "&dataUrl=app://offer/7&dlp=1&c=cmp-9&p=partner-4")).setup();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SECOND, started.getComponent().getClassName());
        // The link's dataUrl, not the one from the referrer, is handed to the target as the
        // TalvoNixDataUrl extra.
        assertEquals("app://offer/7", started.getStringExtra("TalvoNixDataUrl"));
        JSONArray events = Sdk.backend.await("log", 1, 10).get(0).getJSONArray("events");
        assertTrue(Sdk.until(() -> AgentDatabase.getInstance().findAllEvent().isEmpty(), 10));
        // The reengagement event is taken as the last event of the uploaded batch, after any
        // events stored during registration.
        JSONObject reengagement = events.getJSONObject(events.length() - 1);
        assertEquals("_reengagement", reengagement.getString("name"));
        assertTrue(reengagement.getJSONArray("params").toString().contains("cmp-9"));
        // After the link is handled, the stored pkgName is empty, while getDeeplinkUri still
        // returns the link's dataUrl.
        assertEquals("", new PrefsReader(context).getPkgname());
        assertEquals("app://offer/7", TalvoNix.getDeeplinkUri(context));
    }

    @Test
    public void linkToAPrivateActivityOpensNothing() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        // Added without setting exported, so the SDK must refuse to start it and must record no
        // reengagement.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(new ComponentName(host.getPackageName(), "com.talvonix.android.PrivateActivity"));
        Robolectric.buildActivity(DeepLinking.class, link("pkgName=" + host.getPackageName() + "&className=com.talvonix.android.PrivateActivity&c=cmp-9&p=partner-4")).setup();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(stored("_reengagement"));
    }

    @Test
    public void linkWithoutPackageOrDataOpensTheLaunchScreen() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        Robolectric.buildActivity(DeepLinking.class, link("dataUrl=app://offer/7")).setup();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ExampleHost.MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("app://offer/7", started.getStringExtra("TalvoNixDataUrl"));

        // An intent with no data at all also falls back to the launcher activity.
        Robolectric.buildActivity(DeepLinking.class, new Intent(Intent.ACTION_VIEW)).setup();
        assertEquals(ExampleHost.MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertNull(stored("_reengagement"));
    }

    @Test
    public void onDeepLinkCountsOnlyLinksWithCampaignAndPartner() throws Exception {
        Sdk.initRegistered(context, "utm_source=google");
        Activity opened = Robolectric.buildActivity(ExampleHost.MainActivity.class, link("c=cmp-9&p=partner-4")).setup().get();
        TalvoNix.onDeepLink(opened);
        // Both c and p are present, so one reengagement event is stored, with the partner among
        // its params.
        assertTrue(stored("_reengagement").params.toString().contains("partner-4"));

        // This link has no p, so PAgent.onDeepLink stores nothing and the event count stays at 1.
        PAgent.onDeepLink(Robolectric.buildActivity(ExampleHost.MainActivity.class, link("c=cmp-9")).setup().get());
        assertEquals(1, AgentDatabase.getInstance().findAllEvent().size());
    }

    @Test
    public void deferredDeepLinkOpensTheLinkFromTheReferrerOnce() throws Exception {
        Sdk.initRegistered(context, URLEncoder.encode("c=cmp-1&p=partner-1&pkgName=" + host.getPackageName()
                + "&className=" + SECOND + "&dataUrl=app://offer/3", "UTF-8"));
        TalvoNix.deferredDeepLink(context);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SECOND, started.getComponent().getClassName());
        assertEquals("app://offer/3", started.getStringExtra("TalvoNixDataUrl"));
        assertTrue(stored("_deferred").params.toString().contains("cmp-1"));
        // Calling again through either entry point must not reopen the link, because the deferred
        // link is used only once.
        TalvoNix.deferredDeepLink(context);
        PAgent.deferredDeepLink(context);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
