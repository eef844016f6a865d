/*
 * Turns a fired alarm broadcast into a posted notification. The id extra serves as both the
 * notification id and the PendingIntent request code. A later alarm with the same id therefore
 * replaces the shown notification and updates its tap intent rather than adding a second one.
 */
package org.cocos2dx.lua;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm that AppActivity.addLocalNotification sets, and posts the local notification
 * under its id. Tapping it opens the game and clears it.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id extra gives 0, so all such alarms share one notification slot.
		int id = intent.getIntExtra("LOCAL_NOTIFICATION_ID", 0);

		// Tapping the notification opens the game.
		Intent open = new Intent(context, AppActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

		// Ticker, title and text come straight from extras and are null when the alarm did not
		// carry them.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setTicker(intent.getStringExtra("TICKER"))
				.setContentTitle(intent.getStringExtra("CONTENT_TITLE"))
				.setContentText(intent.getStringExtra("CONTENT_TEXT"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}
}
