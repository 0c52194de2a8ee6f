/*
 * Stores analytics records in a local SQLite database behind a singleton that opens its connection
 * on first use: raw events, a per-name count table, screen windows, sessions, activity flows and
 * one config row. Database work goes through openDatabase and then getDatabase, which runs a probe
 * query against the config table and reopens the helper when that query throws. Event, window and
 * session rows are written first and closed later by an update that sets their end time. The
 * matching find methods return only rows with a positive end and recompute duration in seconds,
 * and the delete methods use the keys those finds filled in. Three de-duplication paths (per day,
 * permanent, and a custom span of seconds) each mark rows in their own table with a status flag,
 * which the find methods read and the unset methods clear, and all three share the name-to-date
 * map in AppConfig.uniqueEvents.
 */
package com.talvonix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SQLite database wrapper for analytics persistence.
 */
class AgentDatabase {

    // Schema version from AppConfig dbVersion
    public static final int dbVersion = AppConfig.getInstance().dbVersion;

    /**
     * The one shared object, created by the first getInstance call and kept for the rest of the
     * process.
     */
    private static AgentDatabase instance;

    /**
     * Logger tag passed to every TalvoNixLogger call in this class, including those made from the
     * inner connection class.
     */
    private String tag = AgentDatabase.class.getName();

    // Current session ID
    private String sessionId = "-1";

    /**
     * Returns the same object on every call after the first. Several methods below call
     * getInstance() on themselves instead of using this, which reaches the same object.
     */
    public static AgentDatabase getInstance() {
        if (instance == null) {
            // Construction does no I/O. The database file is opened only when the first operation
            // calls openDatabase.
            instance = new AgentDatabase();
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private AgentDatabase() {}

    /**
     * Null until openDatabase first runs, then kept. getDatabase may swap the SQLiteDatabase held
     * inside it, but this reference is not replaced.
     */
    private DatabaseConnection connection;

    /**
     * The first call builds the connection and helper, opens the writable database and writes
     * the version to prefs; later calls reuse it. synchronized covers only that construction, not
     * the statements run on the result afterwards.
     */
    private synchronized DatabaseConnection openDatabase() {
        // AppConfig's appContext must already be set by the time of the first database call,
        // because it is the context the helper opens the file with.
        if (connection == null) {
            connection = new DatabaseConnection(AppConfig.getInstance().appContext, "PepperAgent.db");
        }
        // Every caller gets the same connection, so all statements in this class run on one
        // SQLiteDatabase handle.
        return connection;
    }

    // ============================================================
    // Table creation methods
    // ============================================================

    private static void createEventTable(SQLiteDatabase db) {
        // eventId is read back into LogEvent.eventId and used as the delete key.
        db.execSQL("create table AgentEvent (eventId integer primary key autoincrement, ename text, edate text, etime text, ecount integer DEFAULT 0, eparams text, eduration integer DEFAULT 0, estart integer DEFAULT 0, eend integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);");
    }

    /**
     * This table has no key. Rows are matched by ename alone in updateEventCount, and it is shared
     * by plain events and all three unique paths.
     */
    private static void createEventCountTable(SQLiteDatabase db) {
        db.execSQL("create table AgentEventCountInfo (ename text,ecount integer DEFAULT 0,etype tetx);");
    }

    /**
     * Same columns as AgentEvent plus status. A row with status 1 is returned by
     * findAllUniqueEvent until unsetUniqueEvents sets every row back to 0.
     */
    private static void createEventUniqueTable(SQLiteDatabase db) {
        db.execSQL("create table AgentEventUnique (eventId integer primary key autoincrement, ename text, edate text, etime text, ecount text, eparams text, eduration integer DEFAULT 0, estart integer DEFAULT 0, eend integer DEFAULT 0, status integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);");
    }

    /**
     * Status works as in AgentEventUnique. Nothing in this class deletes from this table; rows are
     * only re-flagged or added.
     */
    private static void createEventUniquePerTable(SQLiteDatabase db) {
        db.execSQL("create table AgentEventUniquePer (eventId integer primary key autoincrement, ename text, edate text, etime text, ecount text, eparams text, eduration integer DEFAULT 0, estart integer DEFAULT 0, eend integer DEFAULT 0, status integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);");
    }

    /**
     * The etime column here is parsed back together with edate by checkUniqueEventDbCustom, so
     * both must keep the formats that method writes.
     */
    private static void createEventUniqueCusTable(SQLiteDatabase db) {
        db.execSQL("create table AgentEventUniqueCus (eventId integer primary key autoincrement, ename text, edate text, etime text, ecount text, eparams text, eduration integer DEFAULT 0, estart integer DEFAULT 0, eend integer DEFAULT 0, status integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);");
    }

    /**
     * A window is open while wend keeps its default 0. updateWindow sets wend, and findAllWindow
     * returns only rows with wend above 0. addWindow never writes wreferer or wduration.
     */
    private static void createWindowTable(SQLiteDatabase db) {
        db.execSQL("create table AgentWindow (windowId integer primary key autoincrement, wname text, wreferer text, wdate text, whour text, wduration integer DEFAULT 0, wstart integer DEFAULT 0, wend integer DEFAULT 0);");
    }

    /**
     * No primary key. The text sessionId is the match key for updateSession and deleteSession, and
     * addSession purges rows whose start or end is not positive before inserting a new one.
     */
    private static void createSessionTable(SQLiteDatabase db) {
        db.execSQL("create table AgentSession (sessionId text, sdate text, stime text, sduration integer DEFAULT 0, sstart integer DEFAULT 0, send integer DEFAULT 0, session_e long DEFAULT 0);");
    }

    /**
     * ftime is compared with AppConfig.sessionStartTime in findAllFlow to decide which flows are
     * returned.
     */
    private static void createFlowTable(SQLiteDatabase db) {
        db.execSQL("create table AgentFlow (flowId integer primary key autoincrement, fcontent text, ftime integer DEFAULT 0);");
    }

    /**
     * Holds at most one row in practice. saveConfig updates all rows and inserts only when none
     * were updated, and loadConfig reads just the first row. A new field must be added here, in
     * both saveConfig statements and in loadConfig.
     */
    private static void createConfigTable(SQLiteDatabase db) {
        db.execSQL("create table AgentConfig (id integer primary key autoincrement, user_id text, log_upload_url text, referrer text,  gaid text, installSource text, installTime text, install_e long DEFAULT -1, calledBrowser INTEGER DEFAULT 0, fcmToken text, uninstallFlag INTEGER DEFAULT 0 , sendFcmtrue INTEGER DEFAULT 0 ,deepLinkFlag INTEGER DEFAULT 0,isEventAlreadyFired INTEGER DEFAULT 0 ,channelId integer , campaignId integer, paid integer, clickId text, name text, ecount integer, ecount_counting integer, ecount_computing integer, ecount_unique integer, ecount_unique_cus integer, ecount_unique_per integer, event_count_revenue integer, custom_one text, custom_two text, custom_three text, custom_four text, custom_five text, isEventpermFired INTEGER DEFAULT 0, isFraud INTEGER DEFAULT 0,fingerprintId text,publisher text,opentime long DEFAULT -1,isfirstlaunch INTEGER DEFAULT 0,sdk_shtdown text,regUploadUrl text,Base_url text ,reinstall INTEGER DEFAULT -1,assists text,sdkstatus INTEGER DEFAULT 0,Base_url_update text,dlpdataurl text,channel_name text);");
    }

    // ============================================================
    // LogEvent CRUD operations
    // ============================================================

    void addEvent(LogEvent event) {
        // Inserts the full event row, then keeps the per-name count table in step. A count of 1
        // adds a new count row, and any other count overwrites ecount for that name. Example:
        // three calls for one name with counts 1, 2 and 3 leave one count row holding 3, not 6.
        try {
            // Opens the database on the first call. The connection is reused on every call after
            // that.
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // params is stored as the JSONArray's toString text, and the find methods parse it
            // back. A null params throws while the argument array is built, before anything is
            // inserted, and the catch only logs it.
            db.execSQL("insert into AgentEvent(ename, edate, etime, ecount, eparams, eduration, estart, eend, event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            event.eventName,
                            event.eventDate,
                            event.eventTime,
                            event.count,
                            event.params.toString(),
                            event.duration,
                            event.startTime,
                            event.endTime,
                            event.eventEpoch,
                            event.eventType
                    });
            // Reached only if the insert succeeded, since a failed insert jumps to the catch. A
            // failed insert therefore leaves the count table unchanged.
            if (event.count == 1) {
                getInstance().addEventMap(event);
            } else {
                getInstance().updateEventCount(event);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers cannot tell whether the event was
            // stored.
            TalvoNixLogger.logException(tag, "addEvent - Couldn't add event", e);
        }
    }

    /**
     * Inserts without looking for an existing row of the same name. Callers use it only when count
     * is 1, which is what keeps the table to one row per name.
     */
    void addEventMap(LogEvent event) {
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // etype receives the event's eventType, so findAllEventCount can report the type
            // beside the count.
            db.execSQL("insert into AgentEventCountInfo(ename, etype, ecount) values(?,?,?)",
                    new Object[]{event.eventName, event.eventType, event.count});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "addEventMap - Couldn't add event", e);
        }
    }

