/*
 * Starts a Robolectric-simulated device with a calendar content provider holding three calendars.
 * It then runs a Lua script on the runtime's activity and drains the main looper, answering every
 * permission request with Allow. LuaLoaderTest reuses startDevice and runTasks, so their fixed
 * calendar ids and always-allow answers hold there too.
 */
package plugin.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;

import com.ansca.corona.CoronaActivity;

import devicecalendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The example start, doing the host's part: mvn -q test -Dtest=CalendarExample [-Dscript=FILE]
 * runs a Lua file (example/main.lua by default) on a device with three calendars.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarExample {
	/** Sets up the device's calendar storage with three calendars, then starts the runtime's activity. */
	static CoronaActivity startDevice() {
		// Registered first, so the inserts below reach this provider; its rows are numbered from 1
		// in insert order, making Holidays 1, Personal 2 and Work 3.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		addCalendar(resolver, "Holidays", 0xFF33AA55, 0);
		// Personal is the only primary calendar, so the default id the tests expect is '2'.
		addCalendar(resolver, "Personal", 0xFF3366CC, 1);
		// Work's colour 0x80CC6600 reads as alpha 128, red 0xCC, green 0x66 and blue 0, which
		// getAllCalendars is expected to give as 0.8, 0.4, 0 and 128/255.
		addCalendar(resolver, "Work", 0x80CC6600, 0);
		return Robolectric.buildActivity(CoronaActivity.class).setup().get();
	}

	private static void addCalendar(ContentResolver resolver, String name, int color, int primary) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
		values.put(CalendarContract.Calendars.IS_PRIMARY, primary);
		resolver.insert(CalendarContract.Calendars.CONTENT_URI, values);
	}

	/** Runs the queued tasks until none is left, answering each permission request as a user tapping Allow. */
	static void runTasks(CoronaActivity activity) {
		PermissionsRequest answered = null;
		shadowOf(Looper.getMainLooper()).idle();
		// Stops when the latest request is the one just answered, so each answer that leads to a
		// new request gets another pass; idling after each answer runs the work it queued.
		for (PermissionsRequest request; (request = shadowOf(activity).getLastRequestedPermission()) != answered; answered = request) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script", "example/main.lua");
		CoronaActivity activity = startDevice();
		activity.runLua(new String(Files.readAllBytes(Paths.get(script)), "UTF-8"), script);
		runTasks(activity);
	}
}
