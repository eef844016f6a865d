/*
 * Stand-in for Google's push service client (GCM); the push service is not part of this project.
 * register() gives a registration id made from this app and the sender, as long as Play services
 * is installed on the device.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String senderId) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		// Gives a fixed id per app and sender, made offline; real GCM gets the id from Google's
		// servers.
		String app = mContext.getPackageName() + ":" + senderId;
		return UUID.nameUUIDFromBytes(app.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