    /**
     * Returns every count row, with only the name, count and type filled in. The list is empty
     * when the table is empty or when any step throws.
     */
    List<LogEvent> findAllEventCount() {
        List<LogEvent> list = new ArrayList<LogEvent>();
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // No filter and no ordering, so rows come back in whatever order SQLite returns them.
            Cursor cursor = db.rawQuery("select * from AgentEventCountInfo", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LogEvent event = new LogEvent();
                    event.eventName = cursor.getString(cursor.getColumnIndex("ename"));
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.eventType = cursor.getString(cursor.getColumnIndex("etype"));
                    list.add(event);
                }
                // Closed only on the normal path. The returned objects already hold copies of the
                // values, so nothing refers to the cursor afterwards.
                cursor.close();
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "findAllEventCount - Exception = ", e);
        }
        return list;
    }

    /**
     * Sets ecount to the given value instead of adding to it. When no row has that name nothing
     * changes, so a name whose first count row was never added stays absent from
     * findAllEventCount.
     */
    public void updateEventCount(LogEvent event) {
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Matches on name only, so if two rows share a name, both get the new count.
            db.execSQL("update AgentEventCountInfo set ecount = ? where ename = ? ",
                    new Object[]{event.count, event.eventName});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "addEventMapupdate Exception = ", e);
        }
    }

    // ============================================================
    // Unique event storage
    // ============================================================

    void addUniqueEvent(LogEvent event) {
        // De-duplication runs before the count update. checkUniqueEventDb catches its own errors,
        // so the count table is still updated even when that check failed.
        try {
            getInstance().checkUniqueEventDb(event);
            if (event.count == 1) {
                getInstance().addEventMap(event);
            } else {
                getInstance().updateEventCount(event);
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "addUniqueEvent Exception = ", e);
        }
    }

    /**
     * Same flow as addUniqueEvent, but marks the row in the permanent table through
     * checkUniqueEventDbPer.
     */
    void addUniqueEventPer(LogEvent event) {
        try {
            getInstance().checkUniqueEventDbPer(event);
            if (event.count == 1) {
                getInstance().addEventMap(event);
            } else {
                getInstance().updateEventCount(event);
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "addUniqueEventPer Exception = ", e);
        }
    }

    /**
     * Same flow again with the custom-span table. All three paths write to the one count table
     * keyed only by name, so a name used by more than one path shares a single count row.
     */
    void addUniqueEventCus(LogEvent event) {
        try {
            getInstance().checkUniqueEventDbCustom(event);
            if (event.count == 1) {
                getInstance().addEventMap(event);
            } else {
                getInstance().updateEventCount(event);
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "addUniqueEventCus Exception = ", e);
        }
    }

    /**
     * One statement per event and no transaction, so a batch deleted through deleteEvents can be
     * left partly done.
     */
    void deleteEvent(LogEvent event) {
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // The key is eventId, which findAllEvent fills from the table. For an event not read
            // back from this table, the delete hits whatever row has that number, if any.
            db.execSQL("delete from AgentEvent where eventId = ?",
                    new Object[]{event.eventId});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "deleteEvent Exception = ", e);
        }
    }

    /**
     * A null or empty list does nothing. Each deletion is its own statement, and deleteEvent logs
     * its own failures, so the loop carries on past a row that could not be removed.
     */
    void deleteEvents(List<LogEvent> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        try {
            for (LogEvent event : events) {
                deleteEvent(event);
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "deleteEvents Exception = ", e);
        }
    }

    /**
     * Does nothing when no row with that name is open. findAllEvent later subtracts estart from
     * this value and divides by 1000, so both must be on the same clock and in milliseconds.
     */
    void updateEvent(String eventName, long eventEndTime) {
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Closes every still-open row with this name at once: events are stored with eend 1
            // until they end. Rows that are already closed keep their end time.
            db.execSQL("update AgentEvent set eend = ? where ename = ? and eend <= 1",
                    new Object[]{eventEndTime, eventName});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "updateEvent Exception = ", e);
        }
    }

    /**
     * Returns closed events for reading and deletion. Callers pass the result to deleteEvents,
     * which removes rows by the eventId each object carries.
     */
    List<LogEvent> findAllEvent() {
        List<LogEvent> eventList = new ArrayList<LogEvent>();
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // The filter eend > 0 also matches rows still at the open value 1. Those come back
            // with their stored eduration, because the recompute below needs an end time above 1.
            Cursor cursor = db.rawQuery("select * from AgentEvent where eend > 0", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LogEvent event = new LogEvent();
                    // eventId is the row's key, and deleteEvent uses it as the key, so events
                    // passed for deletion must come from this query.
                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.eventName = cursor.getString(cursor.getColumnIndex("ename"));
                    event.eventDate = cursor.getString(cursor.getColumnIndex("edate"));
                    event.eventTime = cursor.getString(cursor.getColumnIndex("etime"));
                    // ecount is read as an int here, and the count column in AgentEvent is
                    // declared integer, so no conversion is needed.
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.startTime = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.endTime = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.eventEpoch = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.eventType = cursor.getString(cursor.getColumnIndex("e_typ"));
                    try {
                        // A row whose eparams text does not parse keeps the params of a fresh
                        // LogEvent and is still added to the list.
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                        TalvoNixLogger.verbose(tag, "findAllEvent = " + event.params);
                    } catch (JSONException e) {
                        TalvoNixLogger.logException(tag, "findAllEvent - Exception - fail to get event params in JSON = ", e);
                    }
                    eventList.add(event);
                }
                cursor.close();
            }
            // Runs after the cursor is closed, over the finished list, so a parse problem in one
            // row does not stop the others.
            for (LogEvent event : eventList) {
                if (event.endTime > 1) {
                    // Whole seconds, with the fraction dropped. Example: estart 1000 and eend 4500
                    // give 3500 / 1000 = 3.
                    event.duration = (int) ((event.endTime - event.startTime) / 1000L);
                    // A gap under one second, or an end before the start, yields 0 or less. Either
                    // case is raised to 1 so no closed event reports zero duration.
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "findAllEvent - Exception =", e);
        }
        return eventList;
    }

    /**
     * Returns only rows flagged with status 1 by checkUniqueEventDb, and they stay returned until
     * unsetUniqueEvents clears every flag.
     */
    List<LogEvent> findAllUniqueEvent() {
        List<LogEvent> eventList = new ArrayList<LogEvent>();
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Several rows can share a name, because repeat sightings are inserted with status 0.
            // Only the flagged ones appear here.
            Cursor cursor = db.rawQuery("select * from AgentEventUnique where status = 1", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LogEvent event = new LogEvent();
                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.eventName = cursor.getString(cursor.getColumnIndex("ename"));
                    event.eventDate = cursor.getString(cursor.getColumnIndex("edate"));
                    event.eventTime = cursor.getString(cursor.getColumnIndex("etime"));
                    // The unique tables declare ecount as text. getInt reads it as a number, as
                    // long as the stored text is numeric.
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.startTime = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.endTime = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.eventEpoch = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.eventType = cursor.getString(cursor.getColumnIndex("e_typ"));
                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        TalvoNixLogger.logException(tag, "findAllUniqueEvent - Exception = ", e);
                    }
                    eventList.add(event);
                }
                cursor.close();
            }
            for (LogEvent event : eventList) {
                // Same rule as in findAllEvent: the duration is recomputed from start and end only
                // when the stored end is above 1, and raised to a minimum of 1 second.
                if (event.endTime > 1) {
                    event.duration = (int) ((event.endTime - event.startTime) / 1000L);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "findAllUniqueEvent - Exception =", e);
        }
        return eventList;
    }

    /**
     * Mirrors findAllUniqueEvent for the permanent table. The eventId it fills is not used by any
     * delete in this class.
     */
    List<LogEvent> findAllUniqueEventPer() {
        List<LogEvent> eventList = new ArrayList<LogEvent>();
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Flags are set by checkUniqueEventDbPer and cleared by unsetUniqueEventsPer.
            Cursor cursor = db.rawQuery("select * from AgentEventUniquePer where status = 1", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LogEvent event = new LogEvent();
                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.eventName = cursor.getString(cursor.getColumnIndex("ename"));
                    event.eventDate = cursor.getString(cursor.getColumnIndex("edate"));
                    event.eventTime = cursor.getString(cursor.getColumnIndex("etime"));
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.startTime = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.endTime = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.eventEpoch = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.eventType = cursor.getString(cursor.getColumnIndex("e_typ"));
                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        TalvoNixLogger.logException(tag, "findAllUniqueEventPer - Exception - JSONArray= ", e);
                    }
                    eventList.add(event);
                }
                cursor.close();
            }
            // Same duration pass as the other finds: (end - start) / 1000 in whole seconds, with a
            // minimum of 1.
            for (LogEvent event : eventList) {
                if (event.endTime > 1) {
                    event.duration = (int) ((event.endTime - event.startTime) / 1000L);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "findAllUniqueEventPer Exception EventDuration =", e);
        }
        return eventList;
    }

    /**
     * Mirrors the other unique finds for the custom-span table, which checkUniqueEventDbCustom
     * flags and unsetUniqueEventsCus clears.
     */
    List<LogEvent> findAllUniqueEventCus() {
        List<LogEvent> eventList = new ArrayList<LogEvent>();
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // The table can hold status-0 rows for the same name, and this filter leaves them out.
            Cursor cursor = db.rawQuery("select * from AgentEventUniqueCus where status = 1", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LogEvent event = new LogEvent();
                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.eventName = cursor.getString(cursor.getColumnIndex("ename"));
                    event.eventDate = cursor.getString(cursor.getColumnIndex("edate"));
                    event.eventTime = cursor.getString(cursor.getColumnIndex("etime"));
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.startTime = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.endTime = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.eventEpoch = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.eventType = cursor.getString(cursor.getColumnIndex("e_typ"));
                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        TalvoNixLogger.logException(tag, "findAllUniqueEventCus JSON Exception = ", e);
                    }
                    eventList.add(event);
                }
                cursor.close();
            }
            // Example: start 20000 and end 20400 give 0 seconds, which becomes 1.
            for (LogEvent event : eventList) {
                if (event.endTime > 1) {
                    event.duration = (int) ((event.endTime - event.startTime) / 1000L);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "findAllUniqueEventCus finding Exception = ", e);
        }
        return eventList;
    }

    // ============================================================
    // Window operations
    // ============================================================

    void addWindow(TimingInfo window) {
        // Stores a new open window. Its end stays 0 until updateWindow closes it, so findAllWindow
        // skips it until then.
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Only four columns are written. wend and wduration take their default 0, which is the
            // open state for a window.
            db.execSQL("insert into AgentWindow(wname, wdate, whour, wstart) values(?,?,?,?)",
                    new Object[]{window.name, window.date, window.hour, window.startTime});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "addWindow Exception = ", e);
        }
    }

    /**
     * One delete per window and no transaction, matching deleteEvent.
     */
    void deleteWindow(TimingInfo windowInfo) {
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // windowId is the one set by findAllWindow.
            db.execSQL("delete from AgentWindow where windowId = ?",
                    new Object[]{windowInfo.windowId});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "deleteWindow Exception = ", e);
        }
    }

    /**
     * A null or empty list does nothing. deleteWindow logs its own failures, so one failed row
     * does not stop the loop.
     */
    void deleteWindows(List<TimingInfo> windows) {
        if (windows == null || windows.isEmpty()) {
            return;
        }
        try {
            for (TimingInfo window : windows) {
                deleteWindow(window);
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "deleteWindows Exception = ", e);
        }
    }

    /**
     * Closes every open window with this name at once. A window counts as open at wend 0 or below,
     * unlike events, which count as open at 1 or below.
     */
    void updateWindow(String windowName, long endTime) {
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Windows already closed keep their first end time, so a second call with the same
            // name changes nothing.
            db.execSQL("update AgentWindow set wend = ? where wname = ? and wend <= 0",
                    new Object[]{endTime, windowName});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "updateWindow Exception = ", e);
        }
    }

    /**
     * Returns the closed windows. Each object carries the windowId that deleteWindow later matches
     * on.
     */
    List<TimingInfo> findAllWindow() {
        List<TimingInfo> windowList = new ArrayList<TimingInfo>();
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Open windows have wend 0, so they are left out until updateWindow runs.
            Cursor cursor = db.rawQuery("select * from AgentWindow where wend > 0", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // A new object for each row, so the list holds no shared state with the
                    // cursor.
                    TimingInfo window = new TimingInfo();
                    // TimingInfo holds the window columns: windowId, the duration, startTime wstart
                    // and endTime wend.
                    window.windowId = cursor.getInt(cursor.getColumnIndex("windowId"));
                    window.name = cursor.getString(cursor.getColumnIndex("wname"));
                    cursor.getString(cursor.getColumnIndex("wreferer"));
                    window.date = cursor.getString(cursor.getColumnIndex("wdate"));
                    window.hour = cursor.getString(cursor.getColumnIndex("whour"));
                    window.duration = cursor.getInt(cursor.getColumnIndex("wduration"));
                    window.startTime = cursor.getLong(cursor.getColumnIndex("wstart"));
                    window.endTime = cursor.getLong(cursor.getColumnIndex("wend"));
                    windowList.add(window);
                }
                cursor.close();
            }
            // Recomputes each duration from the timestamps, replacing the wduration column, which
            // addWindow never sets.
            for (TimingInfo window : windowList) {
                // A window with wend exactly 1 keeps the stored duration. Every other closed
                // window is recomputed.
                if (window.endTime > 1) {
                    // Example: wstart 5000 and wend 12999 give 7999 / 1000 = 7 seconds.
                    window.duration = (int) ((window.endTime - window.startTime) / 1000L);
                    if (window.duration <= 0) {
                        window.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "findAllWindow Exception = ", e);
        }
        return windowList;
    }

    // ============================================================
    // Session operations
    // ============================================================

    void addSession(SessionData sessionData) {
        // Order matters. Unfinished rows are purged first, then a new id is generated and
        // published, then the row is inserted under that id.
        try {
            DatabaseConnection dbConn = openDatabase();
            // Removes every session that was never given a positive start and end. A new row
            // inserted with endMillis 0 is itself removed by the next addSession unless
            // updateSession closes it first.
            dbConn.getDatabase().execSQL("delete from AgentSession where sstart <= 0 or send <= 0");
            // The new id is kept in the field and in sessionId. updateSession closes exactly
            // this row, so it only has an effect after addSession.
            sessionId = SdkUtils.generateId();
            // AppConfig.sessionId and the field now hold the same new id. Other methods that
            // change AppConfig.sessionId do not touch the field.
            AppConfig.getInstance().sessionId = sessionId;
            SQLiteDatabase db = dbConn.getDatabase();
            // endMillis is stored as given. findAllSession returns the row only once send is
            // positive.
            db.execSQL("insert into AgentSession(sessionId, sdate, stime, sduration, sstart, send, session_e) values(?,?,?,?,?,?,?)",
                    new Object[]{
                            sessionId,
                            sessionData.date,
                            sessionData.time,
                            sessionData.duration,
                            sessionData.startMillis,
                            sessionData.endMillis,
                            sessionData.sessionEpoch
                    });
            // Logged after the insert, so this line appears only when the row was written.
            TalvoNixLogger.debug(tag, "addSession id = " + sessionId);
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "addSession Exception - Couldn't add session = ", e);
        }
    }

    /**
     * Besides deleting, this sets AppConfig.sessionId to the id of the deleted session. This
     * class's sessionId field is left unchanged.
     */
    void deleteSession(SessionData sessionData) {
        try {
            DatabaseConnection dbConn = openDatabase();
            TalvoNixLogger.debug(tag, "deleteSession id = " + sessionData.sessionId);
            // After deleteSessions, AppConfig.sessionId holds the id of the last session in the
            // list. The next updateSession writes the field's value back into it.
            AppConfig.getInstance().sessionId = sessionData.sessionId;
            SQLiteDatabase writeDb = dbConn.getDatabase();
            // Removes every row with that id, since the column is not unique.
            writeDb.execSQL("delete from AgentSession where sessionId = ?",
                    new Object[]{sessionData.sessionId});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "deleteSession Exception = Couldn't delete session = ", e);
        }
    }

    /**
     * A null or empty list does nothing. deleteSession logs its own failures, so the loop carries
     * on.
     */
    void deleteSessions(List<SessionData> sessions) {
        if (sessions == null || sessions.isEmpty()) {
            return;
        }
        try {
            for (SessionData session : sessions) {
                deleteSession(session);
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "deleteSessions Exception = Couldn't delete Sessions = ", e);
        }
    }

    /**
     * Closes the session whose id is in the field, the one set by the latest addSession. Before
     * any addSession the field is still "-1", and only a row with that id would match.
     */
    void updateSession(long endTime) {
        try {
            DatabaseConnection dbConn = openDatabase();
            // Puts the field's id back into AppConfig, undoing any change deleteSession made to
            // it.
            AppConfig.getInstance().sessionId = sessionId;
            SQLiteDatabase db = dbConn.getDatabase();
            // Overwrites send on every call, so the last call before findAllSession sets the end
            // time used for the duration.
            db.execSQL("update AgentSession set send = ? where sessionId = ?",
                    new Object[]{endTime, sessionId});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "updateSession Exception = Couldn't update Session = ", e);
        }
    }

    /**
     * Returns sessions with a positive end. The duration is recomputed for every one of them, with
     * no special case for an end of 1.
     */
    List<SessionData> findAllSession() {
        List<SessionData> sessions = new ArrayList<SessionData>();
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Open rows are not returned. Rows with a start of 0 or below are removed by the next
            // addSession.
            Cursor cursor = db.rawQuery("select * from AgentSession where send > 0", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SessionData session = new SessionData();
                    session.sessionId = cursor.getString(cursor.getColumnIndex("sessionId"));
                    session.date = cursor.getString(cursor.getColumnIndex("sdate"));
                    session.time = cursor.getString(cursor.getColumnIndex("stime"));
                    session.duration = cursor.getInt(cursor.getColumnIndex("sduration"));
                    session.startMillis = cursor.getLong(cursor.getColumnIndex("sstart"));
                    session.endMillis = cursor.getLong(cursor.getColumnIndex("send"));
                    session.sessionEpoch = cursor.getLong(cursor.getColumnIndex("session_e"));
                    sessions.add(session);
                }
                cursor.close();
            }
            // Runs over the finished list after the cursor is closed.
            for (SessionData session : sessions) {
                // Example: sstart 60000 and send 185500 give 125500 / 1000 = 125 seconds.
                session.duration = (int) ((session.endMillis - session.startMillis) / 1000L);
                // A gap under a second, or a negative gap, becomes 1.
                if (session.duration <= 0) {
                    session.duration = 1;
                }
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "findAllSession Exception =", e);
        }
        return sessions;
    }

    // ============================================================
    // Activity Flow operations
    // ============================================================

    void addFlow(ActivityFlow flow) {
        // Stores one flow entry. It is returned by findAllFlow only once its ftime is earlier than
        // AppConfig.sessionStartTime.
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // flowId is assigned by SQLite, and findAllFlow reads it back for deleteFlow.
            db.execSQL("insert into AgentFlow(fcontent, ftime) values(?,?)",
                    new Object[]{flow.pageFlow, flow.flowTime});
            TalvoNixLogger.debug(tag, "addFlow Flow = " + flow);
            // Runs only when the insert succeeded, so AppConfig.eventCount goes up once per stored
            // flow.
            AppConfig.getInstance().eventCount++;
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "addFlow Exception = ", e);
        }
    }

    /**
     * Matches on the flowId that findAllFlow filled in.
     */
    void deleteFlow(ActivityFlow flow) {
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            db.execSQL("delete from AgentFlow where flowId = ?",
                    new Object[]{flow.flowId});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "deleteFlow Exception = ", e);
        }
    }

    /**
     * Deletes by the id argument, not by any field of the ActivityFlow.
     */
    void deleteFlowById(ActivityFlow flow, int flowId) {
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            db.execSQL("delete from AgentFlow where flowId = ?",
                    new Object[]{flowId});
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "deleteFlow2 Exception = ", e);
        }
    }

    /**
     * No try block here, because deleteFlow catches and logs its own errors. A null or empty list
     * does nothing.
     */
    void deleteFlows(List<ActivityFlow> flows) {
        if (flows == null || flows.isEmpty()) {
            return;
        }
        // Each flow is its own delete statement, with no transaction across the list.
        for (ActivityFlow flow : flows) {
            deleteFlow(flow);
        }
    }

    /**
     * Returns flows from before the current session start, so entries written during this session
     * stay in the table for a later call.
     */
    List<ActivityFlow> findAllFlow() {
        List<ActivityFlow> flowList = new ArrayList<ActivityFlow>();
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // The bound is passed as text. Because ftime has integer affinity, SQLite turns the
            // numeric text into a number before comparing, so the test is numeric.
            Cursor cursor = db.rawQuery("select * from AgentFlow where ftime < ?",
                    new String[]{String.valueOf(AppConfig.getInstance().sessionStartTime)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ActivityFlow flow = new ActivityFlow();
                    flow.flowId = cursor.getInt(cursor.getColumnIndex("flowId"));
                    flow.pageFlow = cursor.getString(cursor.getColumnIndex("fcontent"));
                    flow.flowTime = cursor.getLong(cursor.getColumnIndex("ftime"));
                    flowList.add(flow);
                }
                cursor.close();
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "findAllFlow Exception = ", e);
        }
        return flowList;
    }

    // ============================================================
    // Config operations
    // ============================================================

    public void loadConfig(AppConfig config) {
        // Reset first, so userId ends up null when the table is empty or the load fails before
        // user_id is read. Every other field keeps its previous value in those cases.
        config.userId = null;
        try {
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Reads every row but uses only the first one the cursor returns.
            Cursor cursor = db.rawQuery("select * from AgentConfig", null);
            if (cursor != null) {
                // An empty table leaves the config untouched apart from userId.
                if (cursor.moveToNext()) {
                    config.userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    config.logUploadUrl = cursor.getString(cursor.getColumnIndex("log_upload_url"));
                    config.installReferrer = cursor.getString(cursor.getColumnIndex("referrer"));
                    config.advertisingId = cursor.getString(cursor.getColumnIndex("gaid"));
                    config.installSource = cursor.getString(cursor.getColumnIndex("installSource"));
                    config.installTime = cursor.getString(cursor.getColumnIndex("installTime"));
                    // The stored number is read as text and parsed. If parsing throws, the catch
                    // ends the load, and every field after this point keeps its old value.
                    config.installEpoch = Long.parseLong(cursor.getString(cursor.getColumnIndex("install_e")));
                    // Flags are stored as integers, and only exactly 1 reads as true. Any other
                    // value, including NULL, which getInt reads as 0, reads as false.
                    config.calledBrowser = cursor.getInt(cursor.getColumnIndex("calledBrowser")) == 1;
                    config.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
                    config.uninstallFlag = cursor.getInt(cursor.getColumnIndex("uninstallFlag")) == 1;
                    config.fcmTokenSent = cursor.getInt(cursor.getColumnIndex("sendFcmtrue")) == 1;
                    config.deepLinkFlag = cursor.getInt(cursor.getColumnIndex("deepLinkFlag")) == 1;
                    config.isEventAlreadyFired = cursor.getInt(cursor.getColumnIndex("isEventAlreadyFired")) == 1;
                    config.channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
                    config.campaignId = cursor.getInt(cursor.getColumnIndex("campaignId"));
                    config.paid = cursor.getInt(cursor.getColumnIndex("paid"));
                    config.clickId = cursor.getString(cursor.getColumnIndex("clickId"));
                    // The name column maps to campaignName.
                    config.campaignName = cursor.getString(cursor.getColumnIndex("name"));
                    config.ecount = cursor.getInt(cursor.getColumnIndex("ecount"));
                    config.ecountCounting = cursor.getInt(cursor.getColumnIndex("ecount_counting"));
                    config.ecountComputing = cursor.getInt(cursor.getColumnIndex("ecount_computing"));
                    config.ecountUnique = cursor.getInt(cursor.getColumnIndex("ecount_unique"));
                    config.ecountUniqueCustom = cursor.getInt(cursor.getColumnIndex("ecount_unique_cus"));
                    config.ecountUniquePermanent = cursor.getInt(cursor.getColumnIndex("ecount_unique_per"));
                    config.eventCountRevenue = cursor.getInt(cursor.getColumnIndex("event_count_revenue"));
                    config.customOne = cursor.getString(cursor.getColumnIndex("custom_one"));
                    config.customTwo = cursor.getString(cursor.getColumnIndex("custom_two"));
                    config.customThree = cursor.getString(cursor.getColumnIndex("custom_three"));
                    config.customFour = cursor.getString(cursor.getColumnIndex("custom_four"));
                    config.customFive = cursor.getString(cursor.getColumnIndex("custom_five"));
                    config.isEventPermFired = cursor.getInt(cursor.getColumnIndex("isEventpermFired")) == 1;
                    config.isFraud = cursor.getInt(cursor.getColumnIndex("isFraud"));
                    config.fingerprintId = cursor.getString(cursor.getColumnIndex("fingerprintId"));
                    config.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
                    // Same parse as for install_e. A failure here leaves every field after this
                    // point unchanged.
                    config.openTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("opentime")));
                    config.isFirstLaunch = cursor.getInt(cursor.getColumnIndex("isfirstlaunch")) == 1;
                    config.sdkShutdown = cursor.getString(cursor.getColumnIndex("sdk_shtdown"));
                    config.regUploadUrl = cursor.getString(cursor.getColumnIndex("regUploadUrl"));
                    config.baseUrl = cursor.getString(cursor.getColumnIndex("Base_url"));
                    config.reinstall = cursor.getInt(cursor.getColumnIndex("reinstall"));
                    config.assists = cursor.getString(cursor.getColumnIndex("assists"));
                    config.sdkStatus = cursor.getInt(cursor.getColumnIndex("sdkstatus"));
                    config.baseUrlUpdate = cursor.getString(cursor.getColumnIndex("Base_url_update"));
                    config.deepLinkDataUrl = cursor.getString(cursor.getColumnIndex("dlpdataurl"));
                    config.channelName = cursor.getString(cursor.getColumnIndex("channel_name"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "loadConfig Exception = ", e);
        }
    }

    /**
     * Writes every config field. It updates the existing row or rows, and inserts one row when the
     * table is empty.
     */
    public void saveConfig(AppConfig config) {
        try {
            // Boolean to int conversion
            int isReferrerSentInt = config.calledBrowser ? 1 : 0;

            DatabaseConnection dbConn = openDatabase();
            // The keys are the column names from createConfigTable. A key with no matching column
            // makes the update throw, and the catch logs it.
            ContentValues values = new ContentValues();

            values.put("user_id", config.userId);
            values.put("log_upload_url", config.logUploadUrl);
            values.put("referrer", config.installReferrer);
            values.put("gaid", config.advertisingId);
            values.put("installSource", config.installSource);
            values.put("installTime", config.installTime);
            values.put("install_e", config.installEpoch);
            values.put("calledBrowser", isReferrerSentInt);
            values.put("fcmToken", config.fcmToken);
            values.put("uninstallFlag", config.uninstallFlag);
            values.put("sendFcmtrue", config.fcmTokenSent);
            values.put("deepLinkFlag", config.deepLinkFlag);
            values.put("isEventAlreadyFired", config.isEventAlreadyFired);
            values.put("channelId", config.channelId);
            values.put("campaignId", config.campaignId);
            values.put("paid", config.paid);
            values.put("clickId", config.clickId);
            values.put("name", config.campaignName);
            values.put("ecount", config.ecount);
            values.put("ecount_counting", config.ecountCounting);
            values.put("ecount_computing", config.ecountComputing);
            values.put("ecount_unique", config.ecountUnique);
            values.put("ecount_unique_cus", config.ecountUniqueCustom);
            values.put("ecount_unique_per", config.ecountUniquePermanent);
            values.put("event_count_revenue", config.eventCountRevenue);
            values.put("custom_one", config.customOne);
            values.put("custom_two", config.customTwo);
            values.put("custom_three", config.customThree);
            values.put("custom_four", config.customFour);
            values.put("custom_five", config.customFive);
            values.put("isEventpermFired", config.isEventPermFired);
            values.put("isFraud", config.isFraud);
            values.put("fingerprintId", config.fingerprintId);
            values.put("publisher", config.publisher);
            values.put("opentime", config.openTime);
            values.put("isfirstlaunch", config.isFirstLaunch);
            values.put("sdk_shtdown", config.sdkShutdown);
            values.put("regUploadUrl", config.regUploadUrl);
            values.put("Base_url", config.baseUrl);
            values.put("reinstall", config.reinstall);
            values.put("assists", config.assists);
            values.put("sdkstatus", config.sdkStatus);
            values.put("Base_url_update", config.baseUrlUpdate);
            values.put("dlpdataurl", config.deepLinkDataUrl);
            values.put("channel_name", config.channelName);

            // Try update first; if no rows affected, insert
            SQLiteDatabase writeDb = dbConn.getDatabase();
            // A null where clause updates every row. The return value is the number of rows
            // changed, 0 on an empty table.
            int rowsUpdated = writeDb.update("AgentConfig", values, null, null);
            // 0 rows updated means no config row exists yet, which is the only case that inserts.
            if (rowsUpdated == 0) {
                // The column list and the argument array are positional and must stay in the same
                // order. A new field goes into the ContentValues, into this list and into the
                // array at the same place.
                dbConn.getDatabase().execSQL("insert into AgentConfig(user_id, log_upload_url, referrer, gaid, installSource, installTime , install_e, calledbrowser, fcmToken, uninstallFlag, sendFcmtrue,deepLinkFlag,isEventAlreadyFired,channelId,campaignId,paid,clickId,name,ecount,ecount_counting,ecount_computing,ecount_unique,ecount_unique_cus,ecount_unique_per,event_count_revenue,custom_one,custom_two,custom_three,custom_four,custom_five,isEventpermFired,isFraud,fingerprintId,publisher,opentime,isfirstlaunch,sdk_shtdown,regUploadUrl,Base_url,reinstall,assists,sdkstatus,Base_url_update,dlpdataurl,channel_name) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{
                                config.userId,
                                config.logUploadUrl,
                                config.installReferrer,
                                config.advertisingId,
                                config.installSource,
                                config.installTime,
                                config.installEpoch,
                                isReferrerSentInt,
                                config.fcmToken,
                                config.uninstallFlag,
                                config.fcmTokenSent,
                                config.deepLinkFlag,
                                config.isEventAlreadyFired,
                                config.channelId,
                                config.campaignId,
                                config.paid,
                                config.clickId,
                                config.campaignName,
                                config.ecount,
                                config.ecountCounting,
                                config.ecountComputing,
                                config.ecountUnique,
                                config.ecountUniqueCustom,
                                config.ecountUniquePermanent,
                                config.eventCountRevenue,
                                config.customOne,
                                config.customTwo,
                                config.customThree,
                                config.customFour,
                                config.customFive,
                                config.isEventPermFired,
                                config.isFraud,
                                config.fingerprintId,
                                config.publisher,
                                config.openTime,
                                config.isFirstLaunch,
                                config.sdkShutdown,
                                config.regUploadUrl,
                                config.baseUrl,
                                config.reinstall,
                                config.assists,
                                config.sdkStatus,
                                config.baseUrlUpdate,
                                config.deepLinkDataUrl,
                                config.channelName
                        });
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "saveConfig Exception = ", e);
        }
    }

    // ============================================================
    // Custom event de-duplication (time-window based)
    // ============================================================

    public void checkUniqueEventDbCustom(LogEvent event) {
        // Cached entries have no stored time, so both stay zero
        long cachedEventTime = 0L;
        long cachedWindow = 0L;
        try {
            // Date and time are parsed back with this pattern after being joined with a space, so
            // the separate patterns below must match its two halves.
            String customTimeFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat format = new SimpleDateFormat(customTimeFormat);
            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            format.format(date);
            calendar.setTime(date);
            // Despite the name, this holds whole seconds since the epoch, because of the division
            // by 1000.
            long currentTimeInMiliSecond = (calendar.getTimeInMillis() / 1000L);

            // The two strings written below are the date and time that the next call parses back.
            // Formatting and parsing both use the default time zone, so the two match.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            final SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
            // currentDate and currentTime come from the same Date, so they always describe one
            // moment.
            final String currentDate = sdf.format(date);
            final String currentTime = stf.format(date);
            calendar.getTime();

            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            // Only the first matching row is read, although repeat sightings may have added more
            // rows with the same name.
            Cursor cursor = db.rawQuery("select * from AgentEventUniqueCus where ename=?",
                    new String[]{String.valueOf(event.eventName)});
            // A cursor with no rows falls through to the cache check and then to the plain insert.
            if (cursor != null && cursor.moveToNext()) {
                // Event already exists in the uniqueCus table
                String savedTime = cursor.getString(cursor.getColumnIndex("etime"));
                String savedDate = cursor.getString(cursor.getColumnIndex("edate"));
                // Stored text that does not match the pattern throws a ParseException, and the
                // catch leaves the table as it was.
                Date eventDate = format.parse(savedDate + " " + savedTime);
                calendar.setTime(eventDate);
                // Seconds since the epoch, to compare with currentTimeInMiliSecond.
                long eventTime = calendar.getTimeInMillis() / 1000L;

                // customUniqueTime is taken as seconds. With a stored 10:00:00 and now 10:05:00 the gap
                // is 300, so a customUniqueTime of 600 leaves the row alone and one of 200 re-marks it.
                if ((currentTimeInMiliSecond - eventTime) > AppConfig.getInstance().customUniqueTime) {
                    // Time window expired — update the record
                    ContentValues values = new ContentValues();
                    values.put("edate", currentDate);
                    values.put("etime", currentTime);
                    values.put("status", 1);
                    // Moves every row with this name to the current date and time and flags it 1.
                    // So does the second update in this method.
                    int affected = dbConn.getDatabase().update("AgentEventUniqueCus", values, "ename=?",
                            new String[]{String.valueOf(event.eventName)});
                    // An insert follows only when the update matched nothing, so a row that
                    // vanished after the query is re-created.
                    if (affected == 0) {
                        dbConn.getDatabase().execSQL(
                                "insert into AgentEventUniqueCus(ename, edate, etime, ecount, eparams, eduration, estart, eend, status, event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{
                                        event.eventName,
                                        currentDate,
                                        currentTime,
                                        event.count,
                                        event.params.toString(),
                                        event.duration,
                                        event.startTime,
                                        event.endTime,
                                        1,
                                        event.eventEpoch,
                                        event.eventType
                                });
                    }
                    // The map holds the date only, not the time of day, under the event name.
                    AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
                }
            } else if (AppConfig.getInstance().uniqueEvents.containsKey(event.eventName)) {
                // Event in config map but not in DB
                AppConfig.getInstance().uniqueEvents.get(event.eventName);

                if ((currentTimeInMiliSecond - cachedEventTime) > cachedWindow) {
                    // Window expired
                    ContentValues values = new ContentValues();
                    values.put("edate", currentDate);
                    values.put("etime", currentTime);
                    values.put("status", 1);
                    int affected = dbConn.getDatabase().update("AgentEventUniqueCus", values, "ename=?",
                            new String[]{String.valueOf(event.eventName)});
                    if (affected == 0) {
                        dbConn.getDatabase().execSQL(
                                "insert into AgentEventUniqueCus(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{
                                        event.eventName,
                                        currentDate,
                                        currentTime,
                                        event.count,
                                        event.params.toString(),
                                        event.duration,
                                        event.startTime,
                                        event.endTime,
                                        1,
                                        event.eventEpoch,
                                        event.eventType
                                });
                    }
                    AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
                } else {
                    // Within window — record but don't mark as unique
                    dbConn.getDatabase().execSQL(
                            "insert into AgentEventUniqueCus(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{
                                    event.eventName,
                                    currentDate,
                                    currentTime,
                                    event.count,
                                    event.params.toString(),
                                    event.duration,
                                    event.startTime,
                                    event.endTime,
                                    0,  // status = 0 (not unique)
                                    event.eventEpoch,
                                    event.eventType
                            });
                }
            } else {
                // New event — insert as unique
                dbConn.getDatabase().execSQL(
                        "insert into AgentEventUniqueCus(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{
                                event.eventName,
                                currentDate,
                                currentTime,
                                event.count,
                                event.params.toString(),
                                event.duration,
                                event.startTime,
                                event.endTime,
                                1,
                                event.eventEpoch,
                                event.eventType
                        });
                // First sighting of this name in both the table and the map, so it is flagged 1 at
                // once.
                AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "checkUniqueEventDbCustom Exception = ", e);
        }
    }

    /**
     * Clears the flag on every row without deleting any. The stored date and time still decide the
     * next re-flag in checkUniqueEventDbCustom.
     */
    public void unsetUniqueEventsCus() {
        try {
            DatabaseConnection dbConn = openDatabase();
            ContentValues values = new ContentValues();
            values.put("status", 0);
            SQLiteDatabase db = dbConn.getDatabase();
            // A null where clause touches the whole table, and 0 rows changed just means the table
            // is empty.
            int rows = db.update("AgentEventUniqueCus", values, null, null);
            if (rows == 0) {
                TalvoNixLogger.debug(tag, "unsetUniqueEventsCus - No data");
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "unsetUniqueEventsCus Exception = ", e);
        }
    }

    // ============================================================
    // Daily-scoped event de-duplication (one per day)
    // ============================================================

    public void checkUniqueEventDb(LogEvent event) {
        // Flags an event at most once per calendar day. The stored edate is compared by string
        // with SdkUtils.getCurrentDate, so both must use the same format.
        try {
            // Read once, so every branch below writes the same date even if midnight passes during
            // the call.
            String currentDate = SdkUtils.getCurrentDate();
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            Cursor cursor = db.rawQuery("select * from AgentEventUnique where ename=?",
                    new String[]{String.valueOf(event.eventName)});
            if (cursor != null && cursor.moveToNext()) {
                String savedDate = cursor.getString(cursor.getColumnIndex("edate"));
                // Same day: nothing is written, and the row keeps whatever status it has.
                if (savedDate.equals(currentDate)) {
                    // Same day — already seen
                } else {
                    // New day
                    ContentValues values = new ContentValues();
                    values.put("edate", currentDate);
                    values.put("status", 1);
                    // A new day flags every row with this name again and moves its date to today.
                    // etime is left unchanged.
                    int affected = dbConn.getDatabase().update("AgentEventUnique", values, "ename=?",
                            new String[]{String.valueOf(event.eventName)});
                    if (affected == 0) {
                        dbConn.getDatabase().execSQL(
                                "insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status, event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{
                                        event.eventName,
                                        currentDate,
                                        event.eventTime,
                                        event.count,
                                        event.params.toString(),
                                        event.duration,
                                        event.startTime,
                                        event.endTime,
                                        1,
                                        event.eventEpoch,
                                        event.eventType
                                });
                    }
                    // Records today's date for this name in the map shared by all three checks.
                    AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
                }
            } else if (AppConfig.getInstance().uniqueEvents.containsKey(event.eventName)) {
                // uniqueEvents is keyed by event name alone and is written by all three unique
                // checks, so a name used in more than one table shares a single cached date.
                String cachedDate = AppConfig.getInstance().uniqueEvents.get(event.eventName);
                // A cached date of today with no row in the table means the name was already seen
                // today. The row is stored with status 0, so findAllUniqueEvent skips it.
                if (cachedDate.equals(currentDate)) {
                    // Already exists for today
                    dbConn.getDatabase().execSQL(
                            "insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{
                                    event.eventName,
                                    currentDate,
                                    event.eventTime,
                                    event.count,
                                    event.params.toString(),
                                    event.duration,
                                    event.startTime,
                                    event.endTime,
                                    0,
                                    event.eventEpoch,
                                    event.eventType
                            });
                } else {
                    // The cached date is from an earlier day, so the event counts as new for today
                    // and is flagged 1.
                    ContentValues values = new ContentValues();
                    values.put("edate", currentDate);
                    values.put("status", 1);
                    int affected = dbConn.getDatabase().update("AgentEventUnique", values, "ename=?",
                            new String[]{String.valueOf(event.eventName)});
                    if (affected == 0) {
                        dbConn.getDatabase().execSQL(
                                "insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{
                                        event.eventName,
                                        currentDate,
                                        event.eventTime,
                                        event.count,
                                        event.params.toString(),
                                        event.duration,
                                        event.startTime,
                                        event.endTime,
                                        1,
                                        event.eventEpoch,
                                        event.eventType
                                });
                    }
                    // Refreshes the shared map so later calls today take the status-0 path.
                    AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
                }
            } else {
                // New event — insert as unique
                dbConn.getDatabase().execSQL(
                        "insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{
                                event.eventName,
                                currentDate,
                                event.eventTime,
                                event.count,
                                event.params.toString(),
                                event.duration,
                                event.startTime,
                                event.endTime,
                                1,
                                event.eventEpoch,
                                event.eventType
                        });
                AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "checkUniqueEventDb Exception = ", e);
        }
    }

    /**
     * Clears every daily flag. Rows stay, so later calls the same day still find today's date and
     * write nothing.
     */
    public void unsetUniqueEvents() {
        try {
            DatabaseConnection dbConn = openDatabase();
            ContentValues values = new ContentValues();
            values.put("status", 0);
            SQLiteDatabase db = dbConn.getDatabase();
            int rows = db.update("AgentEventUnique", values, null, null);
            if (rows == 0) {
                TalvoNixLogger.debug(tag, "unsetUniqueEvents - No data");
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "unsetUniqueEvents Exception = ", e);
        }
    }

    // ============================================================
    // Permanently-unique event de-duplication (never repeat)
    // ============================================================

    public void checkUniqueEventDbPer(LogEvent event) {
        try {
            // Flags an event once and then keeps it flagged. A stored date other than the one in
            // permanentDate means the event was already recorded, and nothing is written.
            String currentDate = SdkUtils.getCurrentDate();
            // The inserts in this method always store currentDate, so the update branch below is
            // reached only for a row whose edate already holds this exact value.
            String permanentDate = "3030-09-07";
            DatabaseConnection dbConn = openDatabase();
            SQLiteDatabase db = dbConn.getDatabase();
            Cursor cursor = db.rawQuery("select * from AgentEventUniquePer where ename=?",
                    new String[]{String.valueOf(event.eventName)});
            // Only the first row with this name is checked.
            if (cursor != null && cursor.moveToNext()) {
                String savedDate = cursor.getString(cursor.getColumnIndex("edate"));
                // Any date other than permanentDate leaves the row and its status as they are.
                if (!savedDate.equals(permanentDate)) {
                    // Already recorded with a real date — skip
                } else {
                    // Still carries the placeholder date — update it
                    ContentValues values = new ContentValues();
                    values.put("edate", currentDate);
                    values.put("status", 1);
                    // Replaces the value from permanentDate with today and flags every row with
                    // this name. From then on this branch is not reached for the name.
                    int affected = dbConn.getDatabase().update("AgentEventUniquePer", values, "ename=?",
                            new String[]{String.valueOf(event.eventName)});
                    if (affected == 0) {
                        dbConn.getDatabase().execSQL(
                                "insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{
                                        event.eventName,
                                        currentDate,
                                        event.eventTime,
                                        event.count,
                                        event.params.toString(),
                                        event.duration,
                                        event.startTime,
                                        event.endTime,
                                        1,
                                        event.eventEpoch,
                                        event.eventType
                                });
                    }
                    AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
                }
            } else if (AppConfig.getInstance().uniqueEvents.containsKey(event.eventName)) {
                String cachedDate = AppConfig.getInstance().uniqueEvents.get(event.eventName);
                // Same cache rule as the daily check: a cached date of today stores a status-0
                // row, and an older date flags a new row.
                if (cachedDate.equals(currentDate)) {
                    dbConn.getDatabase().execSQL(
                            "insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{
                                    event.eventName,
                                    currentDate,
                                    event.eventTime,
                                    event.count,
                                    event.params.toString(),
                                    event.duration,
                                    event.startTime,
                                    event.endTime,
                                    0,
                                    event.eventEpoch,
                                    event.eventType
                            });
                } else {
                    ContentValues values = new ContentValues();
                    values.put("edate", currentDate);
                    values.put("status", 1);
                    int affected = dbConn.getDatabase().update("AgentEventUniquePer", values, "ename=?",
                            new String[]{String.valueOf(event.eventName)});
                    if (affected == 0) {
                        dbConn.getDatabase().execSQL(
                                "insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{
                                        event.eventName,
                                        currentDate,
                                        event.eventTime,
                                        event.count,
                                        event.params.toString(),
                                        event.duration,
                                        event.startTime,
                                        event.endTime,
                                        1,
                                        event.eventEpoch,
                                        event.eventType
                                });
                    }
                    AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
                }
            } else {
                // New event — insert as unique
                dbConn.getDatabase().execSQL(
                        "insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{
                                event.eventName,
                                currentDate,
                                event.eventTime,
                                event.count,
                                event.params.toString(),
                                event.duration,
                                event.startTime,
                                event.endTime,
                                1,
                                event.eventEpoch,
                                event.eventType
                        });
                AppConfig.getInstance().uniqueEvents.put(event.eventName, currentDate);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "checkUniqueEventDbPer Exception = ", e);
        }
    }

    /**
     * Clears every permanent flag. Because the stored dates are kept, checkUniqueEventDbPer does
     * not flag those names again.
     */
    public void unsetUniqueEventsPer() {
        try {
            DatabaseConnection dbConn = openDatabase();
            ContentValues values = new ContentValues();
            values.put("status", 0);
            SQLiteDatabase db = dbConn.getDatabase();
            int rows = db.update("AgentEventUniquePer", values, null, null);
            if (rows == 0) {
                TalvoNixLogger.debug(tag, "unsetUniqueEventsPer - No data");
            }
        } catch (Exception e) {
            TalvoNixLogger.logException(tag, "unsetUniqueEventsPer Exception = ", e);
        }
    }

    // ============================================================
    // Inner class: DatabaseHelper
    // ============================================================

    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Each helper is built with the class-wide dbVersion, which the SQLiteOpenHelper compares
         * with the version stored in the file.
         */
        DatabaseHelper(Context context, String name) {
            // A null cursor factory selects the default cursors.
            super(context, name, null, dbVersion);
        }

        /**
         * Runs once for a new database file and creates all nine tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The order does not matter, since no table refers to another.
            createEventTable(db);
            createEventCountTable(db);
            createWindowTable(db);
            createSessionTable(db);
            createFlowTable(db);
            createConfigTable(db);
            createEventUniqueTable(db);
            createEventUniquePerTable(db);
            createEventUniqueCusTable(db);
        }

        /**
         * Any version change that reaches here drops everything and rebuilds it. Stored events,
         * sessions, flows and the config row are all lost on an upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops must come before onCreate, or the create statements would fail on tables that
            // already exist.
            dropAllTables(db);
            onCreate(db);
        }

        /**
         * This list must name the same tables that onCreate creates, or an upgrade leaves old
         * tables behind or fails to recreate them.
         */
        private void dropAllTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS AgentEvent");
            db.execSQL("DROP TABLE IF EXISTS AgentEventCountInfo");
            db.execSQL("DROP TABLE IF EXISTS AgentWindow");
            db.execSQL("DROP TABLE IF EXISTS AgentSession");
            db.execSQL("DROP TABLE IF EXISTS AgentFlow");
            db.execSQL("DROP TABLE IF EXISTS AgentConfig");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUnique");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUniquePer");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUniqueCus");
        }
    }

    // ============================================================
    // Inner class: DatabaseConnection
    // ============================================================

    class DatabaseConnection {
        /**
         * Replaced by getDatabase whenever the probe query fails.
         */
        private SQLiteDatabase database;
        /**
         * Closed and replaced together with the database in getDatabase.
         */
        private DatabaseHelper helper;
        /**
         * Used only in the constructor to save the database version.
         */
        PrefsWriter prefs;
        private Context context = null;
        private String dbName = null;

        /**
         * Runs inside openDatabase's lock. The context and name are kept so getDatabase can build
         * a new helper later.
         */
        DatabaseConnection(Context context, String dbName) {
            this.context = context;
            this.dbName = dbName;
            DatabaseHelper dbHelper = new DatabaseHelper(context, dbName);
            helper = dbHelper;
            SQLiteOpenHelper sqliteHelper = dbHelper;
            // Opening here runs onCreate or onUpgrade on the spot if the file needs it, so the
            // first database call of the process pays that cost.
            database = sqliteHelper.getWritableDatabase();
            prefs = new PrefsWriter(context);
            // Written after the database opened without an exception, so the saved version belongs
            // to a database that was actually opened.
            prefs.saveDbVersion(AgentDatabase.dbVersion);
        }

        /**
         * Returns true when a query on AgentConfig runs without throwing. The cursor is closed at
         * once, because only the success matters.
         */
        private boolean isConfigTableReadable() {
            boolean result = false;
            String sql = "select * from AgentConfig";
            try {
                // An empty string array means the query has no bound arguments.
                database.rawQuery(sql, new String[0]).close();
                result = true;
            } catch (Exception e) {
                TalvoNixLogger.logException(tag, "Fail to query AgentConfig", e);
            }
            return result;
        }

        /**
         * Called before nearly every statement, so each operation also pays for one probe query,
         * and methods that call it twice probe twice.
         */
        public SQLiteDatabase getDatabase() {
            // When AgentConfig cannot be queried, the old helper is closed and a new one opens the
            // file again, so the helper gets another chance to create or upgrade the tables.
            if (!isConfigTableReadable()) {
                helper.close();
                DatabaseHelper freshHelper = new DatabaseHelper(context, dbName);
                helper = freshHelper;
                SQLiteOpenHelper sqliteHelper = freshHelper;
                // The probe is not repeated, so the new handle is returned even if AgentConfig
                // still cannot be read.
                database = sqliteHelper.getWritableDatabase();
            }
            // The same handle is returned while the probe keeps succeeding.
            return database;
        }
    }
}
