/*
 * Exposes five Lua functions that list calendars and list, add, edit and remove events through the
 * Android calendar content provider. Each Lua-facing method reads its arguments, keeps the Lua
 * listener as a registry reference, and hands a work Runnable plus a CalendarFailure to
 * CheckAndAskForPermission, which runs one of them now or once the permission dialog answers. The
 * work Runnables query or write the content resolver, then queue a runtime task that builds an
 * event table, dispatches it to the listener and deletes the reference, so each listener is called
 * at most once. EventRepresentation converts between Lua fields in seconds and provider columns in
 * milliseconds, and builds or parses the RRULE repeat rule.
 */
package plugin.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Loaded as the plugin's JavaFunction; invoke builds the Lua library table, and the same instance
 * is registered for runtime lifecycle callbacks.
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String CORONA_TAG = "Corona";

	// Event names set by CoronaLua.newEvent on the dispatched table and passed to
	// CoronaLua.isListener when checking a listener; a failure event for an operation reuses that
	// operation's name.
	private static final String EVENT_EVENTS_NAME = "calendarEvents";
	private static final String EVENT_EVENT_NAME = "calendarEvent";
	private static final String EVENT_REMOVE_EVENT_NAME = "calendarRemoveEvent";
	private static final String EVENT_CALENDARS_NAME = "calendarCalendars";

	// Every operation checks both permissions, including read-only ones such as getEvents.
	private static final String[] permissions = new String[] {
			Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CALENDAR
	};

	@SuppressWarnings("unused")
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	// Runs when Lua requires the plugin; argument 1 is the library name, and register publishes
	// the five functions under it.
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new GetAllCalendarsWrapper(),
				new GetEventsWrapper(),
				new RemoveEventWrapper(),
				new AddEventWrapper(),
				new EditEventWrapper()
		};

		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// One result is returned, the library table that register leaves on the stack.
		return 1;
	}

	// All five lifecycle callbacks are empty; the only per-request state is the listener reference
	// that each Runnable owns.
	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
	}

	// Runs success right away when every permission is granted. It runs failure right away when a
	// denied permission is marked never-ask-again. Otherwise it opens the system dialog and
	// decides inside the result handler. A permission missing from the manifest shows an alert and
	// returns without running either Runnable, so the listener is never called. The loop stops at
	// the first missing or never-ask-again permission and does not check the permissions after it.
	private static void CheckAndAskForPermission(final String[] permissions, final Runnable success, final Runnable failure) {
		final String message = "Without the ability to read and write to calendar, this app cannot properly function. " +
				"Please grant calendar access within Settings.";

		boolean allPermissionsGranted = true;
		// Insertion order is kept for the request, and a permission listed twice is requested only
		// once.
		LinkedHashSet<String> permissionsToRequest = new LinkedHashSet<String>();
		PermissionsServices service = new PermissionsServices(CoronaEnvironment.getApplicationContext());

		for (String p : permissions) {
			switch (service.getPermissionStateFor(p)) {
				case GRANTED:
					break;
				case MISSING:
					service.showPermissionMissingFromManifestAlert(p, "Plugin requires " + p + ", but it is not in manifest!");
					return;
				case DENIED:
					allPermissionsGranted = false;
					if (!service.shouldNeverAskAgain(p)) {
						permissionsToRequest.add(p);
					} else {
						failure.run();
						return;
					}
					break;
			}
		}

		// Example: WRITE_CALENDAR granted and READ_CALENDAR denied but still askable leaves the
		// set as {READ_CALENDAR}; the dialog is shown and success runs only from the handler.
		if (allPermissionsGranted) {
			success.run();
		} else if (permissionsToRequest.size() > 0) {
			PermissionsSettings ps = new PermissionsSettings(permissionsToRequest);
			ps.setSettingsRedirectDescription(message);
			service.requestPermissions(ps, new CoronaActivity.OnRequestPermissionsResultHandler() {
				@Override
				public void onHandleRequestPermissionsResult(CoronaActivity coronaActivity, int requestCode, final String[] permissions, int[] results) {
					// The handler unregisters itself and marks its settings serviced before
					// deciding. One non-granted result runs failure. A results array with no
					// entries falls through to success.
					PermissionsSettings permissionsSettings = coronaActivity.unregisterRequestPermissionsResultHandler(this);
					if (permissionsSettings != null) {
						permissionsSettings.markAsServiced();
					}
					for (int result : results) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							failure.run();
							return;
						}
					}
					success.run();
				}
			});
		}
	}

	// Reports isError = true to a listener, using the given event name. A listener of 0 means none
	// was registered, and nothing is dispatched. The Lua work is queued to the runtime, because
	// the caller may be on another thread, for example the permission result handler.
	private static class CalendarFailure implements Runnable {
		private final int fListener;
		private final String fEventName;

		public CalendarFailure(int listener, String eventName) {
			fListener = listener;
			fEventName = eventName;
		}

		@Override
		public void run() {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
				return;

			activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					if (fListener != 0) {
						LuaState L = runtime.getLuaState();
						CoronaLua.newEvent( L, fEventName );

						L.pushBoolean( true );
						L.setField( -2, "isError" );

						try {
							CoronaLua.dispatchEvent(L, fListener, 0);
						} catch (Exception ignored) {}
						// The reference is deleted after the dispatch attempt even when dispatch
						// throws, so the listener cannot be called again.
						CoronaLua.deleteRef(runtime.getLuaState(), fListener);
					}
				}
			});
		}
	}

	// Holds one calendar row for the calendars event; color holds red, green, blue and alpha, each
	// in the range 0 to 1.
	private static class CalendarRepresentation {
		public String id;
		public String title;
		public float[] color;

		/**
		 * Picks a calendar id in three tiers: the visible primary calendar with the lowest id
		 * (queried only on API 17 and above), then the visible calendar with the lowest id, then
		 * 1. It never returns null, so callers can call toString on the result directly.
		 */
		static Long getDefaultCalendar(ContentResolver resolver) {
			Long calendarId = null;

			final String[] projection = new String[] { CalendarContract.Calendars._ID };
			// The isPrimary column is only queried on SDK 17 (Jelly Bean MR1) and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Cursor calendarCursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
						projection,
						CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1",
						null,
						CalendarContract.Calendars._ID + " ASC");

				if (calendarCursor != null) {
					if (calendarCursor.moveToFirst()) {
						// moveToFirst is false on an empty result, which leaves calendarId null
						// and moves on to the next tier.
						calendarId = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Calendars._ID));
					}
					calendarCursor.close();
				}
			}

			// Fall back to the first visible calendar
			if (calendarId == null) {
				Cursor calendarCursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
						projection,
						CalendarContract.Calendars.VISIBLE + " = 1",
						null,
						CalendarContract.Calendars._ID + " ASC");

				if (calendarCursor != null) {
					if (calendarCursor.moveToFirst()) {
						calendarId = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Calendars._ID));
					}
					calendarCursor.close();
				}
			}

			// Reached when neither query returns a row, for example when the device has no visible
			// calendars.
			if (calendarId == null) {
				calendarId = 1L;
			}

			return calendarId;
		}
	}

	// Lists every calendar row, because the query has no selection, so hidden calendars are
	// included too. It also reports the default calendar id, so Lua can compare it with each
	// calendarId string.
	private static class GetAllCalendars implements Runnable {
		private final int fListener;

		public GetAllCalendars(int listener) {
			fListener = listener;
		}

		@Override
		public void run() {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
				return;

			final String[] FIELDS = {
					CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
					CalendarContract.Calendars.CALENDAR_COLOR,
					CalendarContract.Calendars._ID
			};

			final ContentResolver contentResolver = activity.getContentResolver();
			final List<CalendarRepresentation> calendars = new LinkedList<CalendarRepresentation>();
			// Turned into a string so it compares equal to the string calendarId values pushed for
			// each row.
			final String defaultCalendarId = CalendarRepresentation.getDefaultCalendar(contentResolver).toString();

			Cursor calendarCursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, FIELDS, null, null, null);
			if (calendarCursor != null) {
				while (calendarCursor.moveToNext()) {
					CalendarRepresentation c = new CalendarRepresentation();
					c.title = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
					c.id = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Calendars._ID));

					// The packed ARGB int is split into channels scaled to 0 to 1; for example
					// 0xFF3366CC gives r = 0.2, g = 0.4, b = 0.8 and a = 1.0.
					int color = calendarCursor.getInt(calendarCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));
					float r = (float) Color.red(color) / 255;
					float g = (float) Color.green(color) / 255;
					float b = (float) Color.blue(color) / 255;
					float a = (float) Color.alpha(color) / 255;

					c.color = new float[] { r, g, b, a };

					calendars.add(c);
				}
				calendarCursor.close();
			}

			// All cursor work is finished before the task is queued, so the task only reads the
			// completed list.
			activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L = runtime.getLuaState();
					CoronaLua.newEvent( L, EVENT_CALENDARS_NAME );
					L.newTable();

					int i = 1;

					// Each calendar becomes {title, calendarId, color} and is stored in the
					// calendars array at index i, starting from 1.
					for (CalendarRepresentation c : calendars) {
						L.newTable();

						L.pushString(c.title);
						L.setField(-2, "title");

						L.pushString(c.id);
						L.setField(-2, "calendarId");

						L.newTable();
						int ci = 1;
						for (float cc : c.color) {
							L.pushNumber(cc);

							L.rawSet(-2, ci++);
						}
						// setField at -2 attaches the color array to the calendar table, then
						// rawSet pops the calendar table into the calendars array.
						L.setField(-2, "color");

						L.rawSet(-2, i++);
					}

					// The event table is at -2 here, under the calendars array.
					L.setField(-2, "calendars");

					L.pushString(defaultCalendarId);
					L.setField(-2, "defaultCalendarId");

					try {
						CoronaLua.dispatchEvent(L, fListener, 0);
					} catch (Exception ignored) {
						Log.e(CORONA_TAG, "ERROR: can't dispatch callback event to presented listener");
					}
					CoronaLua.deleteRef(runtime.getLuaState(), fListener);
				}
			});
		}
	}

	// Boxed fields use null to mean "not given": push, toValues and insertAlarms skip null fields,
	// so an edit writes only the columns the caller supplied. begin, end and repeatEnd are in
	// milliseconds; alarms are reminder offsets in minutes.
	private static class EventRepresentation {
		public String title;
		public String id;
		public String calendarId;
		public Long begin;
		public Long end;
		public String location;
		public Boolean allDay;
		public List<Integer> alarms;
		public String repeatFrequency;
		public Long repeatEnd;

		/**
		 * Writes the fields into the table at the top of the stack, renaming them for Lua: id
		 * becomes eventId, begin becomes startDate, end becomes endDate and repeatEnd becomes
		 * repeatEndDate. Millisecond values are divided by 1000 using integer division, so
		 * 1700000000123 becomes 1700000000.
		 */
		public void push(LuaState L) {
			if (title != null) {
				L.pushString(title);
				L.setField(-2, "title");
			}

			if (id != null) {
				L.pushString(id);
				L.setField(-2, "eventId");
			}

			if (calendarId != null) {
				L.pushString(calendarId);
				L.setField(-2, "calendarId");
			}

			if (begin != null) {
				L.pushNumber(begin / 1000);
				L.setField(-2, "startDate");
			}

			if (end != null) {
				L.pushNumber(end / 1000);
				L.setField(-2, "endDate");
			}

			if (location != null) {
				L.pushString(location);
				L.setField(-2, "location");
			}

			if (allDay != null) {
				L.pushBoolean(allDay);
				L.setField(-2, "allDay");
			}

			if (repeatFrequency != null) {
				L.pushString(repeatFrequency);
				L.setField(-2, "repeatFrequency");
			}

			if (repeatEnd != null) {
				L.pushNumber(repeatEnd / 1000);
				L.setField(-2, "repeatEndDate");
			}

			// alarms becomes a Lua array of minute values indexed from 1; an empty list still
			// gives an empty table.
			if (alarms != null) {
				L.newTable();
				int i = 1;

				for (int a : alarms) {
					L.pushNumber(a);
					L.rawSet(-2, i++);
				}

				L.setField(-2, "alarms");
			}
		}

		/**
		 * Builds provider columns from the non-null fields. The event timezone is set to UTC
		 * whenever a start, end or repeat rule is written. HAS_ALARM is set to true whenever
		 * alarms is non-null, even if the list is empty.
		 */
		ContentValues toValues() {
			ContentValues values = new ContentValues();
			TimeZone timeZone = TimeZone.getTimeZone("UTC");

			if (calendarId != null)
				values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			if (begin != null) {
				values.put(CalendarContract.Events.DTSTART, begin);
				values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
			}
			if (end != null) {
				values.put(CalendarContract.Events.DTEND, end);
				values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
			}
			if (title != null)
				values.put(CalendarContract.Events.TITLE, title);
			if (location != null)
				values.put(CalendarContract.Events.EVENT_LOCATION, location);
			if (allDay != null)
				values.put(CalendarContract.Events.ALL_DAY, allDay);
			if (alarms != null)
				values.put(CalendarContract.Events.HAS_ALARM, true);

			// readState keeps these two fields either both set or both null, and accepts only day,
			// week, month or year, so the switch maps each accepted value. The rule has the shape
			// FREQ=WEEKLY;UNTIL=yyyyMMddTHHmmssZ.
			if (repeatFrequency != null && repeatEnd != null) {
				String freq = "";
				switch (repeatFrequency) {
					case "day":
						freq = "DAILY";
						break;
					case "week":
						freq = "WEEKLY";
						break;
					case "month":
						freq = "MONTHLY";
						break;
					case "year":
						freq = "YEARLY";
						break;
				}

				Date end = new Date(repeatEnd);
				values.put(CalendarContract.Events.RRULE, "FREQ=" + freq + ";UNTIL=" + untilDateFormatter().format(end));
				values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
			}
			return values;
		}

		/** The rule's UNTIL form, "yyyyMMddTHHmmssZ", in UTC as its Z says. */
		static SimpleDateFormat untilDateFormatter() {
			// A new formatter is built on each call, because SimpleDateFormat keeps mutable state.
			// Locale.US keeps the digits ASCII so the rule text stays parseable.
			SimpleDateFormat untilDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
			untilDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			return untilDateFormatter;
		}

		/**
		 * Needs id to be set, so it only works after the event row exists. It inserts one reminder
		 * row per minute value, using the default reminder method.
		 */
		public void insertAlarms(ContentResolver contentResolver) {
			if (alarms != null) {
				for (int a : alarms) {
					ContentValues remValues = new ContentValues();
					remValues.put(CalendarContract.Reminders.MINUTES, a);
					remValues.put(CalendarContract.Reminders.EVENT_ID, id);
					remValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_DEFAULT);

					contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, remValues);
				}
			}
		}

		/**
		 * Reads the options table at -1. Each getField is paired with pop(1), so the table stays
		 * at -1 for the next field. Fields that are missing or of the wrong type are left null.
		 * Second values are cast to long before they are multiplied, so 12.7 seconds becomes 12000
		 * ms.
		 */
		public void readState(LuaState L) {
			L.getField(-1, "eventId");
			if (L.isString(-1))
				id = L.toString(-1);
			L.pop(1);

			L.getField(-1, "title");
			if (L.isString(-1))
				title = L.toString(-1);
			L.pop(1);

			L.getField(-1, "endDate");
			if (L.isNumber(-1))
				end = (long) L.toNumber(-1) * 1000;
			L.pop(1);

			L.getField(-1, "startDate");
			if (L.isNumber(-1))
				begin = (long) L.toNumber(-1) * 1000;
			L.pop(1);

			L.getField(-1, "calendarId");
			if (L.isString(-1))
				calendarId = L.toString(-1);
			L.pop(1);

			L.getField(-1, "location");
			if (L.isString(-1))
				location = L.toString(-1);
			L.pop(1);

			L.getField(-1, "allDay");
			if (L.isBoolean(-1))
				allDay = L.toBoolean(-1);
			L.pop(1);

			L.getField(-1, "repeatFrequency");
			if (L.isString(-1)) {
				// The value is lowercased first, so "Week" is accepted; any other word is logged
				// and leaves repeatFrequency null.
				String repeatFrequencyStr = L.toString(-1).toLowerCase();
				if (repeatFrequencyStr.equals("day") || repeatFrequencyStr.equals("week") ||
						repeatFrequencyStr.equals("month") || repeatFrequencyStr.equals("year")) {
					repeatFrequency = repeatFrequencyStr;
				} else {
					Log.e(CORONA_TAG, "ERROR: Options table 'repeatFrequency' parameter must be day, week, month or year");
				}
			}
			L.pop(1);

			L.getField(-1, "repeatEndDate");
			if (L.isNumber(-1))
				repeatEnd = (long) L.toNumber(-1) * 1000;
			L.pop(1);

			// If exactly one repeat field was given, both are cleared. For example,
			// repeatFrequency "day" without repeatEndDate writes no RRULE.
			if ((repeatFrequency == null) ^ (repeatEnd == null)) {
				repeatFrequency = null;
				repeatEnd = null;
				Log.e(CORONA_TAG, "ERROR: To use repeat functional you must specify options table parameters " +
						"'repeatFrequency' and 'repeatEndDate'");
			}

			// Only number entries of the alarms array are kept, truncated to int by toInteger;
			// other entries are skipped. A table with no array part gives an empty list.
			L.getField(-1, "alarms");
			if (L.isTable(-1)) {
				alarms = new LinkedList<Integer>();
				for (int i = 1; i <= L.length(-1); ++i) {
					L.rawGet(-1, i);
					if (L.isNumber(-1))
						alarms.add(L.toInteger(-1));
					L.pop(1);
				}
			}
			L.pop(1);
		}
	}

	// Lists event instances of one calendar in a time window. A null start means now and a null
	// end means Long.MAX_VALUE, both in milliseconds. The query runs against the Instances table,
	// so a repeating event gives one row per occurrence, and each row has the same event id.
	private static class GetEvents implements Runnable {
		private final int fListener;
		private final String fCalendarId;
		private final long fStartDate;
		private final long fEndDate;

		public GetEvents(int listener, String calendarId, Long startDate, Long endDate) {
			fListener = listener;
			fCalendarId = calendarId;

			if (startDate != null) {
				fStartDate = startDate;
			} else {
				fStartDate = new Date().getTime();
			}

			if (endDate != null) {
				fEndDate = endDate;
			} else {
				fEndDate = Long.MAX_VALUE;
			}
		}

		@Override
		public void run() {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
				return;

			final String[] FIELDS = {
					CalendarContract.Instances.TITLE,
					CalendarContract.Instances.CALENDAR_ID,
					CalendarContract.Instances.BEGIN,
					CalendarContract.Instances.END,
					CalendarContract.Instances.EVENT_ID,
					CalendarContract.Instances.EVENT_LOCATION,
					CalendarContract.Instances.ALL_DAY,
					CalendarContract.Instances.RDATE,
					CalendarContract.Instances.RRULE,
					CalendarContract.Instances.HAS_ALARM
			};

			final ContentResolver contentResolver = activity.getContentResolver();
			final List<EventRepresentation> events = new LinkedList<EventRepresentation>();

			// Fetch event instances in the requested range
			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
			// The Instances URI takes the window as two appended path segments, begin first and
			// then end.
			ContentUris.appendId(builder, fStartDate);
			ContentUris.appendId(builder, fEndDate);
			String calId = fCalendarId;

			// Use default calendar by default
			if (calId == null)
				calId = CalendarRepresentation.getDefaultCalendar(contentResolver).toString();

			// Rows are sorted by occurrence start, which fixes the order of the events array
			// handed to Lua.
			Cursor eventCursor = contentResolver.query(builder.build(), FIELDS, "CALENDAR_ID=?",
					new String[] { calId }, CalendarContract.Instances.BEGIN + " ASC");
			if (eventCursor != null) {
				SimpleDateFormat untilDateFormatter = EventRepresentation.untilDateFormatter();
				while (eventCursor.moveToNext()) {
					EventRepresentation e = new EventRepresentation();
					e.title = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.TITLE));
					e.id = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
					e.begin = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.BEGIN));
					e.end = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.END));
					e.location = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION));
					// The ALL_DAY column is read as text and compared with "1".
					e.allDay = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.ALL_DAY)).equals("1");
					e.calendarId = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID));
					String repeatRule = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Instances.RRULE));

					if (repeatRule != null) {
						// The FREQ part of the rule is mapped and the UNTIL part, written by
						// toValues, gives the repeat end. Other parts such as INTERVAL match no
						// case and are ignored. If several parts match, the last one wins.
						for (String rulePart : repeatRule.split(";")) {
							// Example: "freq=monthly;until=…" is uppercased; "FREQ=MONTHLY" is
							// reduced to "MONTHLY" and maps to "month". An UNTIL value that does
							// not match the yyyyMMddTHHmmssZ pattern is dropped by the caught
							// ParseException.
							String part = rulePart.toUpperCase();
							if (part.startsWith("UNTIL=")) {
								try {
									e.repeatEnd = untilDateFormatter.parse(part.substring("UNTIL=".length())).getTime();
								} catch (ParseException ignored) {}
							}
							// Rule parts look like "FREQ=WEEKLY"
							if (part.startsWith("FREQ="))
								part = part.substring("FREQ=".length());

							switch (part) {
								case "DAILY":
									e.repeatFrequency = "day";
									break;
								case "WEEKLY":
									e.repeatFrequency = "week";
									break;
								case "MONTHLY":
									e.repeatFrequency = "month";
									break;
								case "YEARLY":
									e.repeatFrequency = "year";
									break;
							}
						}
					}

					// Reminders are looked up by event id for every row. A non-null cursor sets
					// alarms, even to an empty list, so Lua always receives an alarms table.
					Cursor reminderCursor = CalendarContract.Reminders.query(contentResolver, Long.parseLong(e.id), new String[]
							{CalendarContract.Reminders.MINUTES, CalendarContract.Reminders._ID});
					if (reminderCursor != null) {
						e.alarms = new LinkedList<Integer>();

						while (reminderCursor.moveToNext()) {
							int alarm = reminderCursor.getInt (reminderCursor.getColumnIndex (CalendarContract.Reminders.MINUTES));
							e.alarms.add(alarm);
						}
						reminderCursor.close();
					}
					events.add (e);
				}
				eventCursor.close();
			}

			// Dispatches {events = {...}}, one table per instance filled by push, at indexes 1 to
			// n.
			activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L = runtime.getLuaState();
					CoronaLua.newEvent( L, EVENT_EVENTS_NAME );
					L.newTable();

					int i = 1;

					for (EventRepresentation e : events) {
						L.newTable();

						e.push(L);

						L.rawSet(-2, i++);
					}

					L.setField(-2, "events");

					try {
						CoronaLua.dispatchEvent(L, fListener, 0);
					} catch (Exception ignored) {
						Log.e(CORONA_TAG, "ERROR: can't dispatch callback event to presented listener");
					}
					CoronaLua.deleteRef(runtime.getLuaState(), fListener);
				}
			});
		}
	}

	// Inserts a new event, into the default calendar if none was given. The id is taken from the
	// last path segment of the returned URI. Reminders are then inserted, and the listener
	// receives the event including its new eventId. When the insert returns null, the failure
	// event is reported instead.
	private static class AddEvent implements Runnable {
		private final int fListener;
		private final EventRepresentation fEvent;

		public AddEvent(int listener, EventRepresentation e) {
			fListener = listener;
			fEvent = e;
		}

		@Override
		public void run() {

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
				return;

			final ContentResolver contentResolver = activity.getContentResolver();
			if (fEvent.calendarId == null)
				fEvent.calendarId = CalendarRepresentation.getDefaultCalendar(contentResolver).toString();
			ContentValues values = fEvent.toValues();
			Uri uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);

			if (uri == null) {
				Log.e("CORONA", "Failed to create an event.");
				new CalendarFailure(fListener, EVENT_EVENT_NAME).run();
				return;
			}

			// id must be set before insertAlarms runs, because each reminder row references
			// EVENT_ID.
			fEvent.id = uri.getLastPathSegment();

			fEvent.insertAlarms(contentResolver);

			activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					// A listener of 0 means addEvent was called without one; the event is still
					// created, but nothing is dispatched.
					if (fListener != 0) {
						LuaState L = runtime.getLuaState();
						CoronaLua.newEvent( L, EVENT_EVENT_NAME );

						fEvent.push(L);

						try {
							CoronaLua.dispatchEvent(L, fListener, 0);
						} catch (Exception ignored) {}

						CoronaLua.deleteRef(runtime.getLuaState(), fListener);
					}
				}
			});
		}
	}

	// Updates only the supplied columns of the event with the given id. When alarms was supplied,
	// every existing reminder is deleted and the new list is inserted, so an empty alarms table
	// removes all reminders. When alarms was not supplied, reminders are left unchanged. Reminders
	// are replaced before the update count is checked.
	private static class EditEvent implements Runnable {
		private final int fListener;
		private final EventRepresentation fEvent;

		public EditEvent(int listener, EventRepresentation e) {
			fListener = listener;
			fEvent = e;
		}

		@Override
		public void run() {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
				return;

			Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(fEvent.id));
			ContentResolver contentResolver = activity.getContentResolver();
			ContentValues values = fEvent.toValues();

			int updated = contentResolver.update(eventUri, values, null, null);

			if (fEvent.alarms != null) {
				Cursor reminderCursor = CalendarContract.Reminders.query(contentResolver, Long.parseLong(fEvent.id), new String[]{
						CalendarContract.Reminders._ID
				});

				if (reminderCursor != null) {
					while (reminderCursor.moveToNext()) {
						long alarmId = reminderCursor.getLong(reminderCursor.getColumnIndex(CalendarContract.Reminders._ID));

						Uri reminderUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, alarmId);
						contentResolver.delete(reminderUri, null, null);
					}
					reminderCursor.close();
				}

				fEvent.insertAlarms(contentResolver);
			}

			// Zero updated rows, for example an id with no matching event, reports the failure
			// event; the reminder changes above have already been made.
			if (updated == 0) {
				Log.w("CORONA", "No calendar events was updated!");
				new CalendarFailure(fListener, EVENT_EVENT_NAME).run();
			} else {
				activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {

					@Override
					public void executeUsing(CoronaRuntime runtime) {
						if (fListener != 0) {
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent(L, EVENT_EVENT_NAME);

							// Only the fields supplied in the edit request are pushed, not the
							// full stored event.
							fEvent.push(L);

							try {
								CoronaLua.dispatchEvent(L, fListener, 0);
							} catch (Exception ignored) {
							}
							CoronaLua.deleteRef(runtime.getLuaState(), fListener);
						}
					}
				});
			}
		}
	}

	// Deletes the event by id and reports isError = false; the number of rows that delete removes
	// is not checked.
	private static class RemoveEvent implements Runnable {
		private final int fListener;
		private final String fEventId;

		public RemoveEvent(int listener, String eventId) {
			fListener = listener;
			fEventId = eventId;
		}

		@Override
		public void run() {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
				return;

			Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(fEventId));

			ContentResolver contentResolver = activity.getContentResolver();
			contentResolver.delete(eventUri, null, null);

			activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					if (fListener != 0) {
						LuaState L = runtime.getLuaState();
						CoronaLua.newEvent(L, EVENT_REMOVE_EVENT_NAME);

						L.pushBoolean(false);
						L.setField(-2, "isError");

						try {
							CoronaLua.dispatchEvent(L, fListener, 0);
						} catch (Exception ignored) {
							Log.e(CORONA_TAG, "ERROR: can't dispatch callback event to presented listener");
						}
						CoronaLua.deleteRef(runtime.getLuaState(), fListener);
					}
				}
			});
		}
	}

	// Argument 1 must be a listener for the calendars event. Without one, the call only logs, and
	// no permission check or query runs. Like the other Lua entry points it returns 0, because
	// results arrive through the listener.
	public int getAllCalendars(LuaState L) {
		int listenerIndex = 1;
		if (CoronaLua.isListener(L, listenerIndex, EVENT_CALENDARS_NAME)) {
			int listener = CoronaLua.newRef(L, listenerIndex);
			CheckAndAskForPermission(permissions,
					new GetAllCalendars(listener),
					new CalendarFailure(listener, EVENT_CALENDARS_NAME));
		} else {
			Log.e(CORONA_TAG, "ERROR: Options table 'listener' was not specified");
		}

		return 0;
	}

	// Reads an options table at the top of the stack, where listener is required and calendarId,
	// startDate and endDate (in seconds) are optional. When the argument is not a table, every
	// option keeps its default and listener stays 0.
	public int getEvents(LuaState L) {
		String calendarId = null;
		Long startDate = null;
		Long endDate = null;
		int listener = 0;

		if (L.type(-1) == LuaType.TABLE) {
			L.getField(-1, "listener");
			if (CoronaLua.isListener(L, -1, EVENT_EVENTS_NAME)) {
				listener = CoronaLua.newRef(L, -1);
			} else {
				Log.e(CORONA_TAG, "ERROR: Options table 'listener' was not specified");
				return 0;
			}
			// newRef copied the listener into the registry, but the field value is still on the
			// stack, so it is popped here.
			L.pop(1);

			L.getField(-1, "calendarId");
			if (L.isString(-1)) {
				calendarId = L.toString(-1);
			}
			L.pop(1);

			L.getField(-1, "endDate");
			if (L.isNumber(-1)) {
				endDate = (long) L.toNumber(-1) * 1000;
			}
			L.pop(1);

			L.getField(-1, "startDate");
			if (L.isNumber(-1)) {
				startDate = (long) L.toNumber(-1) * 1000;
			}
			L.pop(1);
		}

		CheckAndAskForPermission(permissions,
				new GetEvents(listener, calendarId, startDate, endDate),
				new CalendarFailure(listener, EVENT_EVENTS_NAME));

		return 0;
	}

	// Needs an options table; listener is optional, and without one the event is still added, with
	// no callback. The remaining fields are read by readState while the table is still at -1.
	public int addEvent(LuaState L) {
		int listener = 0;
		EventRepresentation e = new EventRepresentation();

		if (L.type(-1) == LuaType.TABLE) {
			L.getField(-1, "listener");
			if (CoronaLua.isListener(L, -1, EVENT_EVENT_NAME))
				listener = CoronaLua.newRef(L, -1);
			L.pop(1);

			e.readState(L);

			CheckAndAskForPermission(permissions,
					new AddEvent(listener, e),
					new CalendarFailure(listener, EVENT_EVENT_NAME));

			return 0;
		}

		Log.e(CORONA_TAG, "ERROR: Plugin requires an options table containing a listener and calendar event properties");

		return 0;
	}

	// Like addEvent, but eventId is required; when it is missing, the failure event is reported at
	// once, without a permission check.
	public int editEvent(LuaState L) {
		int listener = 0;
		EventRepresentation e = new EventRepresentation();

		if (L.type(-1) == LuaType.TABLE) {
			L.getField(-1, "listener");
			if (CoronaLua.isListener(L, -1, EVENT_EVENT_NAME))
				listener = CoronaLua.newRef(L, -1);
			L.pop(1);

			e.readState(L);

			if (e.id == null) {
				Log.e(CORONA_TAG, "ERROR: Options table 'eventId' was not specified");
				new CalendarFailure(listener, EVENT_EVENT_NAME).run();
				return 0;
			}

			CheckAndAskForPermission(permissions,
					new EditEvent(listener, e),
					new CalendarFailure(listener, EVENT_EVENT_NAME));

			return 0;
		}

		Log.e(CORONA_TAG, "ERROR: Plugin requires an options table containing a listener and calendar event properties");

		return 0;
	}

	// eventId must be a string field of the options table. When it is missing, the stray value is
	// popped and the failure is reported at once.
	public int removeEvent(LuaState L) {
		String eventId = null;
		int listener = 0;

		if (L.type(-1) == LuaType.TABLE) {
			L.getField(-1, "listener");
			if (CoronaLua.isListener(L, -1, EVENT_REMOVE_EVENT_NAME)) {
				listener = CoronaLua.newRef(L, -1);
			}
			L.pop(1);

			L.getField(-1, "eventId");
			if (!L.isString(-1)) {
				Log.e(CORONA_TAG, "ERROR: Options table 'eventId' was not specified");
				L.pop(1);
				new CalendarFailure(listener, EVENT_REMOVE_EVENT_NAME).run();
				return 0;
			} else {
				eventId = L.toString(-1);
			}
			L.pop(1);
		}

		CheckAndAskForPermission(permissions,
				new RemoveEvent(listener, eventId),
				new CalendarFailure(listener, EVENT_REMOVE_EVENT_NAME));

		return 0;
	}

	// Each wrapper gives its function a Lua-visible name, and invoke forwards the LuaState to the
	// matching LuaLoader method. The wrappers are inner classes, so they call that method on the
	// instance that registered them.
	private class GetAllCalendarsWrapper implements NamedJavaFunction {
		@Override
		public String getName() { return "getAllCalendars"; }

		@Override
		public int invoke(LuaState luaState) { return getAllCalendars(luaState); }
	}

	private class GetEventsWrapper implements NamedJavaFunction {
		@Override
		public String getName() { return "getEvents"; }

		@Override
		public int invoke(LuaState luaState) { return getEvents(luaState); }
	}

	private class AddEventWrapper implements NamedJavaFunction {
		@Override
		public String getName() { return "addEvent"; }

		@Override
		public int invoke(LuaState luaState) { return addEvent(luaState); }
	}

	private class EditEventWrapper implements NamedJavaFunction {
		@Override
		public String getName() { return "editEvent"; }

		@Override
		public int invoke(LuaState luaState) { return editEvent(luaState); }
	}

	// The Lua name removeEvent maps to the removeEvent method; the listener receives the
	// calendarRemoveEvent event.
	private class RemoveEventWrapper implements NamedJavaFunction {
		@Override
		public String getName() { return "removeEvent"; }

		@Override
		public int invoke(LuaState luaState) { return removeEvent(luaState); }
	}
}
