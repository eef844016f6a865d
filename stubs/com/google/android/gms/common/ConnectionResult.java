/*
 * Stand-in for Google Play services' connection result codes; Play services is not part of this
 * project. See GooglePlayServicesUtil.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
