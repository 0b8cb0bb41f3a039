/*
 * Exercises the plug-in's five Lua functions end to end, on a fresh simulated device for each
 * test. Each lua call runs a snippet and then drains queued work, so listener events land in Lua
 * globals that a later snippet asserts on. A failed Lua assert throws out of runLua and fails the
 * test, while Java asserts read the provider's rows directly. Permission tests deny access first
 * and, where they need a refusal, answer the request by hand.
 */
package plugin.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.ansca.corona.CoronaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

/** The plug-in's functions, called from Lua on the runtime's activity with the device's calendar storage, as CalendarExample joins them. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final String[] CALENDAR = { Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR };

	private CoronaActivity activity;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		activity = CalendarExample.startDevice();
		resolver = activity.getContentResolver();
		shadowOf(activity.getApplication()).grantPermissions(CALENDAR);
		activity.runLua("calendar = require 'plugin.calendar'", "setUp");
	}

	/** Runs Lua code, then the tasks that it queued, a user allowing each permission request. */
	private void lua(String code) {
		activity.runLua(code, "test");
		// Plug-in work runs only from the main looper, so listener globals are set after this
		// returns, not during the snippet.
		CalendarExample.runTasks(activity);
	}

	/** The given columns of each row, "|" between the values and "\n" after each row. */
	private String rows(Uri uri, String... columns) {
		StringBuilder s = new StringBuilder();
		try (Cursor c = resolver.query(uri, columns, null, null, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < columns.length; i++) {
					// getString gives null for an SQL NULL and append writes it as null, which is
					// how the RRULE test sees a missing rule.
					s.append(i == 0 ? "" : "|").append(c.getString(i));
				}
				s.append('\n');
			}
		}
		return s.toString();
	}

	@Test
	public void requireGivesTheFiveFunctions() {
		lua("for _, f in ipairs{'getAllCalendars', 'getEvents', 'addEvent', 'editEvent', 'removeEvent'} do "
				+ "assert(type(calendar[f]) == 'function', f) end");
	}

	@Test
	public void deniedPermissionIsAskedForAndAllowingRunsTheJob() {
		shadowOf(activity.getApplication()).denyPermissions(CALENDAR);
		lua("calendar.getAllCalendars(function(e) got = e end)");
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(request);
		lua("assert(#got.calendars == 3 and got.isError == nil) got = nil");

		// Now granted: the work runs with no new request, and its event arrives after the call.
		lua("calendar.getAllCalendars(function(e) got = e end) assert(got == nil)");
		lua("assert(#got.calendars == 3)");
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void oneRefusedPermissionGivesIsErrorAndThenNeverAsksAgain() {
		shadowOf(activity.getApplication()).denyPermissions(CALENDAR);
		// runLua and idle by hand instead of lua, so the request stays unanswered until the mixed
		// result below.
		activity.runLua("calendar.getAllCalendars(function(e) got = e end)", "test");
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// One grant and one refusal count as a refusal; the shadow permissions stay denied, so the
		// next call still lacks them.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		shadowOf(Looper.getMainLooper()).idle();
		activity.runLua("assert(got.isError == true and got.name == 'calendarCalendars') got = nil", "test");

		// Asked before, and Android shows no rationale: "don't ask again".
		activity.runLua("calendar.getAllCalendars(function(e) got = e end)", "test");
		shadowOf(Looper.getMainLooper()).idle();
		activity.runLua("assert(got.isError == true)", "test");
		// The request from the first call is still the latest, so the second call asked for
		// nothing.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void permissionMissingFromTheManifestShowsAnAlertAndNothingElse() {
		shadowOf(activity.getApplication()).denyPermissions(CALENDAR);
		// The manifest now lists only READ_CALENDAR, so WRITE_CALENDAR counts as missing.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.requestedPermissions = new String[] { Manifest.permission.READ_CALENDAR };
		lua("calendar.getAllCalendars(function(e) got = e end)");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		lua("assert(got == nil)");
	}

	@Test
	public void getAllCalendarsGivesTitlesIdsColoursAndTheDefault() {
		lua("calendar.getAllCalendars(function(e) got = e end)");
		// Ids come back as strings, and '2' is Personal, the only primary. Work's 0xCC is 204/255
		// = 0.8, 0x66 is 102/255 = 0.4 and alpha 0x80 is 128/255, about 0.502, hence the
		// tolerances.
		lua("local c = got.calendars assert(#c == 3 and got.defaultCalendarId == '2') "
				+ "assert(c[3].title == 'Work' and c[3].calendarId == '3') "
				+ "local r, g, b, a = table.unpack(c[3].color) "
				+ "assert(math.abs(r - 0.8) < 1e-6 and math.abs(g - 0.4) < 1e-6 and b == 0 and math.abs(a - 128 / 255) < 1e-6)");
	}

	@Test
	public void defaultCalendarIsThePrimaryElseTheFirstVisibleElseOne() {
		ContentValues values = new ContentValues();
		values.put(Calendars.VISIBLE, 0);
		resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, 1), values, null, null);
		// The same values object is reused, so calendar 2 gets both VISIBLE 0 and IS_PRIMARY 0.
		// That leaves no primary calendar and calendars 1 and 2 hidden, so 3 is the first visible.
		values.put(Calendars.IS_PRIMARY, 0);
		resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, 2), values, null, null);
		lua("calendar.getAllCalendars(function(e) got = e end)");
		lua("assert(got.defaultCalendarId == '3')");

		// Now all three are hidden and none is primary, and the expected default is '1'.
		resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, 3), values, null, null);
		lua("calendar.getAllCalendars(function(e) got = e end)");
		lua("assert(got.defaultCalendarId == '1')");
	}

	@Test
	public void getEventsGivesTheEventsOfARangeFromACalendar() {
		// Review and Later go to calendar 3, Elsewhere to the default calendar; Later starts
		// 604800 s, one week, after Review.
		lua("calendar.addEvent{title = 'Review', calendarId = '3', startDate = 1799053200, endDate = 1799056800, "
				+ "location = 'Room 4', allDay = true, alarms = {15}} "
				+ "calendar.addEvent{title = 'Elsewhere', startDate = 1799053200, endDate = 1799056800} "
				+ "calendar.addEvent{title = 'Later', calendarId = '3', startDate = 1799658000, endDate = 1799661600}");
		// The range 1799000000 to 1799100000 holds Review's start but ends before Later's
		// 1799658000, and calendarId '3' drops Elsewhere, leaving one event.
		lua("calendar.getEvents{listener = function(e) got = e end, calendarId = '3', startDate = 1799000000, endDate = 1799100000}");
		// Times come back in seconds and alarms come from the reminder rows; an event without a
		// rule has no repeat fields.
		lua("assert(#got.events == 1) local e = got.events[1] "
				+ "assert(e.eventId == '1' and e.title == 'Review' and e.calendarId == '3' and e.location == 'Room 4') "
				+ "assert(e.startDate == 1799053200 and e.endDate == 1799056800 and e.allDay == true) "
				+ "assert(#e.alarms == 1 and e.alarms[1] == 15 and e.repeatFrequency == nil and e.repeatEndDate == nil)");
	}

	@Test
	public void weeklyRepeatGivesOneEventPerOccurrenceInTheRange() {
		TimeZone zone = TimeZone.getDefault();
		// The rule's UNTIL is UTC, whatever the device's time zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			lua("calendar.addEvent{title = 'Dentist', startDate = 1799139600, endDate = 1799143200} "
					+ "calendar.addEvent{title = 'Team', startDate = 1799053200, endDate = 1799056800, "
					+ "repeatFrequency = 'Week', repeatEndDate = 1800262800}");
			lua("calendar.getEvents{listener = function(e) got = e end, startDate = 1799000000, endDate = 1801000000}");
		} finally {
			TimeZone.setDefault(zone);
		}
		// Team's occurrences are 1799053200, +604800 = 1799658000 and +604800 = 1800262800, which
		// equals repeatEndDate and is still included. Dentist, one day after the first, sits
		// between them in start order. Each occurrence carries the series' repeat fields, and
		// 'Week' comes back as 'week'.
		lua("local s = '' for _, e in ipairs(got.events) do "
				+ "s = s .. e.title .. ' ' .. e.startDate .. ' ' .. tostring(e.repeatFrequency) .. ' ' .. tostring(e.repeatEndDate) .. '; ' end "
				+ "assert(s == 'Team 1799053200 week 1800262800; Dentist 1799139600 nil nil; "
				+ "Team 1799658000 week 1800262800; Team 1800262800 week 1800262800; ', s)");
	}

	@Test
	public void repeatWithoutBothFieldsOrWithAnUnknownFrequencyWritesNoRule() {
		lua("calendar.addEvent{title = 'a', startDate = 1799053200, endDate = 1799056800, repeatFrequency = 'week'} "
				+ "calendar.addEvent{title = 'b', startDate = 1799053200, endDate = 1799056800, repeatEndDate = 1800262800} "
				+ "calendar.addEvent{title = 'c', startDate = 1799053200, endDate = 1799056800, "
				+ "repeatFrequency = 'fortnight', repeatEndDate = 1800262800}");
		// Each call lacks one part of a valid rule: 'a' has no end date, 'b' no frequency and 'c'
		// an unknown frequency, so no row gets an RRULE.
		assertEquals("a|null\nb|null\nc|null\n", rows(Events.CONTENT_URI, Events.TITLE, Events.RRULE));
	}

	@Test
	public void addEventStoresTheEventAndItsReminders() {
		lua("calendar.addEvent{listener = function(e) got = e end, title = 'Team', startDate = 1799053200, endDate = 1799056800, "
				+ "location = 'Room 4', alarms = {10, 60}, repeatFrequency = 'week', repeatEndDate = 1800262800}");
		// With no calendarId given, the event goes to the default calendar '2'.
		lua("assert(got.eventId == '1' and got.title == 'Team' and got.calendarId == '2')");
		// Seconds are stored as milliseconds, 1799053200 becoming 1799053200000. HAS_ALARM is 1
		// because alarms were given, and UNTIL is repeatEndDate 1800262800 written in UTC.
		assertEquals("Team|2|1799053200000|1799056800000|Room 4|0|1|FREQ=WEEKLY;UNTIL=20270118T090000Z\n",
				rows(ContentUris.withAppendedId(Events.CONTENT_URI, 1), Events.TITLE, Events.CALENDAR_ID, Events.DTSTART,
						Events.DTEND, Events.EVENT_LOCATION, Events.ALL_DAY, Events.HAS_ALARM, Events.RRULE));
		assertEquals("1|10\n1|60\n", rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES));
	}

	@Test
	public void editEventUpdatesTheRowAndReplacesTheReminders() {
		lua("calendar.addEvent{title = 'Team', startDate = 1799053200, endDate = 1799056800, alarms = {10, 60}}");
		lua("calendar.editEvent{listener = function(e) got = e end, eventId = '1', title = 'Team sync', alarms = {5}}");
		lua("assert(got.isError == nil and got.title == 'Team sync')");
		assertEquals("Team sync|1799053200000\n", rows(Events.CONTENT_URI, Events.TITLE, Events.DTSTART));
		// Fields the edit leaves out keep their values, while the two old reminders, 10 and 60,
		// are replaced by the single 5 rather than added to.
		assertEquals("1|5\n", rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES));
	}

	@Test
	public void removeEventDeletesTheRow() {
		lua("calendar.addEvent{title = 'Dentist', startDate = 1799053200, endDate = 1799056800}");
		lua("calendar.removeEvent{listener = function(e) got = e end, eventId = '1'}");
		// A successful remove sets isError to false, where the other successful calls leave it
		// nil.
		lua("assert(got.isError == false and got.name == 'calendarRemoveEvent')");
		assertEquals("", rows(Events.CONTENT_URI, Events._ID));
	}

	@Test
	public void editOrRemoveWithoutAStoredEventIdGivesIsError() {
		// Three failures, each stored in its own global: no eventId, an id with no stored event
		// (the table is empty), and a remove with no eventId.
		lua("calendar.editEvent{listener = function(e) noId = e end, title = 'x'} "
				+ "calendar.editEvent{listener = function(e) unknown = e end, eventId = '7', title = 'x'} "
				+ "calendar.removeEvent{listener = function(e) removed = e end}");
		lua("assert(noId.isError and unknown.isError and removed.isError and removed.name == 'calendarRemoveEvent')");
	}

	@Test
	public void getEventsWithoutAListenerAsksForNothing() {
		shadowOf(activity.getApplication()).denyPermissions(CALENDAR);
		// With no listener, the call requests no permission even though both are denied.
		lua("calendar.getEvents{startDate = 1799000000}");
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
