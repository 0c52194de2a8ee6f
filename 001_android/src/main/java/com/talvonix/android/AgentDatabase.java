/*
 * Keeps a local queue in one SQLite database: timed events, screen windows, sessions and user-flow
 * records. It also holds a single configuration row and three tables that decide whether a named
 * event counts as unique per day, once ever, or per time interval. Every operation goes through
 * the one AgentDatabase from getInstance and then through getConnection. That call lazily builds a
 * DatabaseConnection whose helper creates or rebuilds the eight tables, and getDatabase probes it
 * before each statement. Writers add rows, update methods close them by setting an end time, and
 * the get methods return only closed or status-1 rows so a caller can report them and then delete
 * or reset them. State shared with AppConfig includes the context, locationTime, the uniqueEvents
 * map, eventCount and the isEventAlreadyFired flag.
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
 * Lazily created singleton that keeps events, windows, sessions, flows, the config row and three
 * kinds of unique events in one SQLite file. Each operation catches and logs its own exceptions,
 * so callers never see a failure. A read that fails part way returns the rows it had already
 * collected.
 */
class AgentDatabase {
    /**
     * Stays -1 until insertSession runs. After that it holds the millisecond timestamp used as
     * that session's row key, and updateSession targets only that row.
     */
    private long currentSessionId = -1;
    /**
     * The single shared instance, created on the first getInstance call. All table access goes
     * through it and through its one cached connection field.
     */
    private static AgentDatabase instance;
    
