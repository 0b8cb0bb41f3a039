// Stand-in for the Corona runtime's PermissionsSettings: one request of permissions.
package com.ansca.corona.permissions;

import java.util.Collection;

public class PermissionsSettings {
	private final String[] fPermissions;
	private String fSettingsRedirectDescription;
	private boolean fServiced = false;

	public PermissionsSettings(Collection<String> permissions) {
		fPermissions = permissions.toArray(new String[0]);
	}

	public String[] getPermissions() {
		return fPermissions;
	}

	public void setSettingsRedirectDescription(String description) {
		fSettingsRedirectDescription = description;
	}

	public void markAsServiced() {
		fServiced = true;
	}
}
