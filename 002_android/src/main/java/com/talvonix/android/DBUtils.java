/*
 * Keeps the agent's local SQLite store: raw events, per-name event counts, screen windows,
 * sessions, queued flow records, a single configuration row, and three tables of de-duplicated
 * events. Callers reach it through the lazily built DBUtils singleton, which owns one
 * DatabaseObject, and every statement goes through getDB, which probes AgentConfig first and
 * reopens the connection if that probe fails. Event, window and session rows are inserted with
 * their end column still 0, closed later by the matching update method, read back by finders that
 * return only closed rows with durations recomputed in seconds, and then removed by id. Much of
 * the bookkeeping lives in Config: the session id, flow counter, the uniqueEvent date cache, the
 * two fired flags, customTime and uploadLogTime. The data methods catch and log their own
 * exceptions, so callers get empty lists or silent no-ops instead of errors.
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
 * Config.getInstance() is read both when the class loads and when the first database object is
 * built, so Config must hold its db_version and context before DBUtils is first used.
 */
class DBUtils {
	/**
	 * Evaluated once, at class initialisation. SQLiteOpenHelper compares it with the version
	 * stored in the file, and a higher value runs onUpgrade, which drops every table, including
	 * the saved configuration.
	 */
	public static final int DATABASE_VERSION = Config.getInstance().db_version;
	public static final String DATABASE_NAME = "PepperAgent.db";
	
	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static DBUtils instance;
	private String TAG = this.getClass().getName();
	/**
	 * Holds the id generated by the latest addSession; updateSession writes its end time to that
	 * row. Until addSession runs it is "-1", so an earlier updateSession targets sessionId "-1".
	 */
	private String mRowId="-1";

	/**
	 * Pairs the open helper with the writable handle it returned. Both are replaced together when
	 * getDB finds the handle unusable.
	 */
	class DatabaseObject {
		private Context context = null;
		private String dbName = null;
		private DatabaseHelper dbHelper;
		private SQLiteDatabase db;
		SavePref savePref;

		DatabaseObject(Context context, String dbName) {
			this.context = context;
			this.dbName = dbName;
			// getWritableDatabase is what triggers onCreate for a new file or onUpgrade for a
			// version change, so the schema exists before the first probe.
			this.dbHelper = new DatabaseHelper(this.context, this.dbName);
			this.db = this.dbHelper.getWritableDatabase();
			savePref = new SavePref(this.context);
			// Recorded on every construction; getDatabase constructs one and reuses it.
			savePref.saveDbVersion(DATABASE_VERSION);
		}

		/**
		 * Health probe. It runs a full select on AgentConfig and closes the cursor without reading
		 * it, so an empty table still passes. Any exception, such as a closed handle or a missing
		 * table, yields false.
		 */
		private boolean testOnGet() {
			boolean isFine = false;
			try {
				String sql = "select * from AgentConfig";
				this.db.rawQuery(sql, new String[] {}).close();
				isFine = true;
			} catch (Exception e) {
				LogUtils.e(TAG, "Fail to query AgentConfig", e);
			}
			return isFine;
		}
		
		/**
		 * Every statement in this class is issued through here, so the probe query runs before
		 * each one. A reopen reruns onCreate or onUpgrade only when the file is new or its stored
		 * version differs, and the handle is returned either way.
		 */
		public SQLiteDatabase getDB() {
			// reopen the database if the test query fails
			if (!testOnGet()) {
				// Releases the old handle and helper before the fields are overwritten, so the
				// previous connection is not left open.
				close();
				this.dbHelper = new DatabaseHelper(this.context, this.dbName);
				this.db = this.dbHelper.getWritableDatabase();
			}
			return this.db;
		}

		/**
		 * Leaves both fields set to closed objects. The next getDB probe then fails on the closed
		 * handle and the object reopens itself.
		 */
		public void close() {
			if (this.db != null) {
				this.db.close();
			}
			if (this.dbHelper != null) {
				this.dbHelper.close();
			}
		}
	}

	/**
	 * Lazily creates the single instance. All database state, including the cached DatabaseObject
	 * and mRowId, hangs off this one object.
	 */
	public static DBUtils getInstance(){
		if(instance == null){
			instance = new DBUtils();
		}
		return instance;
	}
	private DBUtils(){}

