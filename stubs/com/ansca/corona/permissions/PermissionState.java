// Stand-in for the Corona runtime's PermissionState: what the app has of one permission.
package com.ansca.corona.permissions;

public enum PermissionState {
	GRANTED, DENIED, MISSING
}
