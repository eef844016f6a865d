/*
 * Runs AppActivity under Robolectric through its lifecycle, key handling, intents and the JSON
 * bridge jniNativeApi. Each test launches a fresh activity with launch(). Bridge calls go through
 * api(), which idles the main looper so that work posted to the main thread has run before
 * anything is checked. Results are read back through Robolectric shadows of system services and of
 * the activity's started intents. Static state in AppActivity, such as the deep link and the
 * foreground flag, reflects the activity launched last.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * Launch, focus gain and resume are each expected to apply exactly these four flags.
	 * SYSTEM_UI_FLAG_FULLSCREEN is not among them, which lets the test tell a re-applied set from
	 * one left alone.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start, post-create, resume and visible, so the returned activity is
	 * resumed. A null intent gives a plain launch with no data.
	 */
	private static ActivityController<AppActivity> launch(Intent intent) {
		return Robolectric.buildActivity(AppActivity.class, intent).setup();
	}

	/**
	 * Static and package-private so that StoreTest and NativeApiRun reuse it. The reply is taken
	 * first. Idling the main looper afterwards lets callers see effects the call posted to the
	 * main thread.
	 */
	static String api(String request) {
		String reply = AppActivity.jniNativeApi(request);
		shadowOf(Looper.getMainLooper()).idle();
		return reply;
	}

	@Test
	public void launchSetsPortraitAndImmersiveFlagsAgainAfterTheyAreCleared() {
		ActivityController<AppActivity> controller = launch(null);
		AppActivity activity = controller.get();
		View decor = activity.getWindow().getDecorView();
		// Launch must request sensor portrait as well as the immersive flags.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		// Each change is dispatched by hand so the activity's listener runs. A visibility without
		// the fullscreen bit, such as LOW_PROFILE, gets the immersive flags put back. One with
		// FULLSCREEN set is left as it is.
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());

		// Losing focus leaves the flags alone, while gaining focus re-applies them.
		activity.onWindowFocusChanged(false);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
		activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		// All flags are cleared before the pause and resume to show that resuming alone restores
		// them.
		decor.setSystemUiVisibility(0);
		controller.pause().resume();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}

	@Test
	public void foregroundWhileResumedOnly() {
		ActivityController<AppActivity> controller = launch(null);
		// isForeground is static and true only between resume and pause; it is already false after
		// pause, before stop.
		assertTrue(AppActivity.isForeground());
		controller.pause();
		assertFalse(AppActivity.isForeground());
		controller.resume();
		assertTrue(AppActivity.isForeground());
		controller.pause().stop();
		assertFalse(AppActivity.isForeground());
	}

	@Test
	public void backKeyIsSwallowedOtherKeysAreNot() {
		AppActivity activity = launch(null).get();
		// true marks the back key as consumed, while the menu key falls through to the default
		// handling, which returns false.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void deepLinkIsKeptUntilAnotherLinkArrives() {
		launch(null);
		// An unset value comes back as an empty string, not null.
		assertEquals("", AppActivity.getNativeVariable("uri"));

		ActivityController<AppActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?gift=1")));
		assertEquals("game://open?gift=1", AppActivity.getNativeVariable("uri"));
		// An intent with no data keeps the stored link; only one carrying a URI replaces it.
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals("game://open?gift=1", AppActivity.getNativeVariable("uri"));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?gift=2")));
		assertEquals("game://open?gift=2", AppActivity.getNativeVariable("uri"));
	}

	@Test
	public void deviceAndAppInfoComeFromManifestAndBuild() {
		launch(null);
		// The expected values are those of the test build's manifest: versionName 1.0, versionCode
		// 1 and package org.cocos2dx.lua.
		assertEquals("1.0", AppActivity.getNativeVariable("app_version"));
		assertEquals("1.0", AppActivity.getVersionName());
		assertEquals("1", AppActivity.getNativeVariable("version_code"));
		assertEquals("1", AppActivity.getVersionCode());
		assertEquals("org.cocos2dx.lua", AppActivity.getNativeVariable("bundle_id"));
		assertEquals(Build.MODEL, AppActivity.getNativeVariable("model"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), AppActivity.getNativeVariable("sdk_version"));
		assertEquals("", AppActivity.getNativeVariable("no_such_key"));

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With the permission off, the shadow's getDeviceId throws SecurityException. An empty
		// device_id therefore shows that the activity catches it.
		shadowOf(telephony).setReadPhoneStatePermission(false);
		assertEquals("", AppActivity.getNativeVariable("device_id"));
	}

	@Test
	public void localIpAddressIsTheWifiAddress() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// 192 and 168 exceed 127 and need a (byte) cast. The four bytes are expected back in
		// dotted form as 192.168.0.5.
		shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 5}));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		launch(null);
		assertEquals("192.168.0.5", AppActivity.getLocalIpAddress());
	}

	@Test
	public void bridgeAnswersEmptyObjectForBadRequests() {
		launch(null);
		// org.json writes '/' as an escaped slash, so the bundle folder "assets/" appears as
		// assets\/ in the raw reply.
		assertEquals("{\"result\":\"assets\\/\"}", api("{\"api\":\"getSpecialFolderPath\",\"type\":\"bundle\"}"));
		// Unparseable text, a missing api, an unknown api and storeRequestItemInfo with a plain
		// string all answer {} rather than failing.
		assertEquals("{}", api("not json"));
		assertEquals("{}", api("{\"type\":\"bundle\"}"));
		assertEquals("{}", api("{\"api\":\"nope\"}"));
		assertEquals("{}", api("{\"api\":\"storeRequestItemInfo\",\"items\":\"a\"}"));
	}

	@Test
	public void folderPathsEndInSlash() throws Exception {
		AppActivity activity = launch(null).get();
		// Documents and share map to external storage, support to the files directory, and caches
		// and tmp to the cache directory. Each path is expected with a trailing slash added.
		String external = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		assertEquals(external, new JSONObject(api("{\"api\":\"getShareFolderPath\"}")).getString("path"));
		String[][] expected = {
			{"support", activity.getFilesDir().getAbsolutePath() + "/"},
			{"documents", external},
			{"share", external},
			{"caches", activity.getCacheDir().getAbsolutePath() + "/"},
			{"tmp", activity.getCacheDir().getAbsolutePath() + "/"},
		};
		for (String[] type : expected) {
			assertEquals(type[1], folder(type[0]).getString("result"));
		}
		// An unknown type such as desktop gives a reply with no result key.
		assertFalse(folder("desktop").has("result"));
	}

	/**
	 * The type is spliced into the JSON unescaped, so it must not contain quotes.
	 */
	private static JSONObject folder(String type) throws Exception {
		return new JSONObject(api("{\"api\":\"getSpecialFolderPath\",\"type\":\"" + type + "\"}"));
	}

	@Test
	public void copyForPastePutsTheTextOnTheClipboard() {
		launch(null);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Without text the call answers {} and leaves the clipboard empty. With text it sets a
		// primary clip whose first item is that text.
		assertEquals("{}", api("{\"api\":\"copyForPaste\"}"));
		assertFalse(clipboard.hasPrimaryClip());
		assertEquals("{}", api("{\"api\":\"copyForPaste\",\"text\":\"FRIEND-42\"}"));
		assertEquals("FRIEND-42", clipboard.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void tweetOpensTheShareUrl() {
		AppActivity activity = launch(null).get();
		for (String method : new String[] {"isAvailable", "posttIsDone", "postGetResult"}) {
			// The three status methods each answer true here.
			assertEquals("{\"result\":true}", api("{\"api\":\"twitter\",\"method\":\"" + method + "\"}"));
		}
		// postBegin joins text and url with one space and percent-encodes the result into the
		// share URL's text parameter. For example, "Cleared u" becomes text=Cleared%20u.
		assertEquals("{}", api("{\"api\":\"twitter\",\"method\":\"postBegin\",\"text\":\"Cleared\",\"url\":\"u\"}"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://twitter.com/share?text=Cleared%20u", view.getDataString());
		api("{\"api\":\"twitter\",\"method\":\"postBegin\",\"text\":\"Stage 3 & #1\",\"url\":\"http://a.b/?c=d\"}");
		// Decoding gives back the whole string, so &, # and = were encoded rather than ending the
		// query or adding parameters.
		assertEquals("Stage 3 & #1 http://a.b/?c=d", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("text"));
	}

	@Test
	public void setSystemUiVisibilitySetsExactlyTheFlagsAskedFor() {
		View decor = launch(null).get().getWindow().getDecorView();
		// The flags named true are ORed together and replace the current ones, immersive flags
		// included. For example, FULLSCREEN (4) | LOW_PROFILE (1) gives 5.
		api("{\"api\":\"setSystemUiVisibility\",\"SYSTEM_UI_FLAG_FULLSCREEN\":true,\"SYSTEM_UI_FLAG_LOW_PROFILE\":true}");
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
	}

	@Test
	public void localNotificationIsScheduledPostedAndCancelled() {
		launch(null);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// ut is in seconds: 2000000000 becomes a trigger time of 2000000000000 ms, set as
		// RTC_WAKEUP.
		assertEquals("{\"result\":true}", api("{\"api\":\"addLocalNotification\",\"id\":7,\"ut\":2000000000,"
				+ "\"message\":\"Stamina full\",\"title\":\"Game\",\"ticker\":\"Full\"}"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(2000000000000L, alarm.getTriggerAtMs());

		// Firing the alarm broadcasts to LocalNotificationReceiver. Idling the looper delivers the
		// broadcast, after which notification 7 holds the ticker, title and text from the request.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Full", notification.tickerText);
		assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stamina full", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());

		api("{\"api\":\"addLocalNotification\",\"id\":7,\"ut\":2000000000}");
		// With ut 0 the alarm for id 7 is removed and not set again, so none is left scheduled.
		api("{\"api\":\"addLocalNotification\",\"id\":7,\"ut\":0}");
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void initGcmRegistersOnlyWithPlayServicesAndASender() throws Exception {
		launch(null);
		String request = "{\"api\":\"initGcm\",\"sender_id\":\"1234\"}";
		// Before the Play services package exists, availability fails and initGcm answers false.
		assertEquals("{\"result\":false}", api(request));

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installing a package with this name is all the availability check needs here.
		shadowOf(app.getPackageManager()).installPackage(playServices);
		JSONObject registered = new JSONObject(api(request));
		assertTrue(registered.getBoolean("result"));
		assertFalse(registered.getString("registration_id").isEmpty());
		// An empty sender id is refused even with Play services installed.
		assertEquals("{\"result\":false}", api("{\"api\":\"initGcm\",\"sender_id\":\"\"}"));
	}
}
