/*
 * Plays one host app from first launch to upload against BackendStub and prints the outcome
 * instead of asserting it. The BackendStub constructor runs before any SDK call because it
 * installs the default HTTPS socket factory that trusts its certificate, and useBackend runs
 * before TalvoNix.init. After flush, run idles the main looper until a log body arrives or 90
 * seconds pass, then waits up to 10 seconds for stored events to be deleted.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendStub;

/**
 * An example host app, run under Robolectric by the README's start command: it starts the back-end
 * stand-in, points the SDK at it, calls TalvoNix.init from its activity, opens a second screen,
 * comes back after the session time-out, logs two events, calls flush() and prints what the back end received and the userId that the SDK stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The host's launch screen. */
    public static class MainActivity extends Activity {
    }

    /** A second screen of the host. */
    public static class SecondActivity extends Activity {
    }

    /**
     * Stores the base-URL setting (column Base_url_update) in the SDK's config, as a server's
     * log_upload_url directive would, and marks this app version as seen so init keeps it.
     */
    static void useBackend(Context context, String url) {
        AppConfig config = AppConfig.getInstance();
        config.appContext = context;
        config.getAppVersionCode(context);
        config.baseUrlUpdate = url;
        AgentDatabase.getInstance().saveConfig(config);
    }

    @Test
    public void run() throws Exception {
        // Turns off Android's CloseGuard reports about resources collected without being closed,
        // for the rest of this JVM.
        dalvik.system.CloseGuard.setEnabled(false);
        BackendStub backend = new BackendStub();
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        useBackend(app, backend.url());
        System.out.println("back end stand-in at " + backend.url());

        // Only create() runs before init, which receives the activity; start and resume follow
        // once the timeout is set.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        TalvoNix.init(main.get(), "example-key", "example-channel");
        TalvoNix.setSessionTimeout(1);
        main.start().resume();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).create().start();
        main.pause();
        second.resume();
        main.stop();
        TalvoNix.setCurrentScreen(second.get(), "Cart");
        TalvoNix.removeCurrentScreen(second.get(), "Cart");
        second.pause().stop();
        // The sleep is longer than one second and is expected to outlast the timeout of 1 set
        // above, so that second's return starts a new session, as SessionsTest asserts for the
        // same gap.
        Thread.sleep(1100);
        second.start().resume();
        TalvoNix.onEvent("app_open");
        Map<String, String> values = new HashMap<>();
        values.put("item", "book");
        values.put("price", "12");
        TalvoNix.onEvent("purchase", values);
        TalvoNix.flush();

        System.out.println("waiting for the install referrer's time-out and the upload retry...");
        long end = System.currentTimeMillis() + 90_000;
        while (backend.received("log").isEmpty() && System.currentTimeMillis() < end) {
            // Robolectric holds main-thread work until the looper is idled, so each pass runs what
            // the SDK has posted before the next check.
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        print("/new", backend.received("new"));
        print("/updategaid", backend.received("updategaid"));
        print("/log", backend.received("log"));
        System.out.println("userId stored by the SDK: " + TalvoNix.getUserId());
        end = System.currentTimeMillis() + 10_000;
        // This second wait polls the database only and does not idle the main looper.
        while (!AgentDatabase.getInstance().findAllEvent().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.out.println("events left in the database: " + AgentDatabase.getInstance().findAllEvent().size());
        backend.stop();
    }

    private static void print(String path, List<JSONObject> bodies) throws Exception {
        for (JSONObject body : bodies) {
            System.out.println(path + " received: " + body.toString(2));
        }
        if (bodies.isEmpty()) {
            System.out.println(path + " received nothing");
        }
    }
}