    /**
     * Creates the instance on the first call and returns the same object afterwards. The
     * constructor takes no context, so the database file is not touched until an operation calls
     * getConnection.
     */
    public static AgentDatabase getInstance() {
        if (instance == null) {
            instance  = new AgentDatabase();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object. Nothing is opened here.
     */
    private AgentDatabase() {}
    
    /**
     * Each call opens its own connection through getConnection. A failure is logged and the event
     * is dropped.
     */
    void insertEvent(Event event) {
        try {
            // getConnection hands back the cached connection, opening the database on first use.
            // getDatabase then probes it before the statement runs.
            DatabaseConnection connection = getConnection();
            // Values are bound as parameters, so quotes in names or JSON text need no escaping.
            // params is stored as the JSONArray's string form, which the get methods parse back.
            // If event.end is 0 or less, the row stays hidden from getAllEvents until updateEvent
            // writes a positive eend.
            connection.getDatabase().execSQL(
                    "insert into AgentEvent(ename, edate, etime, eparams, eduration, estart, eend) values(?,?,?,?,?,?,?)",
                    new Object[] {
                        event.name,
                        event.date,
                        event.time,
                        event.params.toString(),
                        event.duration,
                        event.start,
                        event.end });
        } catch (Exception e) {
            AppLogger.logError("Couldn't add event", e);
        }
    }

    /**
     * getInstance returns this same object, because the constructor is private. The wrapped insert
     * catches its own exceptions, so this outer catch only sees what escapes it.
     */
    void addUniqueEvent(Event event) {
        try {
            // Delegation keeps the per-day rules in insertUniqueEvent. This method adds only a
            // second logging catch around it.
            AgentDatabase.getInstance().insertUniqueEvent(event);
        } catch (Exception e) {
            AppLogger.logError("Couldn't addUniques events", e);
        }
    }

    /**
     * Wrapper around insertPermanentUniqueEvent, which stores each name once under a constant
     * date. Failures are logged here, never rethrown.
     */
    void addPermanentUniqueEvent(Event event) {
        try {
            AgentDatabase.getInstance().insertPermanentUniqueEvent(event);
        } catch (Exception e) {
            AppLogger.logError("Couldn't addUniques permanent events", e);
        }
    }

    /**
     * Wrapper around insertCustomUniqueEvent, whose repeat rule depends on
     * AppConfig.customUniqueTime and the isEventAlreadyFired flag.
     */
    void addCustomUniqueEvent(Event event) {
        try {
            AgentDatabase.getInstance().insertCustomUniqueEvent(event);
        } catch (Exception e) {
            AppLogger.logError("Couldn't addUniques Custom events", e);
        }
    }

    /**
     * Deletes by the autoincrement eventId, which getAllEvents reads back into Event.id. An id
     * that matches no row deletes nothing and raises no error.
     */
    void deleteEvent(Event event) {
        try {
            DatabaseConnection connection = getConnection();
            connection.getDatabase().execSQL(
                    "delete from AgentEvent where eventId = ?",
                    new Object[] { event.id }
            );
        } catch (Exception e) {
            AppLogger.logError("Couldn't delete Event", e);
        }
    }

    /**
     * deleteEvent catches per row, so one failed delete does not stop the rest. A null or empty
     * list does nothing.
     */
    void deleteEvents(List<Event> list) {
        try {
            if (list != null && !list.isEmpty()) {
                for (Event event : list) {
                    deleteEvent(event);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Couldn't delete Events", e);
        }
    }

    /**
     * Closes every still-open row with this name, not just the newest one. Rows that already have
     * a positive eend keep it.
     */
    void updateEvent(String name, long end) {
        try {
            DatabaseConnection connection = getConnection();
            // Passing an end of 0 or less leaves the rows open, because getAllEvents reads only
            // rows with eend above 0. Rows closed earlier are never overwritten by a later call
            // with the same name.
            connection.getDatabase().execSQL(
                    "update AgentEvent set eend = ? where ename = ? and eend <= 0",
                    new Object[] {
                            end,
                            name
                    }
            );
        } catch (Exception e) {
            AppLogger.logError("Couldn't update Event", e);
        }
    }

    /**
     * Returns only closed events (eend > 0). Their durations are recomputed from start and end,
     * not taken from the stored eduration.
     */
    List<Event> getAllEvents() {
        // Created before the try, so any failure part way still returns this list with whatever
        // rows were read.
        List<Event> eventList = new ArrayList<>();
        try {
            DatabaseConnection connection = getConnection();
            // Open rows with eend 0 or negative stay in the table and are picked up by a later
            // call once closed.
            Cursor cursor = connection.getDatabase().rawQuery(
                    "select * from AgentEvent where eend > 0",
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Event result = new Event();
                    // Column indexes are looked up by name on every row, so the column order of
                    // select * does not matter.
                    result.id = cursor.getInt(cursor.getColumnIndex("eventId"));
                    result.name = cursor.getString(cursor.getColumnIndex("ename"));
                    // edate and etime are copied as stored text. This table's dates are never
                    // parsed in this class.
                    result.date = cursor.getString(cursor.getColumnIndex("edate"));
                    result.time = cursor.getString(cursor.getColumnIndex("etime"));
                    // eduration is read, but the loop below overwrites it for every row whose end
                    // is above 1.
                    result.duration =
                            cursor.getInt(cursor.getColumnIndex("eduration"));
                    result.start =
                            cursor.getLong(cursor.getColumnIndex("estart"));
                    result.end =
                            cursor.getLong(cursor.getColumnIndex("eend"));

                    // If eparams does not parse, the row is still returned, with params left as
                    // new Event() set it.
                    try {
                        result.params = new JSONArray(
                                cursor.getString(cursor.getColumnIndex("eparams")));

                        // Logs the params of each row read, so log volume grows with the number of
                        // closed events.
                        AppLogger.log("findAllEvent" + result.params);
                    } catch (JSONException e) {
                        AppLogger.logError("fail to get event params in JSON", e);
                    }

                    eventList.add(result);
                }

                // Reached only when the loop finishes. An exception inside the loop goes to the
                // outer catch, which returns the events collected so far.
                cursor.close();
            }

            // duration in seconds, at least 1
            for (Event event : eventList) {
                if (event.end > 1) {
                    // Integer division truncates. For example, start 10000 and end 12500 gives 2
                    // seconds, and end 10400 gives 0, which becomes 1 below. The end > 1 guard
                    // leaves the stored duration untouched for rows without a real end.
                    event.duration = (int)((event.end -  event.start) / 1000);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Exception thrown on finding All Events", e);
        }
        return eventList;
    }

    /**
     * Returns only rows marked status 1, meaning not yet reported since the last
     * resetUniqueEvents. Durations follow the same rule as getAllEvents.
     */
    List<Event> getUniqueEvents() {
        List<Event> eventList = new ArrayList<>();
        try {
            DatabaseConnection connection = getConnection();
            // The date plays no part here. Status alone decides, and the insert and update paths
            // of insertUniqueEvent are what set it to 1.
            Cursor cursor = connection.getDatabase().rawQuery(
                    "select * from AgentEventUnique where status = 1",
                    null
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Event result = new Event();
                    // This id is the AgentEventUnique row id. Its sequence is separate from
                    // AgentEvent's eventId.
                    result.id = cursor.getInt(cursor.getColumnIndex("eventId"));
                    result.name = cursor.getString(cursor.getColumnIndex("ename"));
                    result.date = cursor.getString(cursor.getColumnIndex("edate"));
                    result.time = cursor.getString(cursor.getColumnIndex("etime"));
                    result.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    result.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    result.end = cursor.getLong(cursor.getColumnIndex("eend"));

                    // Same parsing as getAllEvents, without logging the parsed params.
                    try {
                        result.params = new JSONArray(
                                cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        AppLogger.logError("fail to get unique event params in JSON", e);
                    }

                    eventList.add(result);
                }

                cursor.close();
            }

            // Same recomputation as getAllEvents: whole seconds between start and end, raised to
            // at least 1.
            for (Event event : eventList) {
                if (event.end > 1) {
                    event.duration = (int)((event.end - event.start) / 1000);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Exception thrown on finding All Unique Events", e);
        }

        return eventList;
    }

    /**
     * Permanent unique events with status 1. Cleared by resetUniquePerEvents.
     */
    List<Event> getUniquePerEvents() {
        List<Event> eventList = new ArrayList<>();
        try {
            DatabaseConnection connection = getConnection();
            // A stored name gets status 1 from its first insert until resetUniquePerEvents. The
            // constant date means insertPermanentUniqueEvent does not raise it to 1 again, so each
            // name is normally reported once.
            Cursor cursor = connection.getDatabase().rawQuery(
                    "select * from AgentEventUniquePer where status = 1", null
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Event result = new Event();
                    result.id = cursor.getInt(cursor.getColumnIndex("eventId"));
                    result.name = cursor.getString(cursor.getColumnIndex("ename"));
                    result.date = cursor.getString(cursor.getColumnIndex("edate"));
                    result.time = cursor.getString(cursor.getColumnIndex("etime"));
                    result.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    result.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    result.end = cursor.getLong(cursor.getColumnIndex("eend"));

                    try {
                        result.params = new JSONArray(
                                cursor.getString(cursor.getColumnIndex("eparams"))
                        );
                    } catch (JSONException e) {
                        AppLogger.logError("fail to get unique event params in JSON", e);
                    }

                    eventList.add(result);
                }

                cursor.close();
            }

            // Same whole-second rule as getAllEvents. Rows inserted with end 0 keep the stored
            // eduration.
            for (Event event : eventList) {
                if (event.end > 1) {
                    event.duration = (int)((event.end -  event.start) / 1000);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Exception thrown on finding All Unique Events", e);
        }
        return eventList;
    }

    /**
     * Custom unique events with status 1. Cleared by resetCustomUniqueEvents.
     */
    List<Event> getCustomUniqueEvents() {
        List<Event> eventList = new ArrayList<>();
        try {
            DatabaseConnection connection = getConnection();
            // Status 1 is written only by the insert paths of insertCustomUniqueEvent. Its
            // interval refresh rewrites edate and etime but leaves status as it was.
            Cursor cursor  = connection.getDatabase().rawQuery(
                    "select * from AgentEventUniqueCus where status = 1", null
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Event result = new Event();
                    result.id = cursor.getInt(cursor.getColumnIndex("eventId"));
                    result.name = cursor.getString(cursor.getColumnIndex("ename"));
                    result.date = cursor.getString(cursor.getColumnIndex("edate"));
                    // In this table edate and etime hold yy-MM-dd and HH:mm:ss text written by
                    // insertCustomUniqueEvent, not values taken from the Event.
                    result.time = cursor.getString(cursor.getColumnIndex("etime"));
                    result.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    result.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    result.end = cursor.getLong(cursor.getColumnIndex("eend"));

                    try {
                        result.params = new JSONArray(
                                cursor.getString(cursor.getColumnIndex("eparams"))
                        );
                    } catch (JSONException e) {
                        AppLogger.logError(
                                "fail to get unique event params in JSON",
                                e
                        );
                    }

                    eventList.add(result);
                }

                cursor.close();
            }

            // eend is whatever the caller put in the Event at insert time. The custom path never
            // updates it later.
            for (Event event : eventList) {
                if (event.end > 1) {
                    event.duration = (int)((event.end - event.start) / 1000);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Exception thrown on finding All Custom Unique Events", e);
        }
        return eventList;
    }

    /**
     * Deletes by windowId. An id that matches no row is a no-op.
     */
    void deleteWindow(SessionRecord window) {
        try {
            DatabaseConnection connection = getConnection();
            connection.getDatabase().execSQL(
                    "delete from AgentWindow where windowId = ?",
                    new Object[] { window.id }
            );
        } catch (Exception e) {
            AppLogger.logError("Couldn't delete window", e);
        }
    }

    /**
     * Each deleteWindow catches its own exception, so the loop always reaches every entry.
     */
    void deleteWindows(List<SessionRecord> list) {
        try {
            // A null or empty list skips the loop entirely.
            if (list != null && !list.isEmpty()) {
                for (SessionRecord window : list) {
                    deleteWindow(window);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Couldn't delete windows", e);
        }
    }

    /**
     * Like updateEvent, this sets the end on every open window (wend <= 0) with this name.
     */
    void updateWindow(String wname, long wend) {
        try {
            DatabaseConnection connection = getConnection();
            // A wend of 0 or less leaves matching rows open, and getAllWindows keeps skipping
            // them.
            connection.getDatabase().execSQL(
                    "update AgentWindow set wend = ? where wname = ? and wend <= 0",
                    new Object[] {
                            wend,
                            wname
                    }
            );
        } catch (Exception e) {
            AppLogger.logError("Exception thrown on updateWindow", e);
        }
    }

    /**
     * Only closed windows (wend > 0) are returned. Their durations are whole seconds, at least 1,
     * as in getAllEvents.
     */
    List<SessionRecord> getAllWindows() {
        List<SessionRecord> list = new ArrayList<>();
        try {
            DatabaseConnection connection = getConnection();
            // Windows still open stay queued until a later updateWindow closes them.
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentWindow where wend > 0", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SessionRecord window = new SessionRecord();
                    // Every column is looked up by name, as in the event readers.
                    window.id = cursor.getInt(cursor.getColumnIndex("windowId"));
                    window.name = cursor.getString(cursor.getColumnIndex("wname"));
                    window.referer = cursor.getString(cursor.getColumnIndex("wreferer"));
                    window.date = cursor.getString(cursor.getColumnIndex("wdate"));
                    window.hour = cursor.getString(cursor.getColumnIndex("whour"));
                    window.duration = cursor.getInt(cursor.getColumnIndex("wduration"));
                    window.start = cursor.getLong(cursor.getColumnIndex("wstart"));
                    window.end = cursor.getLong(cursor.getColumnIndex("wend"));

                    list.add(window);
                }

                cursor.close();
            }

            for (SessionRecord window : list) {
                // The query already requires wend above 0, so the only closed row that skips
                // recomputation has a wend of exactly 1, and it keeps its stored wduration.
                if (window.end > 1) {
                    window.duration = (int)((window.end -  window.start) / 1000);
                    if (window.duration <= 0) {
                        window.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Couldn't add windows", e);
        }
        return list;
    }

    /**
     * Deleting rows with a missing start or end first discards sessions from earlier runs that
     * never got closed by updateSession. The new row may itself have send 0 until updateSession
     * runs.
     */
    void insertSession(Session session) {
        try {
            DatabaseConnection connection = getConnection();
            // Runs before the insert, so the new row, even if inserted with send 0, survives until
            // the next insertSession.
            connection.getDatabase().execSQL(
                    "delete from AgentSession where sstart <= 0 or send <= 0"
            );

            // The id is the wall clock in milliseconds. AgentSession has no primary key, so two
            // inserts in the same millisecond produce two rows with the same id, and both are
            // deleted together.
            currentSessionId = System.currentTimeMillis();
            // sessionId is bound from currentSessionId, not from session.id. The Session passed in
            // is not changed, so callers see the id only through getAllSessions.
            connection.getDatabase().execSQL(
                    "insert into AgentSession(sessionId, sdate, stime, sduration, sstart, send) values(?,?,?,?,?,?)",
                    new Object[] {
                            currentSessionId,
                            session.date,
                            session.time,
                            session.duration,
                            session.start,
                            session.end
                    }
            );

            AppLogger.log("create session with id=" + currentSessionId);
        } catch (Exception e) {
            AppLogger.logError("Couldn't add session", e);
        }
    }

    void deleteSession(Session session) {
        try {
            DatabaseConnection connection = getConnection();
            // Logged before the delete, so the line appears even when the delete then fails.
            AppLogger.log("delete session with id=" + session.id);
            connection.getDatabase().execSQL(
                    "delete from AgentSession where sessionId = ?",
                    new Object[] { session.id }
            );
        } catch (Exception e) {
            AppLogger.logError("Couldn't delete session", e);
        }
    }

    /**
     * Each deleteSession catches its own errors, so one failed delete does not stop the loop. A
     * null or empty list does nothing.
     */
    void deleteSessions(List<Session> list) {
        try {
            if (list != null && !list.isEmpty()) {
                for (Session session : list) {
                    deleteSession(session);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Couldn't delete Sessions", e);
        }
    }

    /**
     * Writes to the row created by the last insertSession in this process. Before any
     * insertSession, the id is -1, and only a row with that id would change.
     */
    void updateSession(long send) {
        try {
            DatabaseConnection connection = getConnection();
            // Only send changes. sduration keeps its inserted value, and getAllSessions recomputes
            // the duration anyway. currentSessionId lives only in this object, so after a process
            // restart it is -1 until insertSession runs again.
            connection.getDatabase().execSQL(
                    "update AgentSession set send = ? where sessionId = ?",
                    new Object[] {
                            send,
                            currentSessionId
                    }
            );
        } catch (Exception e) {
            AppLogger.logError("Couldn't update Session", e);
        }
    }

    /**
     * The query admits only send > 0, so the duration is always recomputed here without the end
     * guard used for events. For example, start 5000 and end 65000 gives 60. A result of 0 or less
     * becomes 1.
     */
    List<Session> getAllSessions() {
        List<Session> list = new ArrayList<>();
        try {
            DatabaseConnection connection = getConnection();
            // A session whose send is still 0 is never returned here, and the next insertSession
            // deletes it.
            Cursor cursor = connection.getDatabase().rawQuery(
                    "select * from AgentSession where send > 0",
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Session session = new Session();
                    // Read with getLong because sessionId holds a millisecond timestamp, which
                    // does not fit in an int.
                    session.id =
                            cursor.getLong(cursor.getColumnIndex("sessionId"));
                    session.date = cursor.getString(cursor.getColumnIndex("sdate"));
                    session.time = cursor.getString(cursor.getColumnIndex("stime"));
                    session.duration =
                            cursor.getInt(
                                    cursor.getColumnIndex("sduration")
                            );
                    session.start =
                            cursor.getLong(cursor.getColumnIndex("sstart"));
                    session.end =
                            cursor.getLong(cursor.getColumnIndex("send"));

                    list.add(session);
                }

                cursor.close();
            }

            for (Session session : list) {
                session.duration = (int)((session.end -  session.start) / 1000);
                if (session.duration <= 0) {
                    session.duration = 1;
                }
            }
        } catch (Exception e) {
            AppLogger.logError("Exception thrown from findAllSession", e);
        }
        return list;
    }

    /**
     * eventCount grows only after the insert returns. A failed insert leaves the count unchanged.
     */
    void insertFlow(ActionTransaction flow) {
        try {
            DatabaseConnection connection = getConnection();
            // ftime is stored as given. getAllFlows later returns only flows whose ftime is below
            // AppConfig.locationTime.
            connection.getDatabase().execSQL(
                    "insert into AgentFlow(fcontent, ftime) values(?,?)",
                    new Object[] {
                            flow.content,
                            flow.time
                    }
            );

            AppLogger.log("Check-User-Flow" + flow);

            // The counter lives in the shared AppConfig object, and saveConfig does not store it.
            // It counts successful inserts made in this process.
            AppConfig.getInstance().eventCount++;
        } catch (Exception e) {
            AppLogger.logError("Couldn't add flow", e);
        }
    }

    void deleteFlow(ActionTransaction flow) {
        try {
            DatabaseConnection connection = getConnection();
            // Deletes by the flowId that getAllFlows read back into the flow. An id with no row
            // deletes nothing.
            connection.getDatabase().execSQL(
                    "delete from AgentFlow where flowId = ?",
                    new Object[] { flow.id }
            );
        } catch (Exception e) {
            AppLogger.logError("Couldn't delete Flow", e);
        }
    }

    void deleteFlowById(ActionTransaction flow, int id) {
        try {
            DatabaseConnection connection = getConnection();
            // The row is chosen by the id argument. An id with no matching row deletes nothing.
            connection.getDatabase().execSQL(
                    "delete from AgentFlow where flowId = ?",
                    new Object[] { id }
            );
        } catch (Exception e) {
            AppLogger.logError("Couldn't delete Flow", e);
        }
    }

    /**
     * There is no catch here because deleteFlow handles its own exceptions.
     */
    void deleteFlows(List<ActionTransaction> list) {
        // A null or empty list does nothing.
        if (list != null && !list.isEmpty()) {
            for (ActionTransaction flow : list) {
                deleteFlow(flow);
            }
        }
    }

    /**
     * Only flows with ftime strictly below locationTime are returned. The bound string is compared
     * with the integer column numerically, because SQLite applies the column's numeric affinity to
     * it.
     */
    List<ActionTransaction> getAllFlows() {
        List<ActionTransaction> list = new ArrayList<>();
        try {
            DatabaseConnection connection = getConnection();
            // locationTime is read from AppConfig on every call, and flows at or after it stay
            // queued. For example, with locationTime 5000, a flow with ftime 4999 is returned and
            // one with 5000 is not.
            Cursor cursor = connection.getDatabase().rawQuery(
                    "select * from AgentFlow where ftime < ?",
                    new String[] { String.valueOf(AppConfig.getInstance().locationTime) }
            );

            // The query has no order by, so flows come back in whatever order SQLite yields them.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ActionTransaction flow = new ActionTransaction();
                    flow.id = cursor.getInt(cursor.getColumnIndex("flowId"));
                    flow.content = cursor.getString(cursor.getColumnIndex("fcontent"));
                    flow.time = cursor.getLong(cursor.getColumnIndex("ftime"));

                    list.add(flow);
                }

                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.logError("Exception thrown from findAllFlow", e);
        }
        return list;
    }

    /**
     * Cached connection shared by every operation of the singleton. It is null until the first
     * getConnection call.
     */
    private DatabaseConnection connection;

    /**
     * The first call builds the helper and opens the database for writing; later calls reuse it.
     * The lock covers only that construction, not the SQL run on the returned connection.
     */
    private synchronized DatabaseConnection getConnection() {
        // The constructor opens the database using AppConfig's context. If opening throws, the
        // field stays null, the calling operation's catch logs it, and the next call tries again.
        if (connection == null) {
            connection = new DatabaseConnection(
                    AppConfig.getInstance().context,
                    "PepperAgent.db");
        }
        return connection;
    }

    /**
     * An ename can appear on many rows. updateEvent closes all open rows that share it.
     */
    private static void createEventTable(SQLiteDatabase db) {
        db.execSQL(
                "create table AgentEvent (eventId integer primary key autoincrement, " +
                "ename text, " +
                "edate text, " +
                "etime text, " +
                "eparams text, " +
                "eduration integer DEFAULT 0, " +
                "estart integer DEFAULT 0, " +
                "eend integer DEFAULT 0);"
        );
    }

    private static void createUniqueEventTable(SQLiteDatabase db) {
        // status 1 marks a row to report. 0 marks one already reported or a same-day repeat kept
        // unreported.
        db.execSQL("create table AgentEventUnique (eventId integer primary key autoincrement, " +
                "ename text, " +
                "edate text, " +
                "etime text, " +
                "eparams text, " +
                "eduration integer DEFAULT 0, " +
                "estart integer DEFAULT 0, " +
                "eend integer DEFAULT 0, " +
                "status integer DEFAULT 0);"
        );
    }

    private static void createUniquePerEventTable(SQLiteDatabase db) {
        // Same layout as AgentEventUnique. Here edate always holds the constant date written by
        // insertPermanentUniqueEvent.
        db.execSQL("create table AgentEventUniquePer (eventId integer primary key autoincrement, " +
                "ename text, " +
                "edate text, " +
                "etime text, " +
                "eparams text, " +
                "eduration integer DEFAULT 0, " +
                "estart integer DEFAULT 0, " +
                "eend integer DEFAULT 0, " +
                "status integer DEFAULT 0);"
        );
    }

    private static void createCustomUniqueEventTable(SQLiteDatabase db) {
        // Same layout again. edate and etime here are joined and parsed back by
        // insertCustomUniqueEvent, so their formats must not change.
        db.execSQL("create table AgentEventUniqueCus (eventId integer primary key autoincrement, " +
                "ename text, " +
                "edate text, " +
                "etime text, " +
                "eparams text, " +
                "eduration integer DEFAULT 0, " +
                "estart integer DEFAULT 0, " +
                "eend integer DEFAULT 0, " +
                "status integer DEFAULT 0);"
        );
    }

    private static void createWindowTable(SQLiteDatabase db) {
        // wstart and wend default to 0. updateWindow recognizes an open window by that, and
        // getAllWindows hides it.
        db.execSQL("create table AgentWindow (windowId integer primary key autoincrement, " +
                "wname text, " +
                "wreferer text, " +
                "wdate text, " +
                "whour text, " +
                "wduration integer DEFAULT 0, " +
                "wstart integer DEFAULT 0, " +
                "wend integer DEFAULT 0);"
        );
    }

    /**
     * This table has no primary key. sessionId comes only from insertSession, and the default 0
     * applies when a row is written without it.
     */
    private static void createSessionTable(SQLiteDatabase db) {
        db.execSQL("create table AgentSession (sessionId integer DEFAULT 0, " +
                "sdate text, " +
                "stime text, " +
                "sduration integer DEFAULT 0, " +
                "sstart integer DEFAULT 0, " +
                "send integer DEFAULT 0);"
        );
    }

    private static void createFlowTable(SQLiteDatabase db) {
        // flowId is the key that deleteFlow and deleteFlowById match on.
        db.execSQL("create table AgentFlow (flowId integer primary key autoincrement, " +
                "fcontent text, " +
                "ftime integer DEFAULT 0);"
        );
    }

    /**
     * The column names do not all match the AppConfig fields they hold (gaid holds advertisingId,
     * name holds campaignName, and so on). loadConfig, saveConfig and the
     * insert there must all keep the same pairing.
     */
    private static void createConfigTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append(
                "create table AgentConfig (id integer primary key autoincrement, ");

        builder.append("user_id text, ");
        builder.append("log_upload_url text, ");
        builder.append("referrer text,  ");
        builder.append("gaid text, ");
        builder.append("installSource text, ");
        builder.append("installTime text, ");
        // calledBrowser and the three flag columns below hold 0 or 1, and loadConfig treats only 1
        // as true.
        builder.append("calledBrowser INTEGER DEFAULT 0, ");
        builder.append("fcmToken text, ");
        builder.append("uninstallFlag INTEGER DEFAULT 0 ,");
        builder.append("deepLinkFlag INTEGER DEFAULT 0,");
        builder.append("isEventAlreadyFired INTEGER DEFAULT 0 ,");
        builder.append("channelId integer , ");
        builder.append("campaignId integer, ");
        builder.append("paid integer, ");
        builder.append("clickId text, ");
        builder.append("name text");

        builder.append(");");
        // Creates the table empty. The first saveConfig inserts its only row.
        db.execSQL(builder.toString());
    }

    /**
     * userId and logUploadUrl are reset before reading. With no config row, or on any error, they
     * keep null and SdkUtils.logUrl, and the other fields keep their previous values. Only the
     * first row is read.
     */
    public void loadConfig(AppConfig config) {
        config.userId = null;
        config.logUploadUrl = SdkUtils.logUrl;

        try {
            DatabaseConnection connection = getConnection();
            // This is the same table DatabaseConnection.isValid probes, so losing it makes every
            // operation reopen the database.
            Cursor c = connection.getDatabase().rawQuery("select * from AgentConfig", null);
            if (c != null) {
                // No loop: if the table ever held several rows, only the first would be loaded.
                if (c.moveToNext()) {
                    config.userId =
                            c.getString(c.getColumnIndex("user_id"));
                    config.logUploadUrl =
                            c.getString(c.getColumnIndex("log_upload_url"));
                    config.installReferrer =
                            c.getString(c.getColumnIndex("referrer"));
                    config.advertisingId =
                            c.getString(c.getColumnIndex("gaid"));
                    config.installSource =
                            c.getString(c.getColumnIndex("installSource"));
                    config.installTime =
                            c.getString(c.getColumnIndex("installTime"));
                    // Flags are stored as integers. Only an exact 1 reads back as true.
                    config.calledBrowser =
                            c.getInt(c.getColumnIndex("calledBrowser")) == 1;
                    config.fcmToken =
                            c.getString(c.getColumnIndex("fcmToken"));
                    config.uninstallFlag =
                            c.getInt(c.getColumnIndex("uninstallFlag")) == 1;
                    config.deepLinkFlag =
                            c.getInt(c.getColumnIndex("deepLinkFlag")) == 1;
                    config.isEventAlreadyFired =
                            c.getInt(c.getColumnIndex("isEventAlreadyFired")) == 1;
                    config.channelId =
                            c.getInt(c.getColumnIndex("channelId"));
                    config.campaignId =
                            c.getInt(c.getColumnIndex("campaignId"));
                    config.paid =
                            c.getInt(c.getColumnIndex("paid"));
                    config.clickId =
                            c.getString(c.getColumnIndex("clickId"));
                    config.campaignName =
                            c.getString(c.getColumnIndex("name"));
                }

                c.close();
            }
        } catch (Exception e) {
            AppLogger.logError("fail to load config", e);
        }
    }

    /**
     * Treated as a single-row table. The update has no where clause, so it rewrites every row, and
     * the insert runs only when the table is empty.
     */
    public void saveConfig(AppConfig config) {
        try {
            // Converted by hand to 0 or 1. The other booleans go into ContentValues directly.
            int calledBrowser = 0;
            if (config.calledBrowser) {
                calledBrowser = 1;
            }
            DatabaseConnection connection = getConnection();
            ContentValues values = new ContentValues();

            // Keys must match the AgentConfig column names. An unknown key makes update throw, and
            // the save is then only logged.
            values.put("user_id", config.userId);
            values.put("log_upload_url", config.logUploadUrl);
            values.put("referrer", config.installReferrer);
            values.put("gaid", config.advertisingId);
            values.put("installSource", config.installSource);
            values.put("installTime", config.installTime);
            values.put("calledBrowser", calledBrowser);
            values.put("fcmToken", config.fcmToken);
            // Boolean values are stored as 1 or 0, which is what loadConfig tests for.
            values.put("uninstallFlag", config.uninstallFlag);
            values.put("deepLinkFlag", config.deepLinkFlag);
            values.put("isEventAlreadyFired", config.isEventAlreadyFired);
            values.put("channelId", config.channelId);
            values.put("campaignId", config.campaignId);
            values.put("paid", config.paid);
            values.put("clickId", config.clickId);
            values.put("name", config.campaignName);

            // insert the single config row if there was none to update
            int count = connection.getDatabase().update("AgentConfig", values, null, null);
            if (count == 0) {
                // SQLite matches column names case-insensitively, so calledbrowser refers to the
                // calledBrowser column.
                connection.getDatabase().execSQL(
                        "insert into AgentConfig(user_id, log_upload_url, referrer, gaid, installSource, installTime, calledbrowser, fcmToken, uninstallFlag,deepLinkFlag,isEventAlreadyFired,channelId,campaignId,paid,clickId,name) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?)",
                        new Object[] {
                            config.userId,
                            config.logUploadUrl,
                            config.installReferrer,
                            config.advertisingId,
                            config.installSource,
                            config.installTime,
                            calledBrowser,
                            config.fcmToken,
                            config.uninstallFlag,
                            config.deepLinkFlag,
                            config.isEventAlreadyFired,
                            config.channelId,
                            config.campaignId,
                            config.paid,
                            config.clickId,
                            config.campaignName }
                );
            }
        } catch (Exception e) {
            AppLogger.logError("fail to save config", e);
        }
    }

    /**
     * Allows one report per name per day. An existing row with another date is moved to today and
     * marked status 1. A row already dated today is left as it is, so a repeat on the same day is
     * not reported again.
     */
    public void insertUniqueEvent(Event event) {
        try {
            // Compared by exact string equality with SdkUtils.getDate, so a stored date in any
            // other format always counts as a new day.
            String currentDate = SdkUtils.getDate();
            DatabaseConnection connection = getConnection();

            // Only the first matching row's edate is examined, even though the insert paths can
            // leave several rows for one name.
            Cursor cursor = connection.getDatabase().rawQuery(
                    "select * from AgentEventUnique where ename=?",
                    new String[] { String.valueOf(event.name) });
            if (cursor != null && cursor.moveToNext()) {
                String queryDate = cursor.getString(cursor.getColumnIndex("edate"));
                // A null stored edate throws here. The outer catch logs it, and nothing is written
                // for this event.
                if (!queryDate.equals(currentDate)) {
                    ContentValues map = new ContentValues();
                    map.put("edate", currentDate);
                    map.put("status", 1);
                    // Rewrites every row with this name, so all of them move to today and become
                    // reportable together. For example, a row from day A reset to status 0 is set
                    // to day B and status 1 on the first call of day B. A second call on day B
                    // finds the dates equal and writes nothing.
                    int count = connection.getDatabase().update("AgentEventUnique", map, "ename=?", new String[] { String.valueOf(event.name) });
                    if (count == 0) {
                        connection.getDatabase().execSQL(
                                "insert into AgentEventUnique(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                                new Object[] {
                                        event.name,
                                        currentDate,
                                        event.time,
                                        event.params.toString(),
                                        event.duration,
                                        event.start,
                                        event.end,
                                        1
                                }
                        );
                    }

                    // Keeps the in-memory map on the same date as the table, so the fallback
                    // branch below agrees with it.
                    AppConfig.getInstance().uniqueEvents.put(event.name, currentDate);
                }
            } else {
                // With no row in the table, the in-memory uniqueEvents map decides. A different
                // stored date still counts as a new day.
                if (AppConfig.getInstance().uniqueEvents.containsKey(event.name)) {
                    String storeDate = AppConfig.getInstance().uniqueEvents.get(event.name);
                    if (!storeDate.equals(currentDate)) {
                        ContentValues map = new ContentValues();
                        map.put("edate", currentDate);
                        map.put("status", 1);

                        // The select just found no row for this name, so this normally changes
                        // nothing and the insert below runs with status 1.
                        int count = connection.getDatabase().update("AgentEventUnique", map, "ename=?", new String[] { String.valueOf(event.name) });
                        if (count == 0) {
                            connection.getDatabase().execSQL(
                                    "insert into AgentEventUnique(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                                    new Object[] {
                                            event.name,
                                            currentDate,
                                            event.time,
                                            event.params.toString(),
                                            event.duration,
                                            event.start,
                                            event.end,
                                            1
                                    }
                            );
                        }

                        AppConfig.getInstance().uniqueEvents.put(event.name, currentDate);
                    } else {
                        // Same day according to the in-memory map: the row is recorded with status
                        // 0, so getUniqueEvents will not return it.
                        connection.getDatabase().execSQL(
                                "insert into AgentEventUnique(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                                new Object[] {
                                        event.name,
                                        currentDate,
                                        event.time,
                                        event.params.toString(),
                                        event.duration,
                                        event.start,
                                        event.end,
                                        0
                                }
                        );
                    }
                } else {
                    // First time this name is seen anywhere: stored as reportable and remembered
                    // in uniqueEvents under today's date.
                    connection.getDatabase().execSQL(
                            "insert into AgentEventUnique(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                            new Object[] {
                                    event.name,
                                    currentDate,
                                    event.time,
                                    event.params.toString(),
                                    event.duration,
                                    event.start,
                                    event.end,
                                    1
                            }
                    );

                    AppConfig.getInstance().uniqueEvents.put(event.name, currentDate);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.logError("fail to check config", e);
        }
    }

    /**
     * Setting status to 0 on every row makes getUniqueEvents return nothing until
     * insertUniqueEvent marks a name again on a later day. The rows themselves are kept.
     */
    public void resetUniqueEvents() {
        try {
            DatabaseConnection connection = getConnection();
            ContentValues map = new ContentValues();
            map.put("status", 0);
            // The null where clause touches every row, so count is the table's row count, and 0
            // means the table is empty.
            int count = connection.getDatabase().update("AgentEventUnique", map, null, null);
            if (count == 0) {
                AppLogger.log("No data in uniqueEventDb");
            }
        } catch (Exception e) {
            AppLogger.logError("fail to check unset unique event", e);
        }
    }

    /**
     * Same flow as insertUniqueEvent, but with a constant date. Only the first store of a name, or
     * a row holding some other date, sets status 1. After resetUniquePerEvents, that name stays at
     * 0.
     */
    public void insertPermanentUniqueEvent(Event event) {
        try {
            // fixed date: once stored, the event is never unique again
            String currentDate = "2022-09-07";
            DatabaseConnection connection = getConnection();
            // Looked up by name only, and the first match decides.
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEventUniquePer where ename=?", new String[] { String.valueOf(event.name) });
            if (cursor != null && cursor.moveToNext()) {
                String queryDate = cursor.getString(cursor.getColumnIndex("edate"));
                // Once the fixed date is stored, this comparison always matches, so later calls
                // for the name change nothing.
                if (!queryDate.equals(currentDate)) {
                    ContentValues map = new ContentValues();
                    map.put("edate", currentDate);
                    map.put("status", 1);

                    // Reached only for a row holding some date other than the constant. It and any
                    // other rows with this name take the constant date and status 1.
                    int count = connection.getDatabase().update("AgentEventUniquePer", map, "ename=?", new String[] { String.valueOf(event.name) });
                    if (count == 0) {
                        connection.getDatabase().execSQL(
                                "insert into AgentEventUniquePer(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                                new Object[] {
                                        event.name,
                                        currentDate,
                                        event.time,
                                        event.params.toString(),
                                        event.duration,
                                        event.start,
                                        event.end,
                                        1
                                }
                        );
                    }
                    // Puts the constant date into the same uniqueEvents map that insertUniqueEvent
                    // fills with daily dates, under the same event name.
                    AppConfig.getInstance().uniqueEvents.put(event.name, currentDate);
                }
            } else if (AppConfig.getInstance().uniqueEvents.containsKey(event.name)) {
                // Reached when the table has no row for the name but the map has an entry. All
                // three unique-insert methods write to that shared map.
                String storeDate = AppConfig.getInstance().uniqueEvents.get(event.name);
                if (!storeDate.equals(currentDate)) {
                    ContentValues map = new ContentValues();
                    map.put("edate", currentDate);
                    map.put("status", 1);

                    int count = connection.getDatabase().update("AgentEventUniquePer", map, "ename=?", new String[] { String.valueOf(event.name) });
                    if (count == 0) {
                        connection.getDatabase().execSQL(
                                "insert into AgentEventUniquePer(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                                new Object[] {
                                        event.name,
                                        currentDate,
                                        event.time,
                                        event.params.toString(),
                                        event.duration,
                                        event.start,
                                        event.end,
                                        1
                                }
                        );
                    }

                    AppConfig.getInstance().uniqueEvents.put(event.name, currentDate);
                } else {
                    // Status 0 here means the name was already recorded through uniqueEvents and is
                    // kept without being reported.
                    connection.getDatabase().execSQL(
                            "insert into AgentEventUniquePer(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                            new Object[] {
                                    event.name,
                                    currentDate,
                                    event.time,
                                    event.params.toString(),
                                    event.duration,
                                    event.start,
                                    event.end,
                                    0
                            }
                    );
                }
            } else {
                // First sighting of the name: stored with status 1, so getUniquePerEvents reports
                // it once.
                connection.getDatabase().execSQL(
                        "insert into AgentEventUniquePer(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                        new Object[] {
                                event.name,
                                currentDate, event.time,
                                event.params.toString(), event.duration,
                                event.start, event.end,
                                1
                        }
                );
                AppConfig.getInstance().uniqueEvents.put(event.name, currentDate);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.logError("fail to check config", e);
        }
    }

    /**
     * Clears the report mark on every permanent row. The log line fires only when the table has no
     * rows at all.
     */
    public void resetUniquePerEvents() {
        try {
            DatabaseConnection connection = getConnection();
            ContentValues map = new ContentValues();
            map.put("status", 0);
            int count = connection.getDatabase().update("AgentEventUniquePer", map, null, null);
            if (count == 0) {
                AppLogger.log("No data in uniqueEventDb");
            }
        } catch (Exception e) {
            AppLogger.logError("fail to check unset unique event", e);
        }
    }

    /**
     * Uniqueness here is measured in seconds against AppConfig.customUniqueTime. The config
     * flag isEventAlreadyFired acts as a switch: while it is false, the next call always inserts a new
     * reportable row and sets the flag.
     */
    public void insertCustomUniqueEvent(Event event) {
        try {
            // This pattern is edate and etime joined by a space, which is exactly the string built
            // for parse below.
            SimpleDateFormat dateFmt = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            // All the formatters and the Calendar here use the device's default time zone and
            // locale, so stored and current times are read the same way.
            Calendar calendar = Calendar.getInstance();
            Date tmp = new Date();
            dateFmt.format(tmp);
            calendar.setTime(tmp);

            // Current time in whole seconds, later compared with the stored date and time parsed
            // back into seconds.
            long txnTime = calendar.getTimeInMillis() / 1000;
            // edate and etime are written in yy-MM-dd and HH:mm:ss, the two halves of dateFmt. The
            // parse below depends on the two patterns staying in step.
            String currentDate = new SimpleDateFormat("yy-MM-dd").format(tmp);
            String timeOnly = new SimpleDateFormat("HH:mm:ss").format(tmp);
            DatabaseConnection connection = getConnection();

            // Selected by name only. getCount below makes the query run and tells whether any row
            // exists.
            Cursor cursor = connection.getDatabase().rawQuery(
                    "select * from AgentEventUniqueCus where ename=?",
                    new String[] { String.valueOf(event.name) });

            // The insert here adds a new row every time the flag is false, even when rows with
            // this name already exist, and for a name with no row yet. The flag is persisted
            // right away through saveConfig.
            if (!AppConfig.getInstance().isEventAlreadyFired || cursor == null || cursor.getCount() == 0) {
                // The row stores this call's formatted local date and time, not event.date or
                // event.time.
                connection.getDatabase().execSQL(
                        "insert into AgentEventUniqueCus(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                        new Object[] {
                                event.name,
                                currentDate, timeOnly,
                                event.params.toString(),
                                event.duration,
                                event.start,
                                event.end,
                                1
                        }
                );

                AppConfig.getInstance().uniqueEvents.put(event.name, currentDate);
                AppConfig.getInstance().uniqueEvents.put(event.name, timeOnly);
                // Set before saveConfig, so the stored config row carries the flag. The next call
                // then takes the interval branch instead of inserting.
                AppConfig.getInstance().isEventAlreadyFired = true;
                getInstance().saveConfig(AppConfig.getInstance());
            }

            else if (cursor != null && cursor.moveToNext()) {
                // A null etime or edate becomes the text null in the concatenation below, and
                // parse then throws into the outer catch.
                String oldtime = cursor.getString(cursor.getColumnIndex("etime"));
                String oldDate = cursor.getString(cursor.getColumnIndex("edate"));
                // Only the first matching row is read. If there are several rows for the name,
                // later ones play no part in the interval check.
                Date date = dateFmt.parse(oldDate + ' ' + oldtime);
                // With the yy pattern, SimpleDateFormat places a two-digit year relative to the
                // current date, so recent stored years come back in the right century.
                calendar.setTime(date);
                // seconds since the stored occurrence
                long hDiff = txnTime - (calendar.getTimeInMillis() / 1000);


                // Strictly greater than the threshold. For example, a stored 10:00:00 and a
                // current 10:05:30 on the same day gives 330. With a threshold of 300 the row is
                // refreshed; at exactly 300 it is not.
                if (hDiff > AppConfig.getInstance().customUniqueTime) {
                    ContentValues map = new ContentValues();
                    map.put("edate", currentDate);
                    map.put("etime", timeOnly);

                    // Only edate and etime are updated here, and status is left as it was.
                    // Clearing the flag makes the next call take the insert branch above.
                    int count = connection.getDatabase().update("AgentEventUniqueCus", map, "ename=?", new String[] { String.valueOf(event.name) });
                    // Cleared right after the refresh. For example, with a threshold of 300, a
                    // call 330 seconds after the stored time refreshes the row. A call 10 seconds
                    // later sees the flag false and inserts a new status-1 row.
                    AppConfig.getInstance().isEventAlreadyFired = false;
                    getInstance().saveConfig(AppConfig.getInstance());
                    // count is 0 only if the row was removed between the select and the update.
                    // The insert then recreates it with status 1.
                    if (count == 0) {
                        connection.getDatabase().execSQL(
                                "insert into AgentEventUniqueCus(ename, edate, etime, eparams, eduration, estart, eend, status) values(?,?,?,?,?,?,?,?)",
                                new Object[] {
                                        event.name,
                                        currentDate, timeOnly,
                                        event.params.toString(),
                                        event.duration,
                                        event.start,
                                        event.end,
                                        1
                                }
                        );

                        AppConfig.getInstance().isEventAlreadyFired = false;
                        getInstance().saveConfig(AppConfig.getInstance());
                    }

                    AppConfig.getInstance().uniqueEvents.put(event.name, currentDate);
                    AppConfig.getInstance().uniqueEvents.put(event.name, timeOnly);
                } else {
                    // Still inside the window: the flag stays set, so later calls keep comparing
                    // against the stored row.
                    AppConfig.getInstance().isEventAlreadyFired = true;
                    // Saved even though the flag did not change, so this branch writes the config
                    // row on every call.
                    getInstance().saveConfig(AppConfig.getInstance());
                }
            } else {
                // Not reached: a name with no stored row takes the insert branch above.
                AppLogger.log("DBCALL----------------------------ELSE------then ELSEEE----------");
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.logError("fail to check config", e);
        }
    }

    /**
     * Sets status to 0 on every row. Rows and their stored times are kept, so the interval check
     * still measures from the last refresh.
     */
    public void resetCustomUniqueEvents() {
        try {
            DatabaseConnection connection = getConnection();
            ContentValues map = new ContentValues();
            map.put("status", 0);
            // Null where clause, so count is the total row count, and the log fires only for an
            // empty table.
            int count = connection.getDatabase().update("AgentEventUniqueCus", map, null, null);
            if (count == 0) {
                AppLogger.log("No data in Custom uniqueEventDb");
            }
        } catch (Exception e) {
            AppLogger.logError("fail to check unset Custom unique event", e);
        }
    }

    /**
     * Creates the eight tables on first open and rebuilds them when the stored schema version
     * differs. The table builders are static methods of the outer class.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String dbName) {
            // Changing this version number runs onUpgrade on existing installs. That drops every
            // table, including queued events, sessions and the config row. Opening with a lower
            // number than the stored one throws from SQLiteOpenHelper's default downgrade
            // handling.
            super(context, dbName, null, 18);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No table references another, so the creation order has no effect.
            AgentDatabase.createEventTable(db);
            AgentDatabase.createWindowTable(db);
            AgentDatabase.createSessionTable(db);
            AgentDatabase.createFlowTable(db);
            AgentDatabase.createConfigTable(db);
            AgentDatabase.createUniqueEventTable(db);
            AgentDatabase.createUniquePerEventTable(db);
            AgentDatabase.createCustomUniqueEventTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade keeps no data. Tables are dropped with IF EXISTS, so a partly created
            // schema still clears, and onCreate then rebuilds all eight tables empty.
            dropAllTables(db);
            onCreate(db);
        }

        /**
         * Must name the same eight tables onCreate creates. A table left out here would survive an
         * upgrade, and its create table in onCreate would then fail because it already exists.
         */
        private void dropAllTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS AgentEvent");
            db.execSQL("DROP TABLE IF EXISTS AgentWindow");
            db.execSQL("DROP TABLE IF EXISTS AgentSession");
            db.execSQL("DROP TABLE IF EXISTS AgentFlow");
            db.execSQL("DROP TABLE IF EXISTS AgentConfig");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUnique");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUniquePer");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUniqueCus");
        }
    }

    /**
     * Wraps a single open of the database. It is created per operation by getConnection, and
     * getDatabase checks it is usable before every statement.
     */
    class DatabaseConnection {
        /**
         * context and name are kept so getDatabase can build a fresh helper for the same file.
         */
        private Context context = null;
        private String name = null;
        private DatabaseHelper helper;
        private SQLiteDatabase database;

        DatabaseConnection(Context context, String name) {
            this.context = context;
            this.name = name;

            // getWritableDatabase creates the file if needed and runs onCreate or onUpgrade. Any
            // failure propagates out of this constructor to getConnection's caller.
            helper = new DatabaseHelper(context, name);
            database = helper.getWritableDatabase();
        }

        /**
         * rawQuery compiles the statement when it is called. A missing AgentConfig table or an
         * unusable database therefore throws here, and that exception is what makes getDatabase
         * reopen.
         */
        private boolean isValid() {
            boolean result = false;
            try {
                // Runs on every getDatabase call, so each operation costs one extra query on
                // AgentConfig.
                database.rawQuery("select * from AgentConfig", new String[]{}).close();
                result = true;
            } catch (Exception e) {
                AppLogger.logError("fail to query AgentConfig", e);
            }
            return result;
        }

        // reopens the database when the config table can't be queried
        public SQLiteDatabase getDatabase() {
            if (!isValid()) {
                // A new helper opens the file again, running onCreate or onUpgrade if needed. If
                // this open also throws, the exception reaches the calling operation's catch and
                // that operation is skipped.
                helper = new DatabaseHelper(context, name);
                database = helper.getWritableDatabase();
            }
            return database;
        }
    }
}
