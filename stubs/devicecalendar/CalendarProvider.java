// Stand-in for the device's Calendar Provider (authority com.android.calendar): calendars, events and reminders in SQLite, and the instances of events in a time range.
package devicecalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves content://com.android.calendar/calendars, /events, /reminders (each also with /#) and
 * /instances/when/begin/end. Each table is named as the first segment of its URI.
 */
public class CalendarProvider extends ContentProvider {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private SQLiteOpenHelper fHelper;

	@Override
	public boolean onCreate() {
		fHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER, "
						+ Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1, " + Calendars.IS_PRIMARY + " INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
						+ Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT, "
						+ Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, " + Events.HAS_ALARM + " INTEGER NOT NULL DEFAULT 0, "
						+ Events.RRULE + " TEXT, " + Events.RDATE + " TEXT)");
				db.execSQL("CREATE TABLE reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, " + Reminders.METHOD + " INTEGER)");
				// Filled anew by each instances query with the occurrences in its range.
				db.execSQL("CREATE TABLE instances (" + Instances.BEGIN + " INTEGER, " + Instances.END + " INTEGER, "
						+ Instances.EVENT_ID + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = fHelper.getWritableDatabase();
		List<String> path = uri.getPathSegments();
		if (!path.get(0).equals("instances")) {
			// An id in the URI replaces the caller's selection here; Android's provider combines
			// the id with the selection.
			if (path.size() > 1) {
				selection = "_id=?";
				selectionArgs = new String[] { path.get(1) };
			}
			return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
		}

		long rangeBegin = Long.parseLong(path.get(2));
		long rangeEnd = Long.parseLong(path.get(3));
		db.delete("instances", null, null);
		Cursor events = db.query("events", new String[] { Events._ID, Events.DTSTART, Events.DTEND, Events.RRULE },
				null, null, null, null, null);
		while (events.moveToNext()) {
			long start = events.getLong(1);
			long duration = events.getLong(2) - start;
			int field = -1;
			long until = Long.MAX_VALUE;
			// The rule is FREQ=DAILY|WEEKLY|MONTHLY|YEARLY;UNTIL=yyyyMMdd'T'HHmmss'Z'.
			for (String part : events.isNull(3) ? new String[0] : events.getString(3).split(";")) {
				if (part.startsWith("FREQ=")) {
					field = frequencyField(part.substring("FREQ=".length()));
				} else if (part.startsWith("UNTIL=")) {
					until = parseUntil(part.substring("UNTIL=".length()));
				}
			}

			// Occurrences step in UTC here, not in the event's EVENT_TIMEZONE as on Android.
			Calendar occurrence = Calendar.getInstance(UTC);
			for (int n = 0; ; n++) {
				occurrence.setTimeInMillis(start);
				if (field >= 0) {
					occurrence.add(field, n);
				}
				long begin = occurrence.getTimeInMillis();
				if (begin > until || begin > rangeEnd) {
					break;
				}
				if (begin + duration >= rangeBegin) {
					ContentValues instance = new ContentValues();
					instance.put(Instances.BEGIN, begin);
					instance.put(Instances.END, begin + duration);
					instance.put(Instances.EVENT_ID, events.getLong(0));
					db.insert("instances", null, instance);
				}
				if (field < 0) {
					break;
				}
			}
		}
		events.close();
		return db.query("instances JOIN events ON instances." + Instances.EVENT_ID + " = events." + Events._ID,
				projection, selection, selectionArgs, null, null, sortOrder);
	}

	private static int frequencyField(String frequency) {
		switch (frequency) {
			case "DAILY":
				return Calendar.DAY_OF_MONTH;
			case "WEEKLY":
				return Calendar.WEEK_OF_YEAR;
			case "MONTHLY":
				return Calendar.MONTH;
			case "YEARLY":
				return Calendar.YEAR;
		}
		return -1;
	}

	private static long parseUntil(String until) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(UTC);
		try {
			return format.parse(until).getTime();
		} catch (ParseException e) {
			return Long.MAX_VALUE;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// No column is required here; Android's provider rejects an event without DTSTART,
		// EVENT_TIMEZONE or a calendar id.
		long id = fHelper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		// Only a URI ending in an id works here and selection is ignored; Android's provider also
		// updates and deletes by selection on the table URI.
		return fHelper.getWritableDatabase().update(path.get(0), values, "_id=?", new String[] { path.get(1) });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		return fHelper.getWritableDatabase().delete(path.get(0), "_id=?", new String[] { path.get(1) });
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
