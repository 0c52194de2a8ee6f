/*
 * Gives each test a fresh SDK. start clears the SDK's singletons and static fields by reflection,
 * stops the previous back-end stub and points the host at a new one. The other helpers deliver a
 * referrer, drive registration, get past the flush throttle and read the SDK's stored config row.
 * The SDK works on its own threads and on the main looper, so until polls a condition while idling
 * the main looper, and every waiting helper goes through it.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/** Test host: a fresh SDK process state, the back-end stand-in, and waiting on the SDK's threads. */
final class Sdk {
    /**
     * Replaced by every start, so a test sees only requests made since its own setUp.
     */
    static BackendStub backend;

    /** Starts a host whose SDK points at a new back-end stand-in; no SDK singleton is carried over. */
    static Context start() throws Exception {
        // The old TransactionManager's handler looper is quit before the singleton is dropped;
        // otherwise its thread would keep running with the previous test's state.
        Object manager = read(TransactionManager.class, null, "instance");
        if (manager != null) {
            ((Handler) read(TransactionManager.class, manager, "handler")).getLooper().quit();
        }
        // Nulling these static instance fields makes the next getInstance build new objects.
        for (Class<?> type : new Class<?>[]{AppConfig.class, AgentDatabase.class, TransactionManager.class, InstallReferrerHelper.class}) {
            write(type, "instance", null);
        }
        write(TalvoNix.class, "transactionManager", null);
        write(PAgent.class, "transactionManager", null);
        // Reset along with the other statics, so no app key from an earlier test is kept.
        TalvoNix._AppKey = "";
        PAgent._AppKey = "";
        write(FIIDService.class, "tokenSent", false);
        TransactionManager.lifecycleTracker = null;
        SdkUtils.isRegistering = false;
        dalvik.system.CloseGuard.setEnabled(false);
        if (backend != null) {
            backend.stop();
        }
        backend = new BackendStub();
        Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives every test the same device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ExampleHost.useBackend(context, backend.url());
        return context;
    }

    /** The Play Store's INSTALL_REFERRER broadcast, delivered to the receivers the manifest declares. */
    static void sendReferrer(Context context, String referrer) {
        // Restricted to the host package, so only this app's receivers get it.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, and idling it runs the receivers before
        // this returns.
        ShadowLooper.idleMainLooper();
    }

    /** A referrer from the Play Store, then init: registration goes at once and its userId is stored. */
    static void initRegistered(Context context, String referrer) throws InterruptedException {
        sendReferrer(context, referrer);
        TalvoNix.init(context, "key-1", "channel-1");
        if (!registered(20)) {
            throw new AssertionError("no userId after init");
        }
    }

    /** Registration is done: the userId and the reply's fields are stored, and the advertising id is sent. */
    static boolean registered(int seconds) throws InterruptedException {
        return until(() -> !backend.received("updategaid").isEmpty(), seconds);
    }

    /** A minute passes, so the next flush is not held back by the 60-second throttle. */
    static void minutePasses() {
        // Pushes the stored last flush time back by 60, which assumes the time is kept in seconds.
        AppConfig.getInstance().lastFlushTime -= 60;
    }

    /** Flushes once the throttle allows it; returns the /log body once the SDK has deleted what it sent. */
    static JSONObject uploaded() throws Exception {
        minutePasses();
        TalvoNix.flush();
        List<JSONObject> uploads = backend.await("log", 1, 10);
        // The body is returned only once the events table is empty, so callers know the SDK has
        // finished with the reply.
        if (!until(() -> AgentDatabase.getInstance().findAllEvent().isEmpty(), 10)) {
            throw new AssertionError("uploaded events were not deleted");
        }
        // Takes the last /log body, in case an earlier flush also uploaded.
        return uploads.get(uploads.size() - 1);
    }

    /** A column of the config row that the SDK stored. */
    static String stored(String column) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("PepperAgent.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("select " + column + " from AgentConfig", null)) {
            // Only the first row is read. The result is null when the SDK has stored no config row
            // yet.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Converts seconds to a nanosecond deadline. The long literal keeps seconds times a
        // billion from overflowing int.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Idling runs work posted to the main thread, and the sleep gives the SDK's own
            // threads time to progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Takes a target so it can also read an instance field, such as the handler of the existing
     * manager.
     */
    private static Object read(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void write(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target means write can set only static fields.
        field.set(null, value);
    }
}
