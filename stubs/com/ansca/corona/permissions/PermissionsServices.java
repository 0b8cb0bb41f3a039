// Stand-in for the Corona runtime's PermissionsServices: the app's permissions, asked for through the activity.
package com.ansca.corona.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

public class PermissionsServices {
	private final Context fContext;
	// The permissions that were asked for before: Android's sign of "don't ask again" needs it.
	private final SharedPreferences fAsked;

	public PermissionsServices(Context context) {
		fContext = context;
		fAsked = context.getSharedPreferences("com.ansca.corona.permissions", Context.MODE_PRIVATE);
	}

	public PermissionState getPermissionStateFor(String permission) {
		try {
			PackageInfo info = fContext.getPackageManager().getPackageInfo(fContext.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
				return PermissionState.MISSING;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return PermissionState.MISSING;
		}
		return fContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
				? PermissionState.GRANTED : PermissionState.DENIED;
	}

	/** True when the permission was asked for before and Android would show no rationale for it. */
	public boolean shouldNeverAskAgain(String permission) {
		return fAsked.getBoolean(permission, false)
				&& !CoronaEnvironment.getCoronaActivity().shouldShowRequestPermissionRationale(permission);
	}

	public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
		SharedPreferences.Editor editor = fAsked.edit();
		for (String permission : settings.getPermissions()) {
			editor.putBoolean(permission, true);
		}
		editor.apply();
		activity.requestPermissions(settings.getPermissions(), requestCode);
	}

	public void showPermissionMissingFromManifestAlert(String permission, String message) {
		new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity())
				.setTitle(permission)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