	// counter functions
	void addEvent(Event event) {
		// Writes one AgentEvent row with params serialised through toString, then mirrors the
		// count into AgentEventCountInfo. A null params throws before the insert, and the catch
		// below swallows it, so neither table changes.
		try {
			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"insert into AgentEvent(ename, edate, etime, ecount, eparams, eduration, estart, eend,event_e,e_typ)"
							+ " values(?,?,?,?,?,?,?,?,?,?)",
					new Object[] { event.name, event.date, event.time,
									event.ecount, event.params.toString(), event.duration,
									event.start, event.end,event.event_e,event.e_typ});

			// A count of 1 is treated as a first occurrence and inserts a new count row. Any other
			// value overwrites the stored count, so ecount 3 for "login" sets every "login" count
			// row to 3. If no row exists yet, for example when the first recorded count is 2, the
			// update matches nothing.
			if(event.ecount==1)
			{
				getInstance().addEventMap(event);
			}
			else
			{
				getInstance().addEventMapupdate(event);
			}


		} catch (Exception e) {
			LogUtils.e(TAG, "addEvent - Couldn't add event", e);
			
		}
	}

	/**
	 * AgentEventCountInfo has no key or unique constraint, so two calls for the same name with
	 * ecount 1 leave two rows that later updates both change.
	 */
	void addEventMap(Event event) {
		try {
			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"insert into AgentEventCountInfo(ename, etype, ecount)"
							+ " values(?,?,?)",
					new Object[] { event.name,event.e_typ, event.ecount });

		} catch (Exception e) {
			LogUtils.e(TAG, "addEventMap - Couldn't add event", e);

		}
	}

	/**
	 * Returns one Event per AgentEventCountInfo row, with only name, ecount and e_typ filled in.
	 * The list is empty when the table is empty or the query fails.
	 */
	List<Event> findAllEventCount(){
		List<Event> events = new ArrayList<Event>();
		Event event;
		try {
			DatabaseObject dbObjext = getDatabase();
			Cursor c = dbObjext.getDB().rawQuery(
					"select * from AgentEventCountInfo", null);
			if (c == null)
				return events;
			while (c.moveToNext()) {
				event = new Event();

				event.name = c.getString(c
						.getColumnIndex("ename"));

				event.ecount = c.getInt(c.getColumnIndex("ecount"));

				event.e_typ=c.getString(c.getColumnIndex("etype"));

				events.add(event);

			}
			c.close();
		} catch (Exception e) {
			LogUtils.e(TAG, "findAllEventCount - Exception = ", e);
		}
		return events;
	}

	/**
	 * Replaces the count rather than adding to it, on every row whose ename matches.
	 */
	public void addEventMapupdate(Event event) {
		try {
			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"update AgentEventCountInfo set ecount = ? where ename = ? ",
					new Object[] { event.ecount, event.name });

		} catch (Exception e) {
			LogUtils.e(TAG, "addEventMapupdate Exception = ", e);

		}
	}

	/**
	 * Unlike addEvent, writes no AgentEvent row. The event goes to AgentEventUnique through
	 * checkUniqueEventDb, and the count table is then updated with the same first-or-update rule.
	 */
	void addUniqueEvent(Event event) {
		try {
				getInstance().checkUniqueEventDb(event);

			if(event.ecount==1)
			{
				getInstance().addEventMap(event);
			}
			else
			{
				getInstance().addEventMapupdate(event);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "addUniqueEvent Exception = ", e);
		}
	}

	/**
	 * Same flow as addUniqueEvent, but checkUniqueEventDbPer does nothing once
	 * Config.isEventpermFired is true, while the count table is still written.
	 */
	void addUniqueEventPer(Event event) {
		try {
				getInstance().checkUniqueEventDbPer(event);
			if(event.ecount==1)
			{
				getInstance().addEventMap(event);
			}
			else
			{
				getInstance().addEventMapupdate(event);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "addUniqueEventPer Exception = ", e);
		}
	}

	/**
	 * Same flow as addUniqueEvent, routed through the time-window check of checkUniqueEventDbCus
	 * against AgentEventUniqueCus.
	 */
	void addUniqueEventCus(Event event) {
		try {
				getInstance().checkUniqueEventDbCus(event);
			if(event.ecount==1)
			{
				getInstance().addEventMap(event);
			}
			else
			{
				getInstance().addEventMapupdate(event);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "addUniqueEventCus Exception = ", e);
		}
	}

	/**
	 * Matches on eventId, which only Events read back by the finders carry; a freshly built Event
	 * has whatever default eventId its class assigns.
	 */
	void deleteEvent(Event event) {
		try {
			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"delete from AgentEvent where eventId = ?",
					new Object[] { event.eventId });

		} catch (Exception e) {
			LogUtils.e(TAG, "deleteEvent Exception = ", e);
		}
	}

	/**
	 * Each deletion is a separate statement with its own probe query. Failures are caught inside
	 * deleteEvent, so one bad row does not stop the loop.
	 */
	void deleteEvents(List<Event> events) {
		try {
			if (events == null || events.isEmpty()) {
				return;
			}
			for (Event e : events) {
				deleteEvent(e);
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "deleteEvents Exception = ", e);
		}
	}

	/**
	 * Closes every still-open AgentEvent row (eend <= 0) with this name, so two open rows of the
	 * same name both receive the same end time.
	 */
	void updateEvent(String name, long end) {
		try {

			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"update AgentEvent set eend = ? where ename = ? and eend <= 0",
					new Object[] { end, name });
		} catch (Exception e) {
			LogUtils.e(TAG, "updateEvent Exception = ", e);
		}
	}

	/**
	 * Unlike updateEvent, this changes every row with the name, open or already closed.
	 */
	void updateEventCount(String name, int count) {
		try {
			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"update AgentEvent set ecount = ? where ename = ? ",
					new Object[] { count, name });

		} catch (Exception e) {
			LogUtils.e(TAG, "updateEventCount Exception = ", e);

		}
	}

	/**
	 * Only rows whose eend was set above 0 by updateEvent are returned, so events still in
	 * progress stay in the table until they are closed.
	 */
	List<Event> findAllEvent() {
		List<Event> events = new ArrayList<Event>();
		Event event;
		try {
			DatabaseObject dbObjext = getDatabase();
			Cursor c = dbObjext.getDB().rawQuery(
					"select * from AgentEvent where eend > 0",
					null);
			if (c != null) {
				while (c.moveToNext()) {
					event = new Event();

				event.eventId = c.getInt(c.getColumnIndex("eventId"));
					event.name = c.getString(c.getColumnIndex("ename"));
					event.date = c.getString(c.getColumnIndex("edate"));
					event.time = c.getString(c.getColumnIndex("etime"));
					event.ecount = c.getInt(c.getColumnIndex("ecount"));

					event.duration = c.getInt(c.getColumnIndex("eduration"));
					event.start = c.getLong(c.getColumnIndex("estart"));
					event.end = c.getLong(c.getColumnIndex("eend"));
					event.event_e = c.getLong(c.getColumnIndex("event_e"));
					event.e_typ = c.getString(c.getColumnIndex("e_typ"));

					// Malformed or missing eparams is logged and the event is still added, with
					// params left at whatever the Event constructor set.
					try {
						event.params = new JSONArray(c.getString(c
								.getColumnIndex("eparams")));
						LogUtils.v(TAG, "findAllEvent = " + event.params);
					} catch (JSONException e) {
						LogUtils.e(TAG,
								"findAllEvent - Exception - fail to get event params in JSON = ", e);
					}
					events.add(event);
				}
				c.close();
			}

			// Duration is rebuilt from millisecond timestamps instead of trusting eduration. Start
			// 1000 and end 5500 give 4500 / 1000 = 4 seconds after integer division, and any
			// result of 0 or less becomes 1. A row whose eend is exactly 1 passes the query but
			// keeps its stored eduration.
			for (Event e : events) {
				if (e.end > 1) {
					e.duration = (int) ((e.end - e.start) / 1000);
					if (e.duration <= 0) {
						e.duration = 1; // at least one second
					}
				}
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "findAllEvent - Exception =", e);
		}
		return events;
	}

	/**
	 * Returns only rows with status 1. checkUniqueEventDb writes status 0 for a same-day repeat of
	 * a name it has cached, and unsetUniqueEvents resets every row to 0, so rows stay hidden until
	 * a later date change sets them back to 1.
	 */
	List<Event> findAllUniqueEvent() {
		List<Event> events = new ArrayList<Event>();
		Event event;
		try {

			DatabaseObject dbObjext = getDatabase();
			Cursor c = dbObjext.getDB().rawQuery(
					"select * from AgentEventUnique where status = 1",
					null);

			if (c != null) {
				while (c.moveToNext()) {
					event = new Event();
					event.eventId = c.getInt(c.getColumnIndex("eventId"));

					event.name = c.getString(c.getColumnIndex("ename"));
					event.date = c.getString(c.getColumnIndex("edate"));
					event.time = c.getString(c.getColumnIndex("etime"));
					// The unique tables declare ecount as text, so the stored number comes back
					// through getInt's numeric conversion.
					event.ecount = c.getInt(c.getColumnIndex("ecount"));
					event.duration = c.getInt(c.getColumnIndex("eduration"));
					event.start = c.getLong(c.getColumnIndex("estart"));
					event.end = c.getLong(c.getColumnIndex("eend"));
					event.event_e = c.getLong(c.getColumnIndex("event_e"));
					event.e_typ = c.getString(c.getColumnIndex("e_typ"));

					try {
						event.params=new JSONArray(c.getString(c
								.getColumnIndex("eparams")));

					} catch (JSONException e) {
						LogUtils.e(TAG,
								"findAllUniqueEvent - Exception = ", e);
					}

					events.add(event);
				}
				c.close();
			}

			for (Event e : events) {
				if (e.end > 1) {
					e.duration = (int) ((e.end - e.start) / 1000);
					if (e.duration <= 0) {
						e.duration = 1; // at least one second
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "findAllUniqueEvent - Exception =", e);
		}
		return events;
	}

	/**
	 * Same read and duration rebuild as findAllUniqueEvent, over AgentEventUniquePer.
	 */
	List<Event> findAllUniqueEventPer() {
		List<Event> events = new ArrayList<Event>();
		Event event;
		try {
			DatabaseObject dbObjext = getDatabase();
			Cursor c = dbObjext.getDB().rawQuery(
					"select * from AgentEventUniquePer where status = 1",
					null);
			if (c != null) {
				while (c.moveToNext()) {
					event = new Event();

					event.eventId = c.getInt(c.getColumnIndex("eventId"));
					event.name = c.getString(c.getColumnIndex("ename"));
					event.date = c.getString(c.getColumnIndex("edate"));
					event.time = c.getString(c.getColumnIndex("etime"));
					event.ecount = c.getInt(c.getColumnIndex("ecount"));
					event.duration = c.getInt(c.getColumnIndex("eduration"));
					event.start = c.getLong(c.getColumnIndex("estart"));
					event.end = c.getLong(c.getColumnIndex("eend"));
					event.event_e = c.getLong(c.getColumnIndex("event_e"));
					event.e_typ = c.getString(c.getColumnIndex("e_typ"));

					try {
						event.params = new JSONArray(c.getString(c
								.getColumnIndex("eparams")));
					} catch (JSONException e) {
						LogUtils.e(TAG,
								"findAllUniqueEventPer - Exception - JSONArray= ", e);
					}

					events.add(event);
				}
				c.close();
			}

			for (Event e : events) {
				if (e.end > 1) {
					e.duration = (int) ((e.end - e.start) / 1000);
					if (e.duration <= 0) {
						e.duration = 1; // at least one second
					}
				}
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "findAllUniqueEventPer Exception EventDuration =", e);
		}
		return events;
	}

	/**
	 * Same read and duration rebuild as findAllUniqueEvent, over AgentEventUniqueCus, whose rows
	 * checkUniqueEventDbCus inserts with status 1.
	 */
	List<Event> findAllUniqueEventCus() {
		List<Event> events = new ArrayList<Event>();
		Event event;
		try {
			DatabaseObject dbObjext = getDatabase();
			Cursor c = dbObjext.getDB().rawQuery(
					"select * from AgentEventUniqueCus where status = 1",
					null);
			if (c != null) {
				while (c.moveToNext()) {
					event = new Event();

					event.eventId = c.getInt(c.getColumnIndex("eventId"));
					event.name = c.getString(c.getColumnIndex("ename"));
					event.date = c.getString(c.getColumnIndex("edate"));
					event.time = c.getString(c.getColumnIndex("etime"));
					event.ecount = c.getInt(c.getColumnIndex("ecount"));
					event.duration = c.getInt(c.getColumnIndex("eduration"));
					event.start = c.getLong(c.getColumnIndex("estart"));
					event.end = c.getLong(c.getColumnIndex("eend"));
					event.event_e = c.getLong(c.getColumnIndex("event_e"));
					event.e_typ = c.getString(c.getColumnIndex("e_typ"));

					try {
						event.params = new JSONArray(c.getString(c
								.getColumnIndex("eparams")));
					} catch (JSONException e) {
						LogUtils.e(TAG,
								"findAllUniqueEventCus JSON Exception = ", e);
					}
					events.add(event);
				}
				c.close();
			}

			for (Event e : events) {
				if (e.end > 1) {
					e.duration = (int) ((e.end - e.start) / 1000);
					if (e.duration <= 0) {
						e.duration = 1; // at least one second
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "findAllUniqueEventCus finding Exception = ", e);
		}
		return events;
	}

	// window functions
	void addWindow(Window window) {
		// Inserts the window as given. It normally stays open (wend 0) until updateWindow sets its
		// end, and findAllWindow skips it until then.
		try {


			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"insert into AgentWindow(wname, wreferer, wdate, whour, wduration, wstart, wend)"
							+ " values(?,?,?,?,?,?,?)",
					new Object[] { window.name, window.referer, window.date,
									window.hour, window.duration, window.start,
									window.end});

		} catch (Exception e) {
			LogUtils.e(TAG, "addWindow Exception = ", e);
		}
	}

	/**
	 * Deletes by the windowId that findAllWindow loaded from the autoincrement key.
	 */
	void deleteWindow(Window window) {
		try {
			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"delete from AgentWindow where windowId = ?",
					new Object[] { window.windowId });

		} catch (Exception e) {
			LogUtils.e(TAG, "deleteWindow Exception = ", e);
		}
	}

	/**
	 * Deletes one row at a time through deleteWindow, which logs its own failures, so the loop
	 * always runs through the whole list.
	 */
	void deleteWindows(List<Window> windows) {
		try {
			if (windows == null || windows.isEmpty()) {
				return;
			}
			for (Window w : windows) {
				deleteWindow(w);
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "deleteWindows Exception = ", e);
		}
	}

	/**
	 * Closes every open window row with this name, the same way updateEvent does for events.
	 */
	void updateWindow(String name, long end) {
		try {

			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"update AgentWindow set wend = ? where wname = ? and wend <= 0",
					new Object[] { end, name });

		} catch (Exception e) {
			LogUtils.e(TAG, "updateWindow Exception = ", e);
		}
	}

	/**
	 * Loads closed windows only (wend > 0) and recomputes wduration from wstart and wend, with the
	 * same one-second floor and integer truncation as the event finders.
	 */
	List<Window> findAllWindow() {
		List<Window> windows = new ArrayList<Window>();
		Window window;
		try {
			DatabaseObject dbObjext = getDatabase();
			Cursor c = dbObjext.getDB().rawQuery(
					"select * from AgentWindow where wend > 0",
					null);
			if (c != null) {
				while (c.moveToNext()) {
					window = new Window();

					window.windowId = c.getInt(c.getColumnIndex("windowId"));
					window.name = c.getString(c.getColumnIndex("wname"));
					window.referer = c.getString(c.getColumnIndex("wreferer"));
					window.date = c.getString(c.getColumnIndex("wdate"));
					window.hour = c.getString(c.getColumnIndex("whour"));
					window.duration = c.getInt(c.getColumnIndex("wduration"));
					window.start = c.getLong(c.getColumnIndex("wstart"));
					window.end = c.getLong(c.getColumnIndex("wend"));

					windows.add(window);

				}
				c.close();
			}

			for (Window w : windows) {
				if (w.end > 1) {
					w.duration = (int) ((w.end - w.start) / 1000);
					if (w.duration <= 0) {
						w.duration = 1; // at least one second
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "findAllWindow Exception = ", e);
		}
		return windows;
	}

	// session functions
	void addSession(Session session) {
		// Before the new session is stored, every unfinished session row (sstart or send still 0
		// or less) is deleted. A previous session that was never closed by updateSession is
		// therefore discarded here and never reaches findAllSession.
		try {
			DatabaseObject dbObjext = getDatabase();

			dbObjext.getDB().execSQL(
					"delete from AgentSession where sstart <= 0 or send <= 0");

			// The caller's session.sessionId is not used. The generated id goes both into mRowId,
			// which updateSession targets, and into Config.sessionid, so addSession must run
			// before updateSession for the current session.
			mRowId = Utils.generateId();
			Config.getInstance().sessionid=mRowId;

			dbObjext.getDB().execSQL(
					"insert into AgentSession(sessionId, sdate, stime, sduration, sstart, send, session_e)"
							+ " values(?,?,?,?,?,?,?)",
					new Object[] { mRowId, session.date, session.time,
									session.duration, session.startMillis, session.endMillis, session.session_e});
			LogUtils.d(TAG, "addSession id = " + mRowId);

		} catch (Exception e) {
			LogUtils.e(TAG, "addSession Exception - Couldn't add session = ", e);
		}
	}

	/**
	 * Also copies the deleted session's id into Config.sessionid, so after deleteSessions that
	 * field holds the id of the last session in the list.
	 */
	void deleteSession(Session session) {
		try {
			DatabaseObject dbObjext = getDatabase();
			LogUtils.d(TAG, "deleteSession id = "+session.sessionId);
			Config.getInstance().sessionid=session.sessionId;

			dbObjext.getDB().execSQL(
					"delete from AgentSession where sessionId = ?",
					new Object[] { session.sessionId });

		} catch (Exception e) {
			LogUtils.e(TAG, "deleteSession Exception = Couldn't delete session = ", e);
		}
	}

	/**
	 * A null or empty list returns at once; otherwise each session goes through deleteSession in
	 * list order.
	 */
	void deleteSessions(List<Session> sessions) {
		try {
			if (sessions == null || sessions.isEmpty()) {
				return;
			}
			for (Session s : sessions) {
				deleteSession(s);
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "deleteSessions Exception = Couldn't delete Sessions = ", e);
		}
	}

	/**
	 * Writes only send. The stored sduration is left alone because findAllSession recomputes it
	 * from sstart and send.
	 */
	void updateSession(long end) {
		try {


			DatabaseObject dbObjext = getDatabase();
			Config.getInstance().sessionid=mRowId;
			dbObjext.getDB().execSQL(
					"update AgentSession set send = ? where sessionId = ?",
					new Object[] { end, mRowId });

		} catch (Exception e) {
			LogUtils.e(TAG, "updateSession Exception = Couldn't update Session = ", e);
		}
	}

	/**
	 * Returns sessions whose send was set above 0. Unlike the event and window finders there is no
	 * end > 1 guard, so every returned row gets a recomputed duration.
	 */
	List<Session> findAllSession() {
		List<Session> sessions = new ArrayList<Session>();
		Session session;
		try {
			DatabaseObject dbObjext = getDatabase();
			Cursor c = dbObjext.getDB().rawQuery(
					"select * from AgentSession where send > 0",
					null);
			if (c != null) {
				while (c.moveToNext()) {
					session = new Session();

					session.sessionId = c.getString(c.getColumnIndex("sessionId"));
					session.date = c.getString(c.getColumnIndex("sdate"));
					session.time = c.getString(c.getColumnIndex("stime"));
					session.duration = c.getInt(c.getColumnIndex("sduration"));
					session.startMillis = c.getLong(c.getColumnIndex("sstart"));
					session.endMillis = c.getLong(c.getColumnIndex("send"));
					session.session_e= c.getLong(c.getColumnIndex("session_e"));

					sessions.add(session);
				}
				c.close();
			}
			for (Session s : sessions) {
				// For example, start 10000 and end 75500 give 65500 / 1000 = 65 seconds; an end
				// equal to or before the start gives 1.
				s.duration = (int) ((s.endMillis - s.startMillis) / 1000);
				if (s.duration <= 0) {
					s.duration = 1; // at least one second
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "findAllSession Exception =", e);
		}
		return sessions;
	}

	// flow functions
	void addFlow(Flow flow) {
		// flowIdCount in Config is incremented only after the insert succeeds, because an
		// exception jumps straight to the catch.
		try {
			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"insert into AgentFlow(fcontent, ftime)" + " values(?,?)",
					new Object[] { flow.content, flow.time });

			LogUtils.d(TAG, "addFlow Flow = " + flow);
			Config.getInstance().flowIdCount++;
		} catch (Exception e) {
			LogUtils.e(TAG, "addFlow Exception = ", e);
		}
	}

	/**
	 * Performs the same insert and counter increment as addFlow(Flow); only the log text differs.
	 */
	void addFlow(Flow flow, String type) {
		try {
			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"insert into AgentFlow(fcontent, ftime)" + " values(?,?)",
					new Object[] { flow.content, flow.time });

			LogUtils.d(TAG, "addFlow2 Flow=" + flow);
			Config.getInstance().flowIdCount++;
		} catch (Exception e) {
			LogUtils.e(TAG, "addFlow2 Exception = ", e);
		}
	}

	/**
	 * Deletes by the flowId loaded in findAllFlow.
	 */
	void deleteFlow(Flow flow) {
		try {
			DatabaseObject dbObjext = getDatabase();

			dbObjext.getDB().execSQL(
					"delete from AgentFlow where flowId = ?",
					new Object[] {flow.flowId });

		} catch (Exception e) {
			LogUtils.e(TAG, "deleteFlow Exception = ", e);
		}
	}

	/**
	 * Deletes by the flowId argument alone.
	 */
	void deleteFlow(Flow flows,int flowId) {
		try {
			DatabaseObject dbObjext = getDatabase();

			dbObjext.getDB().execSQL(
					"delete from AgentFlow where flowId = ?",
					new Object[] { flowId });

		} catch (Exception e) {
			LogUtils.e(TAG, "deleteFlow2 Exception = ", e);
		}
	}

	/**
	 * No try block is needed here because deleteFlow catches its own exceptions. A null or empty
	 * list returns immediately.
	 */
	void deleteFlows(List<Flow> flows) {
		if (flows == null || flows.isEmpty()) {
			return;
		}
		for (Flow f : flows) {
			deleteFlow(f);
		}
	}

	/**
	 * Loads only flows recorded strictly before Config.uploadLogTime. The bound string is compared
	 * numerically against the integer ftime column, so with uploadLogTime 5000 a flow at 4999 is
	 * returned and one at 5000 is left for a later upload.
	 */
	List<Flow> findAllFlow() {
		List<Flow> flows = new ArrayList<Flow>();
		Flow flow;
		try {
			DatabaseObject dbObjext = getDatabase();

			Cursor c = dbObjext.getDB().rawQuery(
					"select * from AgentFlow where ftime < ?",
					new String[] { String.valueOf(Config.getInstance().uploadLogTime) });

			if (c != null) {
				while (c.moveToNext()) {
					flow = new Flow();

					flow.flowId = c.getInt(c.getColumnIndex("flowId"));
					flow.content = c.getString(c.getColumnIndex("fcontent"));
					flow.time = c.getLong(c.getColumnIndex("ftime"));

					flows.add(flow);
				}
				c.close();
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "findAllFlow Exception = ", e);
		}

		return flows;
	}

	// Get a database object
	private DatabaseObject dbObject;

	/**
	 * Synchronized so concurrent first callers build a single DatabaseObject from Config's
	 * context. Later calls return the cached object, but the statements that follow are not
	 * serialised by this lock.
	 */
	private synchronized DatabaseObject getDatabase() {
		if (dbObject == null) {
			dbObject = new DatabaseObject(Config.getInstance().context,
					DATABASE_NAME);
		}
		return dbObject;
	}

	/**
	 * Builds the schema for the version in DATABASE_VERSION. Its table-creation methods are the
	 * static helpers further down.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		/**
		 * Creates all nine tables. AgentConfig is needed by more than configuration, because
		 * getDB's probe queries it before every statement.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createEventTable(db);
			createEventTableCount(db);
			createWindowTable(db);
			createSessionTable(db);
			createFlowTable(db);
			createPagentConfigTable(db);
			createUniqueEventTable(db);
			createUniqueEventTablePer(db);
			createUniqueEventTableCus(db);
		}

		/**
		 * Any version increase throws away every stored row, configuration included, and rebuilds
		 * empty tables. Lowering the version instead reaches SQLiteOpenHelper's default downgrade
		 * handling, which throws.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			dropAll(db);

			onCreate(db);
		}

		/**
		 * IF EXISTS lets this run on a file where only some of the tables were ever created.
		 */
		private void dropAll(SQLiteDatabase db) {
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

	// create functions
	// If you make a change here, the related code need to be modified
	private static void createEventTable(SQLiteDatabase db) {
		// eend defaults to 0, so a new row stays open until updateEvent and is skipped by
		// findAllEvent. Column names here have to match the literal names used in addEvent,
		// updateEvent and findAllEvent.
		db.execSQL("create table AgentEvent ("
				+ "eventId integer primary key autoincrement, " + "ename text, "
				+ "edate text, " + "etime text, " + "ecount integer DEFAULT 0, "
				+ "eparams text, " + "eduration integer DEFAULT 0, "
				+ "estart integer DEFAULT 0, " + "eend integer DEFAULT 0, "
				+ "event_e long DEFAULT -1, "
				+ "e_typ tetx);");
	}
	private static void createEventTableCount(SQLiteDatabase db) {

		// Has no key column, so rows are found and updated only by ename.
		db.execSQL("create table AgentEventCountInfo ("
				+ "ename text, "
				+ "ecount integer DEFAULT 0, "
				+ "etype tetx);");
	}
	private static void createUniqueEventTable(SQLiteDatabase db) {
		// status defaults to 0, and the finders return only status 1 rows. ecount is text here,
		// unlike AgentEvent.
		db.execSQL("create table AgentEventUnique ("
				+ "eventId integer primary key autoincrement, " + "ename text, "
				+ "edate text, "
				+ "etime text, "
				+ "ecount text, "
				+ "eparams text, "
				+ "eduration integer DEFAULT 0, "
				+ "estart integer DEFAULT 0, " + "eend integer DEFAULT 0, "
				+ "status integer DEFAULT 0, "
				+ "event_e long DEFAULT -1, "
				+ "e_typ tetx);");

	}
	private static void createUniqueEventTablePer(SQLiteDatabase db) {
		// Same columns as AgentEventUnique, written by checkUniqueEventDbPer.
		db.execSQL("create table AgentEventUniquePer ("
				+ "eventId integer primary key autoincrement, " + "ename text, "
				+ "edate text, "
				+ "etime text, "
				+ "ecount text, "
				+ "eparams text, "
				+ "eduration integer DEFAULT 0, "
				+ "estart integer DEFAULT 0, " + "eend integer DEFAULT 0, "
				+ "status integer DEFAULT 0, "
				+ "event_e long DEFAULT -1, "
				+ "e_typ tetx);");

	}
	private static void createUniqueEventTableCus(SQLiteDatabase db) {
		// Same columns as AgentEventUnique, written by checkUniqueEventDbCus and
		// updateUniqueEvent.
		db.execSQL("create table AgentEventUniqueCus ("
				+ "eventId integer primary key autoincrement, " + "ename text, "
				+ "edate text, "
				+ "etime text, "
				+ "ecount text, "
				+ "eparams text, "
				+ "eduration integer DEFAULT 0, "
				+ "estart integer DEFAULT 0, " + "eend integer DEFAULT 0, "
				+ "status integer DEFAULT 0, "
				+ "event_e long DEFAULT -1, "
				+ "e_typ tetx);");

	}
	private static void createWindowTable(SQLiteDatabase db) {
		// wend defaults to 0, which updateWindow and findAllWindow rely on to tell open windows
		// from closed ones.
		db.execSQL("create table AgentWindow ("
				+ "windowId integer primary key autoincrement, " + "wname text, "
				+ "wreferer text, " + "wdate text, " + "whour text, "
				+ "wduration integer DEFAULT 0, " + "wstart integer DEFAULT 0, "
				+ "wend integer DEFAULT 0);");
	}

	private static void createSessionTable(SQLiteDatabase db) {


		// sessionId is plain text with no key, so its uniqueness rests on Utils.generateId. The 0
		// defaults for sstart and send are what addSession's cleanup deletes when they are never
		// set.
		db.execSQL("create table AgentSession (" + "sessionId text, "
				+ "sdate text, " + "stime text, "
				+ "sduration integer DEFAULT 0, " + "sstart integer DEFAULT 0, "
				+ "send integer DEFAULT 0, "+ "session_e long DEFAULT 0);");
	}

	private static void createFlowTable(SQLiteDatabase db) {
		// flowId is the autoincrement key later used for deletion. ftime is compared against
		// Config.uploadLogTime in findAllFlow.
		db.execSQL("create table AgentFlow ("
				+ "flowId integer primary key autoincrement, " + "fcontent text, "
				+ "ftime integer DEFAULT 0);");
	}

	private static void createPagentConfigTable(SQLiteDatabase db) {
		// Holds the configuration as one row. saveConfig updates every row and inserts only when
		// none exist, and loadConfig reads the first row.
		db.execSQL("create table AgentConfig ("
				+ "id integer primary key autoincrement, "
				+ "user_id text, "
				+ "log_upload_url text, "
				+ "referrer text,  "
				+ "gaid text, "
				+ "installSource text, "
				+ "installTime text, "
				+ "install_e long DEFAULT -1, "
				+ "calledBrowser INTEGER DEFAULT 0, "

				+ "fcmToken text, "
				+ "uninstallFlag INTEGER DEFAULT 0 , "
				+ "sendFcmtrue INTEGER DEFAULT 0 ,"
				+ "deepLinkFlag INTEGER DEFAULT 0,"
				+ "isEventAlreadyFired INTEGER DEFAULT 0 ,"

				+ "channelId integer , "
				+ "campaignId integer, "
				+ "paid integer, "
				+ "clickId text, "
				+ "name text, "

				+ "ecount integer, "
				+ "ecount_counting integer, "
				+ "ecount_computing integer, "
				+ "ecount_unique integer, "
				+ "ecount_unique_cus integer, "
				+ "ecount_unique_per integer, "
				+ "event_count_revenue integer, "

				+ "custom_one text, "
				+ "custom_two text, "
				+ "custom_three text, "
				+ "custom_four text, "
				+ "custom_five text, "

				+ "isEventpermFired INTEGER DEFAULT 0, "

				+ "isFraud INTEGER DEFAULT 0,"
				+ "fingerprintId text,"
				+ "publisher text,"
				+ "opentime long DEFAULT -1, "
				+ "isfirstlaunch INTEGER DEFAULT 0,"
				+ "sdk_shtdown text,"

				 + "regUploadUrl text,"
				 + "Base_url text ,"
				 +"reinstall INTEGER DEFAULT -1,"

				+"assists text,"
				+"sdkstatus INTEGER DEFAULT 0,"

				+"Base_url_update text,"
				+"dlpdataurl text"
				+");");
	}


	/**
	 * userId is cleared first, so with no stored row it stays null while every other Config field
	 * keeps its in-memory value. Booleans come back from 0/1 integers, where only 1 counts as
	 * true.
	 */
	public void loadConfig(Config config) {
		config.userId = null;
		try {
			DatabaseObject dbo = getDatabase();
			Cursor c = dbo.getDB().rawQuery("select * from AgentConfig", null);
			if (c != null) {
				if (c.moveToNext()) {
					config.userId = c.getString(c.getColumnIndex("user_id"));
					config.logUploadUrl = c.getString(c.getColumnIndex("log_upload_url"));
					config.referrer = c.getString(c.getColumnIndex("referrer"));
					config.advertisingID = c.getString(c.getColumnIndex("gaid"));
					config.installSource = c.getString(c.getColumnIndex("installSource"));
					config.installTime = c.getString(c.getColumnIndex("installTime"));
					// install_e and opentime are parsed from text with Long.parseLong. A NULL in
					// either column would throw there, and the fields after it would keep their
					// old values.
					config.install_e = Long.parseLong(c.getString(c.getColumnIndex("install_e")));
					config.calledBrowser = c.getInt(c.getColumnIndex("calledBrowser")) == 1;

					config.fcmToken = c.getString(c.getColumnIndex("fcmToken"));
					config.uninstallFlag = c.getInt(c.getColumnIndex("uninstallFlag")) == 1;
					config.sendFcmtrue = c.getInt(c.getColumnIndex("sendFcmtrue")) == 1;
					config.deepLinkFlag = c.getInt(c.getColumnIndex("deepLinkFlag")) == 1;
					config.isEventAlreadyFired = c.getInt(c.getColumnIndex("isEventAlreadyFired")) == 1;


					config.channelId = c.getInt(c.getColumnIndex("channelId"));
					config.campaignId = c.getInt(c.getColumnIndex("campaignId"));
					config.paid = c.getInt(c.getColumnIndex("paid"));
					config.clickId = c.getString(c.getColumnIndex("clickId"));
					config.name = c.getString(c.getColumnIndex("name"));

					config.event_count = c.getInt(c.getColumnIndex("ecount"));

					config.event_count_counting = c.getInt(c.getColumnIndex("ecount_counting"));
					config.event_count_computing = c.getInt(c.getColumnIndex("ecount_computing"));
					config.event_count_unique = c.getInt(c.getColumnIndex("ecount_unique"));
					config.event_count_unique_cus = c.getInt(c.getColumnIndex("ecount_unique_cus"));
					config.event_count_unique_per = c.getInt(c.getColumnIndex("ecount_unique_per"));
					config.event_count_revenue = c.getInt(c.getColumnIndex("event_count_revenue"));


					config.custom_one = c.getString(c.getColumnIndex("custom_one"));
					config.custom_two = c.getString(c.getColumnIndex("custom_two"));
					config.custom_three = c.getString(c.getColumnIndex("custom_three"));
					config.custom_four = c.getString(c.getColumnIndex("custom_four"));
					config.custom_five = c.getString(c.getColumnIndex("custom_five"));

					config.isEventpermFired = c.getInt(c.getColumnIndex("isEventpermFired")) == 1;

					config.isFraud = c.getInt(c.getColumnIndex("isFraud"));
					config.fingerprintId = c.getString(c.getColumnIndex("fingerprintId"));
					config.publisher = c.getString(c.getColumnIndex("publisher"));
					config.opentime = Long.parseLong(c.getString(c.getColumnIndex("opentime")));

					config.isfirstlaunch = c.getInt(c.getColumnIndex("isfirstlaunch")) == 1;

					config.sdk_shtdown = c.getString(c.getColumnIndex("sdk_shtdown"));

					config.regUploadUrl = c.getString(c.getColumnIndex("regUploadUrl"));
					config.Base_url = c.getString(c.getColumnIndex("Base_url"));
					config.reinstall = c.getInt(c.getColumnIndex("reinstall"));
					config.assists = c.getString(c.getColumnIndex("assists"));
					config.sdkstatus = c.getInt(c.getColumnIndex("sdkstatus"));
					config.Base_url_update= c.getString(c.getColumnIndex("Base_url_update"));
					config.dlpdataurl= c.getString(c.getColumnIndex("dlpdataurl"));
				}
				c.close();
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "loadConfig Exception = ", e);
		}
	}


	/**
	 * Upsert of the single configuration row. The first save on a new database updates zero rows
	 * and falls through to the insert, and later saves overwrite the existing row.
	 */
	public void saveConfig(Config config) {
		try {
			int calledBrowser = 0;
			// calledBrowser is turned into 1/0 explicitly, while the other boolean fields are
			// passed as Boolean and bound by Android as 1 or 0, which loadConfig reads back with
			// == 1.
			if (config.calledBrowser) calledBrowser = 1;

			DatabaseObject dbo = getDatabase();
			ContentValues cv = new ContentValues();
			cv.put("user_id", config.userId);
			cv.put("log_upload_url", config.logUploadUrl);
			cv.put("referrer", config.referrer);
			cv.put("gaid", config.advertisingID);
			cv.put("installSource", config.installSource);
			cv.put("installTime", config.installTime);
			cv.put("install_e",config.install_e);
			cv.put("calledBrowser", calledBrowser);

			cv.put("fcmToken", config.fcmToken);
			cv.put("uninstallFlag", config.uninstallFlag);
			cv.put("sendFcmtrue", config.sendFcmtrue);
			cv.put("deepLinkFlag", config.deepLinkFlag);
			cv.put("isEventAlreadyFired", config.isEventAlreadyFired);



			cv.put("channelId", config.channelId);
			cv.put("campaignId", config.campaignId);
			cv.put("paid", config.paid);
			cv.put("clickId", config.clickId);
			cv.put("name", config.name);
			cv.put("ecount", config.event_count);

			cv.put("ecount_counting", config.event_count_counting);
			cv.put("ecount_computing", config.event_count_computing);
			cv.put("ecount_unique", config.event_count_unique);
			cv.put("ecount_unique_cus", config.event_count_unique_cus);
			cv.put("ecount_unique_per", config.event_count_unique_per);
			cv.put("event_count_revenue", config.event_count_revenue);

			cv.put("custom_one", config.custom_one);
			cv.put("custom_two", config.custom_two);
			cv.put("custom_three", config.custom_three);
			cv.put("custom_four", config.custom_four);
			cv.put("custom_five", config.custom_five);

			cv.put("isEventpermFired", config.isEventpermFired);

			cv.put("isFraud", config.isFraud);
			cv.put("fingerprintId", config.fingerprintId);
			cv.put("publisher", config.publisher);
			cv.put("opentime", config.opentime);
			cv.put("isfirstlaunch", config.isfirstlaunch);
			cv.put("sdk_shtdown", config.sdk_shtdown);

			cv.put("regUploadUrl", config.regUploadUrl);
			cv.put("Base_url", config.Base_url);
			cv.put("reinstall", config.reinstall);
			cv.put("assists", config.assists);
			cv.put("sdkstatus", config.sdkstatus);
			cv.put("Base_url_update", config.Base_url_update);
			cv.put("dlpdataurl", config.dlpdataurl);
			// A null where clause updates every row of AgentConfig.
			int nrow = dbo.getDB().update("AgentConfig", cv, null, null);
			
			if (nrow == 0) {
				// The column list and the bind array must stay in the same order, since values are
				// matched by position. Adding a column means adding it to the schema, this list,
				// this array, the ContentValues above and loadConfig.
				String sql = "insert into AgentConfig(user_id, log_upload_url, referrer, gaid, installSource, installTime , install_e, calledbrowser, fcmToken, uninstallFlag, sendFcmtrue,deepLinkFlag,isEventAlreadyFired,channelId,campaignId,paid,clickId,name,ecount,ecount_counting,ecount_computing,ecount_unique,ecount_unique_cus,ecount_unique_per,event_count_revenue,custom_one,custom_two,custom_three,custom_four,custom_five,isEventpermFired,isFraud,fingerprintId,publisher,opentime,isfirstlaunch,sdk_shtdown,regUploadUrl,Base_url,reinstall,assists,sdkstatus,Base_url_update,dlpdataurl)"
						+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

				dbo.getDB().execSQL(sql, new Object[] {
						config.userId,
						config.logUploadUrl,
						config.referrer,
						config.advertisingID,
						config.installSource,
						config.installTime,
						config.install_e,
						calledBrowser,
						config.fcmToken,
						config.uninstallFlag,
						config.sendFcmtrue,
						config.deepLinkFlag,
						config.isEventAlreadyFired,
						config.channelId,
						config.campaignId,
						config.paid,
						config.clickId,
						config.name,
						config.event_count,

						config.event_count_counting,
						config.event_count_computing,
						config.event_count_unique,
						config.event_count_unique_cus,
						config.event_count_unique_per,
						config.event_count_revenue,

						config.custom_one,
						config.custom_two,
						config.custom_three,
						config.custom_four,
						config.custom_five,
						config.isEventpermFired,

						config.isFraud,
						config.fingerprintId,
						config.publisher,
					 config.opentime,
						config.isfirstlaunch,
						config.sdk_shtdown,
						config.regUploadUrl,
						config.Base_url,
						config.reinstall,
						config.assists,
						config.sdkstatus,
						config.Base_url_update,
						config.dlpdataurl
				});
 			}

		} catch (Exception e) {
			LogUtils.e(TAG, "saveConfig Exception = ", e);
		}
	}

	//Unique
	public void checkUniqueEventDb(Event event){
		// Keeps one entry per name and calendar day in AgentEventUnique. If a row exists and its
		// edate differs from today, every row with that name gets today's date and status 1; on
		// the same day nothing changes. With no row but a cached date in Config.uniqueEvent, a new
		// date inserts status 1 and the same date inserts status 0. With neither, status 1 is
		// inserted and today is cached. For example, the first "open" of a day inserts status 1, a
		// second that day changes nothing, and the next day's call flips it back to status 1.
		try {

			String currentDate = Utils.formatCurrentTimeToDate();


						DatabaseObject dbo = getDatabase();
						Cursor c = dbo.getDB().rawQuery("select * from AgentEventUnique where ename=?", new String[]{String.valueOf(event.name)});
						int nrow;
						// Only the first matching row's edate is compared, even if several rows
						// share the name.
						if (c != null && c.moveToNext()) {
							String date = c.getString(c.getColumnIndex("edate"));//edate from database
							if (!date.equals(currentDate)) {//Current Date check with database date
								ContentValues cv = new ContentValues();
								cv.put("edate", currentDate);
								cv.put("status", 1);//database status 0 Changed to 1
								nrow = dbo.getDB().update("AgentEventUnique", cv, "ename=?", new String[]{String.valueOf(event.name)});
								if (nrow == 0) {
									dbo.getDB().execSQL("insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status, event_e, e_typ)"
												+ " values(?,?,?,?,?,?,?,?,?,?,?)",
											new Object[]{event.name, currentDate, event.time,
													event.ecount, event.params.toString(), event.duration,
													event.start, event.end, 1, event.event_e,event.e_typ});
								}
								// The cache is keyed by name alone and shared with
								// checkUniqueEventDbPer and checkUniqueEventDbCus, so a name
								// cached by one table's check steers the branch the others take.
								Config.getInstance().uniqueEvent.put(event.name, currentDate);
							}
						} else if (Config.getInstance().uniqueEvent.containsKey(event.name)) {

							String date = Config.getInstance().uniqueEvent.get(event.name);
							if(!date.equals(currentDate)){
								ContentValues cv = new ContentValues();
								cv.put("edate", currentDate);
								cv.put("status", 1);
								nrow = dbo.getDB().update("AgentEventUnique", cv, "ename=?", new String[]{String.valueOf(event.name)});

								if (nrow == 0) {
									dbo.getDB().execSQL("insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e, e_typ)"
													+ " values(?,?,?,?,?,?,?,?,?,?,?)",
											new Object[]{event.name, currentDate, event.time,
													event.ecount, event.params.toString(), event.duration,
													event.start, event.end, 1,event.event_e, event.e_typ});
								}
								Config.getInstance().uniqueEvent.put(event.name, currentDate);
							}else{
								dbo.getDB().execSQL("insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ)"
												+ " values(?,?,?,?,?,?,?,?,?,?,?)",
										new Object[]{event.name, currentDate, event.time,
												event.ecount, event.params.toString(), event.duration,
												event.start, event.end, 0,event.event_e , event.e_typ});
							}
						} else {

							dbo.getDB().execSQL("insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ)"
											+ " values(?,?,?,?,?,?,?,?,?,?,?)",
									new Object[]{event.name, currentDate, event.time,
											event.ecount, event.params.toString(), event.duration,
											event.start, event.end, 1,event.event_e, event.e_typ});
							Config.getInstance().uniqueEvent.put(event.name, currentDate);
						}



			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "checkUniqueEventDb Exception = ", e);
		}

	}

	/**
	 * Clears status on every row, so findAllUniqueEvent returns nothing until checkUniqueEventDb
	 * sees a later date for a name and sets it back to 1.
	 */
	public void unsetUniqueEvents(){
		try {
			DatabaseObject dbo = getDatabase();
			ContentValues  cv= new ContentValues();
			cv.put("status", 0);
			int nrow = dbo.getDB().update("AgentEventUnique", cv, null, null);

			if (nrow == 0) {
				LogUtils.d(TAG,"unsetUniqueEvents - No data");
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "unsetUniqueEvents Exception = ", e);
		}
	}

	/**
	 * Runs the same date-based branches as checkUniqueEventDb, but against AgentEventUniquePer and
	 * only while Config.isEventpermFired is false.
	 */
	public void checkUniqueEventDbPer(Event event){
		try {
			if (!Config.getInstance().isEventpermFired) {//runs only while isEventpermFired is false
				// The flag is set before any query, so a failure further down still leaves it true
				// and later calls skip the table. It outlives the process only if saveConfig is
				// called afterwards.
				Config.getInstance().isEventpermFired = true;

				String currentDate = Utils.formatCurrentTimeToDate();
				DatabaseObject dbo = getDatabase();
				Cursor c = dbo.getDB().rawQuery("select * from AgentEventUniquePer where ename=?", new String[]{String.valueOf(event.name)});
				int nrow;
				if (c != null && c.moveToNext()) {
					String date = c.getString(c.getColumnIndex("edate"));//edate from database
					if (!date.equals(currentDate)) {//Current Date check with database date
						ContentValues cv = new ContentValues();
						cv.put("edate", currentDate);
						cv.put("status", 1);//database status 0 Changed to 1
						nrow = dbo.getDB().update("AgentEventUniquePer", cv, "ename=?", new String[]{String.valueOf(event.name)});
						if (nrow == 0) {
							dbo.getDB().execSQL("insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ)"
											+ " values(?,?,?,?,?,?,?,?,?,?,?)",
									new Object[]{event.name, currentDate, event.time,
											event.ecount, event.params.toString(), event.duration,
											event.start, event.end, 1, event.event_e,event.e_typ});
						}
						Config.getInstance().uniqueEvent.put(event.name, currentDate);
					}
				} else if (Config.getInstance().uniqueEvent.containsKey(event.name)) {
					String date = Config.getInstance().uniqueEvent.get(event.name);
					if(!date.equals(currentDate)){
						ContentValues cv = new ContentValues();
						cv.put("edate", currentDate);
						cv.put("status", 1);
						nrow = dbo.getDB().update("AgentEventUniquePer", cv, "ename=?", new String[]{String.valueOf(event.name)});
						if (nrow == 0) {
							dbo.getDB().execSQL("insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ)"
											+ " values(?,?,?,?,?,?,?,?,?,?,?)",
									new Object[]{event.name, currentDate, event.time,
											event.ecount, event.params.toString(), event.duration,
											event.start, event.end, 1,event.event_e, event.e_typ});
						}
						Config.getInstance().uniqueEvent.put(event.name, currentDate);
					}else{
						dbo.getDB().execSQL("insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ)"
										+ " values(?,?,?,?,?,?,?,?,?,?,?)",
								new Object[]{event.name, currentDate, event.time,
										event.ecount, event.params.toString(), event.duration,
										event.start, event.end, 0, event.event_e, event.e_typ});
					}
				} else {
					dbo.getDB().execSQL("insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ)"
									+ " values(?,?,?,?,?,?,?,?,?,?,?)",
							new Object[]{event.name, currentDate, event.time,
									event.ecount, event.params.toString(), event.duration,
									event.start, event.end, 1, event.event_e, event.e_typ});
					Config.getInstance().uniqueEvent.put(event.name, currentDate);
				}

				if (c != null) {
					c.close();
				}
			}else{
				LogUtils.e(TAG, "checkUniqueEventDbPer isEventpermFired true");
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "checkUniqueEventDbPer Exception = ", e);
		}

	}

	/**
	 * Resets status to 0 on every AgentEventUniquePer row, which hides them from
	 * findAllUniqueEventPer.
	 */
	public void unsetUniqueEventsPer(){
		try {
			DatabaseObject dbo = getDatabase();
			ContentValues  cv= new ContentValues();
			cv.put("status", 0);
			int nrow = dbo.getDB().update("AgentEventUniquePer", cv, null, null);

			if (nrow == 0) {
				LogUtils.d(TAG,"unsetUniqueEventsPer - No data");
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "unsetUniqueEventsPer Exception = ", e);
		}
	}

	/**
	 * Rewrites the date and time of still-open rows (eend <= 0) with this name. These are two
	 * separate statements with no transaction, so a failure between them leaves edate changed and
	 * etime not.
	 */
	void updateUniqueEvent(String edate, String etime, String ename) {
		try {

			DatabaseObject dbObjext = getDatabase();
			dbObjext.getDB().execSQL(
					"update AgentEventUniqueCus set edate = ? where ename = ? and eend <= 0",
					new Object[] { edate , ename});
					dbObjext.getDB().execSQL(
							"update AgentEventUniqueCus set etime = ? where ename = ? and eend <= 0",
							new Object[] { etime, ename});
		} catch (Exception e) {
			LogUtils.e(TAG, "updateUniqueEvent Exception = ", e);
		}
	}

	/**
	 * Enforces a time window of Config.customTime seconds per name, using isEventAlreadyFired as a
	 * toggle. While the flag is false, a status 1 row is inserted and the flag is set true. While
	 * it is true, the first stored row's date and time are compared with now. Once more than
	 * customTime seconds have passed, that name's rows are moved to now and the flag is cleared,
	 * so the next call inserts a fresh row; within the window the flag stays true. Every flag
	 * change is persisted through saveConfig.
	 */
	public void checkUniqueEventDbCus(Event event){
		try {
			SimpleDateFormat yy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 long aa;
			Calendar calendar = Calendar.getInstance();
			Date now = new Date();
			yy_MM_dd_HH_mm_ss.format(now);
			calendar.setTime(now);
			// Seconds since the epoch, so it can be subtracted from the stored time converted the
			// same way.
			long CurrentDateTimeMili = calendar.getTimeInMillis() / 1000;


			// Date and time are stored in separate columns in the default time zone and joined
			// again with a space before parsing below.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String CurrentdateString = formatter.format(now);

			SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm:ss");
			String CurrenttimeString = formatter1.format(now);

			DatabaseObject dbo = getDatabase();
			Cursor c = dbo.getDB().rawQuery("select * from AgentEventUniqueCus where ename=?", new String[]{String.valueOf(event.name)});
			int nrow;
				// This branch does not read the cursor, so the insert happens whether or not rows
				// with this name already exist.
				if (!Config.getInstance().isEventAlreadyFired) {
					dbo.getDB().execSQL("insert into AgentEventUniqueCus(ename, edate, etime, ecount, eparams, eduration, estart, eend, status, event_e, e_typ)"
									+ " values(?,?,?,?,?,?,?,?,?,?,?)",
							new Object[]{event.name, CurrentdateString, CurrenttimeString,
									event.ecount, event.params.toString(), event.duration,
									event.start, event.end, 1, event.event_e, event.e_typ});
					Config.getInstance().uniqueEvent.put(event.name, CurrentdateString);
					Config.getInstance().uniqueEvent.put(event.name, CurrenttimeString);
					Config.getInstance().isEventAlreadyFired = true;
					getInstance().saveConfig(Config.getInstance());

				}
				else if (c != null && c.moveToNext()) {
					String Ctime = c.getString(c.getColumnIndex("etime"));//eTime from database
					String CDate = c.getString(c.getColumnIndex("edate"));//eDate from database
					String timnEventWasFired = CDate+" "+Ctime;

					// Parsed with the same yyyy-MM-dd HH:mm:ss pattern. A stored value that does
					// not parse throws ParseException, which the outer catch logs, and the flag is
					// left as it was.
					Date d = yy_MM_dd_HH_mm_ss.parse(timnEventWasFired);//equal to date from database after converting to date format
					calendar.setTime(d);//database Date
					long longTimnEventWasFired = calendar.getTimeInMillis()/1000;

					 // customTime is compared in seconds. With customTime 3600, a row stored at
					 // 10:00:00 checked at 11:30:00 on the same date gives 5400 > 3600 and is
					 // refreshed, while a check at 10:45:00 gives 2700 and leaves the row alone.
					 aa=Config.getInstance().customTime;

					// refresh the stored date and time once more than customTime seconds have passed
					if(CurrentDateTimeMili-longTimnEventWasFired>aa){
						ContentValues cv1 = new ContentValues();
						cv1.put("edate", CurrentdateString);
						cv1.put("etime", CurrenttimeString);
						nrow = dbo.getDB().update("AgentEventUniqueCus", cv1, "ename=?", new String[]{String.valueOf(event.name)});

						// Clearing the flag sends the next call into the insert branch, so each
						// elapsed window adds one new row.
						Config.getInstance().isEventAlreadyFired = false;
					    getInstance().saveConfig(Config.getInstance());
						if (nrow == 0) {

							dbo.getDB().execSQL("insert into AgentEventUniqueCus(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ)"
											+ " values(?,?,?,?,?,?,?,?,?,?,?)",
									new Object[]{event.name, CurrentdateString, CurrenttimeString,
											event.ecount, event.params.toString(), event.duration,
											event.start, event.end, 1, event.event_e, event.e_typ});

							Config.getInstance().isEventAlreadyFired = false;//here event is added to db
						    getInstance().saveConfig(Config.getInstance());
						}
						Config.getInstance().uniqueEvent.put(event.name,CurrentdateString);
						Config.getInstance().uniqueEvent.put(event.name,CurrenttimeString);
					}
					else {

						// Keeps the flag set so that later calls keep measuring against the stored
						// time instead of inserting.
						Config.getInstance().isEventAlreadyFired = true;//update to true

					   getInstance().saveConfig(Config.getInstance());
					}
				} else {
					LogUtils.d(TAG,"checkUniqueEventDbCus No More Values");
				}

			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "checkUniqueEventDbCus Exception = ", e);
		}

	}

	/**
	 * Resets status to 0 on every AgentEventUniqueCus row. The next insert from
	 * checkUniqueEventDbCus writes a new row with status 1, and findAllUniqueEventCus returns only
	 * those status 1 rows.
	 */
	public void unsetUniqueEventsCus(){
		try {
			DatabaseObject dbo = getDatabase();
			ContentValues  cv= new ContentValues();
			cv.put("status", 0);
			int nrow = dbo.getDB().update("AgentEventUniqueCus", cv, null, null);

			if (nrow == 0) {
				LogUtils.d(TAG,"unsetUniqueEventsCus - No data");
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "unsetUniqueEventsCus Exception = ", e);
		}
	}

	
}
