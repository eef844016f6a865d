/*
 * Hosts the Cocos2d-x engine, fixes screen orientation from a native flag and keeps the system
 * bars hidden in immersive mode. Native code calls jniNativeApi with a JSON string whose "api"
 * field picks a handler in nativeApi, and the handler's JSONObject comes back as the reply text,
 * or "{}" when the handler yields none. Billing runs asynchronously through IabHelper: the store
 * handlers start work and return at once, listeners fill the static flags and the cached
 * inventory, and the native side polls the storeIs...Done handlers. storeInit must come first, and
 * storeRequestItemInfo must fill product_list_ before the inventory query, item-info and
 * transaction handlers read it.
 */
package org.cocos2dx.lua;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.util.IabHelper;
import org.cocos2dx.util.IabResult;
import org.cocos2dx.util.Inventory;
import org.cocos2dx.util.Purchase;
import org.cocos2dx.util.SkuDetails;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lint annotation only; it adds no runtime check, so KitKat-only flags below are guarded by
 * explicit SDK_INT tests.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AppActivity extends Cocos2dxActivity{
	private static final String TAG = AppActivity.class.getSimpleName();

	/**
	 * Called in onCreate right after super.onCreate, before any other setup in this class.
	 */
	public native void setActivity();
	private static native boolean nativeIsLandScape();
	private static native boolean nativeIsDebug();

	/**
	 * Holds the default until onCreate stores the Wi-Fi address; getLocalIpAddress returns this
	 * cached value, so later network changes are not reflected.
	 */
	static String hostIPAdress = "0.0.0.0";
	/**
	 * The last flag set applied by setSystemUiVisibility, starting at 0; a request equal to it is
	 * skipped. hideStatusBar does not update it.
	 */
	protected int system_visibility_ = 0;
	/**
	 * Set true by onCreate and onResume, false by onPause and onStop.
	 */
	protected static boolean isForeground_ = false;
	/**
	 * Becomes true only in the inventory listener after a successful query; once true, storeInit
	 * refuses to run again.
	 */
	static boolean init_store_ = false;
	
	/**
	 * Created by storeInit; the other store handlers dereference it, so they need storeInit first.
	 * The listeners return early while it is null.
	 */
	private static IabHelper mHelper;

	/**
	 * Set true by a failed inventory query or a failed purchase, and cleared only at the start of
	 * storePurchase; the poll handlers report it as "error".
	 */
	static boolean iab_error_ = false;
	/**
	 * Cleared when storePurchase starts and set when the purchase listener fires, whether the
	 * purchase worked or not.
	 */
	static boolean purchase_done_ = false;
	/**
	 * Cleared when storeFinishTransaction starts; set when there is nothing to consume or when the
	 * consume listener fires with any result.
	 */
	static boolean strore_finish_transaction_ = false;
	/**
	 * Cleared by storeInit and set by a successful inventory query.
	 */
	private static boolean isAvailableStore_ = false;
	//初期化の状態
	private static String store_status_;

	//リクエストするアイテムリスト
	static List<String> product_list_;

	//Uri
	static Uri uri_;
	
	//在庫
	static Inventory inventory_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The engine's setup in super.onCreate runs first, then the native link, orientation, bar
		// hiding and listener.
		super.onCreate(savedInstanceState);
		setActivity();
		
		isForeground_ = true;
			

		// orientation
		if(nativeIsLandScape())
		{
			// The sensor variants allow either landscape, or either portrait, direction as the
			// device turns.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); 
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); 
		}

		hideStatusBar();
		hostIPAdress = getHostIpAddress();

		View decor = getWindow().getDecorView();
		decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int flag) {
				// When none of the listed bits remain, the system has shown the bars again (for
				// example after a swipe), so they are hidden again; a flag of 0 gives 0 & mask = 0
				// and triggers hideStatusBar.
				if((flag&(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY))==0){
					hideStatusBar();
				}
			}
		});

		// これがnullなら通常起動
		uri_ = this.getIntent().getData();


	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		// Returning true consumes the back key so the activity is not finished by it; every other
		// key returns false without reaching super.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			return true; 
		} 
		return false; 
	}

	static boolean isForeground(){
		return isForeground_;
	}

	@Override
	protected void onStop(){
		isForeground_ = false;
		super.onStop();
	}
	
	/**
	 * Clears the foreground flag before the superclass pause; onStop clears it again.
	 */
	protected void onPause(){
		isForeground_ = false;
		super.onPause();
	}

	
	protected void onResume(){
		isForeground_ = true;
		// The bars may have come back while paused, so immersive mode is reapplied on every
		// resume.
		hideStatusBar();
		super.onResume();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example after a dialog closes, is another point where the bars may
		// be visible again.
		if (hasFocus) {
			hideStatusBar();
		}
	}


	/**
	 * True only when the active network is Wi-Fi or Ethernet; mobile data, or no active network,
	 * gives false. TYPE_ETHERNET is read by reflection: where the field is missing,
	 * NoSuchFieldException leaves Wi-Fi as the only accepted type.
	 */
	private boolean isNetworkConnected() {
		boolean networkStatus = false;

		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != cm) {
			// NetworkInfo からネットワーク情報取得
			NetworkInfo ni = cm.getActiveNetworkInfo();
			List<Integer> networkTypes = new ArrayList<Integer>();
			networkTypes.add(ConnectivityManager.TYPE_WIFI);
			try {
				int TYPE_ETHERNET = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null);
				networkTypes.add(TYPE_ETHERNET);
			} catch (NoSuchFieldException nsfe) {
			} catch (IllegalAccessException iae) {
				throw new RuntimeException(iae);
			}
			if (ni != null && networkTypes.contains(ni.getType())) {
				networkStatus = true;
			} else {
				networkStatus = false;
			}
		}

		return networkStatus;
	}

	public String getHostIpAddress() {
		WifiManager mWifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		// The address comes from the Wi-Fi connection only, so on mobile data the result is not
		// that network's address.
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

		int ipAdr = mWifiInfo.getIpAddress();

		// 下位バイトから順にドット区切りの文字列にする
		String ipAddress = (ipAdr & 0xff) + "." + ((ipAdr >>> 8) & 0xff) + "."
				+ ((ipAdr >>> 16) & 0xff) + "." + ((ipAdr >>> 24) & 0xff);
		return ipAddress;
	}

	public static String getLocalIpAddress() {
		return hostIPAdress;
	}



	//---------------------------------------------------------------------------------------
	//native変数取得
	public static String getNativeVariable(String key){
		// Maps a key to a device, build or package value as text. Unknown keys give "", and so
		// does any exception, such as a SecurityException from the telephony calls or the
		// NullPointerException when uri_ is null. "release" and "system_version", and "product"
		// and "platform", are aliases; "serial_no" and "serial" return the same value.
		Context context = getContext();
		try{
			if(key.equals("app_version")){
				PackageManager manager = context.getPackageManager();
				String ret = "";
				// If the package lookup throws NameNotFoundException, "" is returned; this matches
				// getVersionName.
				try {
					PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
					ret = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return ret;
			}else if(key.equals("version_code")){
				PackageManager manager = context.getPackageManager();
				String ret = "";
				try {
					PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
					ret = String.valueOf(info.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return ret;
			}else if(key.equals("bundle_id")){
				return context.getPackageName();
			}else if(key.equals("subscriber_id")){
				TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
				return tManager.getSubscriberId();
			}else if(key.equals("device_id")){
				TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
				return tManager.getDeviceId();
			}else if(key.equals("serial_no")){

				return Build.SERIAL; 
			}else if(key.equals("android_id")){

				return	Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}else if(key.equals("release")||key.equals("system_version")){ 
				return Build.VERSION.RELEASE;
			}else if(key.equals("board")){
				return Build.BOARD;
			}else if(key.equals("bootloader")){
				return Build.BOOTLOADER;
			}else if(key.equals("brand")){
				return Build.BRAND;
			}else if(key.equals("cpu_abi")){
				return Build.CPU_ABI; 
			}else if(key.equals("cpu_abi2")){
				return Build.CPU_ABI2; 
			}else if(key.equals("device")){
				return Build.DEVICE; 
			}else if(key.equals("display")){ 
				return Build.DISPLAY;
			}else if(key.equals("fingerprint")){ 
				return Build.FINGERPRINT; 
			}else if(key.equals("hardware")){
				return Build.HARDWARE;
			}else if(key.equals("host")){
				return Build.HOST;
			}else if(key.equals("id")){
				return Build.ID;
			}else if(key.equals("manufacturer")){
				return Build.MANUFACTURER; 
			}else if(key.equals("model")){
				return Build.MODEL; 
			}else if(key.equals("product")||key.equals("platform")){
				return Build.PRODUCT; 
			}else if(key.equals("serial")){ 
				return Build.SERIAL;
			}else if(key.equals("tags")){
				return Build.TAGS;
			}else if(key.equals("type")){ 
				return Build.TYPE;
			}else if(key.equals("user")){ 
				return Build.USER;
			}else if(key.equals("product")){ 
				return Build.PRODUCT;
			}else if(key.equals("uri")){ 
				return uri_.toString();
			}else if(key.equals("sdk_version")){
				// The SDK level as decimal text, for example "19" on KitKat.
				return Build.VERSION.SDK_INT + "";
			}else{
				return "";
			}
		}catch(Exception e){
			return "";
		}
	} 

	public static String getVersionName() 
	{ 
		// Reads versionName from this app's own package info; a lookup failure leaves "".
		Context context = getContext();

		//version_name 
		PackageManager manager = context.getPackageManager();
		String ret = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			ret = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return ret;
	} 

	public static String getVersionCode() {
		// Returns versionCode as decimal text; a lookup failure leaves "".
		Context context = getContext();

		//version_code 
		PackageManager manager = context.getPackageManager();
		String ret = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			ret = String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return ret;
	}

	//NATIVE呼び出し
	public static String jniNativeApi(String param){
		// The static entry point for native calls; it assumes getContext() is this AppActivity and
		// forwards to the instance.
		AppActivity app = (AppActivity)getContext();
		return app.nativeApiProc(param);
	}

	public String nativeApiProc(String param){
		String resp = "{}";
		try{
			// A thread without a Looper, such as a native thread, gets one so that Android calls
			// needing a Looper on the current thread work; the check avoids a second prepare,
			// which would throw.
			if(Looper.myLooper() == null){
				Looper.prepare();
			}
			// Malformed JSON or a missing "api" field throws JSONException and leaves "{}". A null
			// handler result (unknown api, or handlers such as storeFinishTransaction that return
			// null) also gives "{}". For example {"api":"storeIsAvailable"} before setup gives
			// {"result":false,"error":false}.
			JSONObject json_object = new JSONObject(param);
			String method = json_object.getString("api");
			JSONObject ret = nativeApi(method,json_object);
			if(ret != null){
				resp = ret.toString();
			}else{
				ret = new JSONObject();
				ret.put("message","api not found :" + method);
			}
		}catch(JSONException e){

		}
		return resp;
	}

	public JSONObject nativeApi(String method,JSONObject param){
		// Names are matched exactly and case-sensitively, spelling included
		// ("storeQueryInventry"); no match, or a JSONException from the handler, returns null.
		JSONObject ret = null;
		try {
			if(method.equals("storeInit")){
				ret = storeInit(param);
			}else if(method.equals("storeFinishTransaction")){
				ret = storeFinishTransaction(param);
			}else if(method.equals("storeGetTransaction")){
				ret = storeGetTransaction(param);
			}else if(method.equals("storeIsAvailable")){
				ret = storeIsAvailable(param);
			}else if(method.equals("storeIsInitDone")){
				ret = storeIsInitDone(param);
			}else if(method.equals("storeGetItemInfo")){
				ret = storeGetItemInfo(param);
			}else if(method.equals("storePurchase")){
				ret = storePurchase(param);
			}else if(method.equals("storeRequestItemInfo")){
				ret = storeRequestItemInfo(param);
			}else if(method.equals("storeIsFinishTransactionDone")){
				ret = storeIsFinishTransactionDone(param);
			}else if(method.equals("storeIsPurchaseDone")){
				ret = storeIsPurchaseDone(param);
			}else if(method.equals("storeQueryInventry")){
				ret = storeQueryInventry(param);
			}else if(method.equals("storeIsQueryInventryDone")){
				ret = storeIsQueryInventryDone(param);
			}else if(method.equals("getShareFolderPath")){
				ret = getShareFolderPath(param);
			}else if(method.equals("addLocalNotification")){
				ret = addLocalNotification(param);
			}else if(method.equals("initGcm")){
				ret =  initGcm(param);
			}else if(method.equals("copyForPaste")){
				ret =  copyForPaste(param);
			}else if(method.equals("getSpecialFolderPath")){
				ret =  getSpecialFolderPath(param);
			}else if(method.equals("twitter")){
				ret = twitter(param);
			}else if(method.equals("setSystemUiVisibility")){
				ret = setSystemUiVisibility(param);
			}

		} catch (JSONException e) {
		}

		return ret;
	}

	//システムUI
	public static void hideStatusBar()
	{
		// Being static, it reaches the window through getContext(). On KitKat and above it hides
		// navigation, lays out full screen and uses sticky immersive mode; below KitKat nothing
		// changes. system_visibility_ is left as it was.
		Activity activity = ((Activity)getContext());
		View decor = activity.getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decor.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		}
	}
	
	public void onNewIntent(Intent intent) {
	    Log.d("SpLibDebug", "Intent Exist :" + intent.toString());
	    
	    // Only uri_ is updated, and only when the new intent carries non-empty data; getIntent()
	    // still returns the launch intent.
	    Uri uri = intent.getData();
	    if(uri!=null && !uri.toString().isEmpty()){
	    	uri_ = uri;
	    }
	}


	/////////////////////////////
	////////share///////////
	public JSONObject getShareFolderPath(JSONObject param) throws JSONException{

		JSONObject ret = new JSONObject();

		// The param is ignored; the reply is the primary external storage root with a trailing
		// "/".
		File exterlStorage = Environment.getExternalStorageDirectory();
		ret.put("path", exterlStorage.getAbsolutePath() + "/");

		return ret;
	}


	////////////////////////////////////////
	///////systemuivisibility///////////////////
	public JSONObject setSystemUiVisibility(JSONObject param) throws JSONException{

		JSONObject ret = new JSONObject();
		// Each flag name is a boolean key, and a missing key counts as false. For example
		// {"SYSTEM_UI_FLAG_HIDE_NAVIGATION":true,"SYSTEM_UI_FLAG_IMMERSIVE_STICKY":true} gives
		// HIDE_NAVIGATION | IMMERSIVE_STICKY.
		int flag = 0;
		if(param.optBoolean("SYSTEM_UI_FLAG_LOW_PROFILE", false)){
			flag|=View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		if(param.optBoolean("SYSTEM_UI_FLAG_HIDE_NAVIGATION", false)){
			flag|=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if(param.optBoolean("SYSTEM_UI_FLAG_FULLSCREEN", false)){
			flag|=View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if(param.optBoolean("SYSTEM_UI_FLAG_LAYOUT_STABLE", false)){
			flag|=View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}
		if(param.optBoolean("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION", false)){
			flag|=View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		}
		if(param.optBoolean("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN", false)){
			flag|=View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		if(param.optBoolean("SYSTEM_UI_FLAG_IMMERSIVE", false)){
			flag|=View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		if(param.optBoolean("SYSTEM_UI_FLAG_IMMERSIVE_STICKY", false)){
			flag|=View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		if(system_visibility_!=flag){
			View decor = getWindow().getDecorView();
			// API 19以上のみ
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				system_visibility_ = flag;
				decor.setSystemUiVisibility(system_visibility_);
			}
		}

		return ret;
	}


	/////////////////////////////
	////////getSpecialFolderPath///////////
	public JSONObject getSpecialFolderPath(JSONObject param) throws JSONException {

		JSONObject ret = new JSONObject();

		// Every path found ends in "/". "documents" and "share" both map to external storage, and
		// "caches" and "tmp" both map to the cache dir. "bundle" is the relative "assets/". An
		// unknown or missing type logs and returns {} with no "result".
		String type = param.optString("type", "");


		if(type.equals("support")){
			File  dir =  getFilesDir();
			ret.put("result", dir.getAbsolutePath() + "/");
		}else if(type.equals("documents")){
			File dir = Environment.getExternalStorageDirectory();
			ret.put("result", dir.getAbsolutePath() + "/");
		}else if(type.equals("share")){
			File dir = Environment.getExternalStorageDirectory();
			ret.put("result", dir.getAbsolutePath() + "/");
		}else if(type.equals("caches")){
			File dir = getCacheDir();
			ret.put("result", dir.getAbsolutePath() + "/");
		}else if(type.equals("bundle")){
			ret.put("result", "assets/");
		}else if(type.equals("tmp")){
			File dir = getCacheDir();
			ret.put("result", dir.getAbsolutePath() + "/");
		}else{
			Log.d(TAG, "getSpecialFolderPath bad type:" + type);
		}

		return ret;

	}
	
	/////////////////////////////
	////////copyForPaste///////////
	public JSONObject copyForPaste(JSONObject param) throws JSONException{

		// A missing "text" throws JSONException, so nativeApi returns null and the caller gets
		// "{}". The clip is stored as plain text with the label "text_data".
		String text = param.getString("text");

		ClipData.Item item = new ClipData.Item(text);
		String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
		ClipData cd = new ClipData(new ClipDescription("text_data",mimeType),item);
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		cm.setPrimaryClip(cd);

		JSONObject ret = new JSONObject();

		return ret;

	}

	/////////////////////////////
	////////twitter///////////
	public JSONObject twitter(JSONObject param) throws JSONException{

		// Only "postBegin" acts: it joins text and url with a space, encodes them with Uri.encode
		// and opens the share URL with ACTION_VIEW. Text "hi" with no url becomes "hi%20". The
		// status methods answer true at once, "posttIsDone" keeps its spelling, and unknown
		// methods or postBegin return {}.
		String method = param.optString("method", "");
		JSONObject ret = new JSONObject();

		if(method.equals("isAvailable")){
			ret.put("result", true);
		}else if(method.equals("postBegin")){
			String text = param.optString("text", "");
			String url = param.optString("url", "");
			 String post = "http://twitter.com/share?text="+Uri.encode(text +" "+url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(post));
			startActivity(intent);
		}else if(method.equals("posttIsDone")){
			ret.put("result", true);
		}else if(method.equals("postGetResult")){
		
			ret.put("result", true);
		}

		return ret;
	}






	/**
	 * 初期化
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public JSONObject storeInit(JSONObject param) throws JSONException{

		JSONObject ret = null;
		// After a successful setup and query, a second call returns result false. Before that
		// point init_store_ is still false, so a repeated call builds a new helper.
		if(init_store_)
		{
			ret = new JSONObject();
			ret.put("result",false);
		}
		else
		{
			//ログの設定
			Log.d("IAB", "ストア初期化");
			// Resets init state; true returned below means setup was started, not finished, so
			// callers poll storeIsInitDone.
			store_status_ ="";
			isAvailableStore_ = false;
			init_store_ = false;

			//billingの設定
			String base64EncodedPublicKey = param.getString("appkey");

			//インスタンス生成
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			// ●デバッグログの設定
			mHelper.enableDebugLogging(true, "####IABTEST####");

			//セットアップ
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				// Clears inventory_ so storeIsInitDone reads false until the query started here
				// succeeds. On a setup failure only a log is written: iab_error_ is not set, so
				// the poll keeps reporting not done.
				public void onIabSetupFinished(IabResult result) {
					//再初期化のため

					inventory_ =null;
					//設定完了
					Log.d("IAB", "セットアップ完了");

					if (!result.isSuccess()) {
						//失敗
						Log.d("IAB", "セットアップ失敗" + result.toString());
					} else if (mHelper != null) {
						//成功
						Log.d(TAG, "セットアップ成功。購入済みアイテムを取得する");
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});



			ret = new JSONObject();
			ret.put("result",true);
		}
		return ret;
	}

	/**
	 * 完了出来てないタスクの状態取得
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public JSONObject storeQueryInventry(JSONObject param) throws JSONException{
		// 在庫情報を初期化（取得完了でセットされる）
		inventory_ = null;

		// inventory_ was cleared just above, so storeIsQueryInventryDone reads false until the
		// listener stores a new one. The query runs on the UI thread with details for
		// product_list_, which storeRequestItemInfo must have set; iab_error_ is not cleared, so
		// an earlier error stays reported.
		Log.d(TAG,	"storeQueryInventry:a " + param.toString());
		runOnUiThread(new Runnable()
		{
				public void run() 
				{
					//購入済みアイテムの状態や情報を取得する場合は下記メソッドを実行する。
					mHelper.queryInventoryAsync(true,product_list_,mGotInventoryListener);
				}
		}); 


		Log.d(TAG, "storeQueryInventry:b");
		JSONObject ret = new JSONObject();
		ret.put("result", true);
		return ret;
	}
	public JSONObject storeIsQueryInventryDone(JSONObject param) throws JSONException{
		JSONObject ret = new JSONObject();

		// Both inventory query paths share mGotInventoryListener, so this turns true after either
		// one succeeds.
		ret.put("result", inventory_ != null);
		ret.put("error", iab_error_);
		return ret;
	}

	/**
	 * storeIsQueryInventryDonおよびstorePurchaseの終わったタイミングで呼ぶ
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public JSONObject storeGetTransaction(JSONObject param) throws JSONException{
		// Returns the first sku, in product_list_ order, that has a purchase in inventory_; it
		// needs that sku's details as well. If none has a purchase, the reply is {"result":false}.
		JSONObject ret = new JSONObject();
		//プロダクト一覧
		for (String sku : product_list_) {
			SkuDetails details  = inventory_.getSkuDetails(sku);
			Purchase purchase = inventory_.getPurchase(sku);
			if (purchase != null) {
				Log.d("IAB", "購入情報発見:" + purchase.toString());
			} else {
				continue;
			}

			// The format is "sku,orderId", and storeFinishTransaction splits on the comma to
			// recover the sku.
			ret.put("transaction_id",details.getSku()+","+purchase.getOrderId());
			ret.put("item_type",purchase.getItemType());
			ret.put("package_name",purchase.getPackageName());
			ret.put("order_id",purchase.getOrderId());
			ret.put("purchase_time",purchase.getPurchaseTime());
			ret.put("developer_payload",purchase.getDeveloperPayload());
			ret.put("signature",purchase.getSignature());
			ret.put("json_data",purchase.getOriginalJson());
			ret.put("succeed",true);
			ret.put("os","android");
			ret.put("product_id",details.getSku());
			ret.put("result", true);
			ret.put("product_quantity",1);

			JSONObject iteminfo = new JSONObject();
			iteminfo.put("product_id",details.getSku());
			// Micros to units: 1990000 micros gives 1.99.
			iteminfo.put("price",details.getPriceMicro().doubleValue() * 0.000001);
			iteminfo.put("currency_code",details.getPriceCurrencyCode());
			ret.put("iteminfo",iteminfo);

			return ret;
		}
		ret.put("result",false);
		return ret;
	}

	/**
	 * consume
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public JSONObject storeFinishTransaction(JSONObject param) throws JSONException{

		// Every path returns null, so the caller gets "{}" and must poll
		// storeIsFinishTransactionDone.
		Log.d(TAG,	"comes A");


		strore_finish_transaction_ = false;

		// A missing or null transaction_id counts as finished at once.
		if(param.isNull("transaction_id")){
			strore_finish_transaction_ = true;
			return null;
		}
		String transaction_id = param.getString("transaction_id");
		Log.d(TAG,	"comes B");
		String[] tr = transaction_id.split(",");
		Log.d(TAG,	"comes C");
		// split drops trailing empty strings, so "," gives an empty array and this else branch,
		// while "sku1,order1" gives "sku1" in tr[0].
		if(tr.length>0){
			Log.d(TAG,	"comes D");
			final String sku = tr[0];
			Log.d(TAG,	"comes E");

			//消費する
			final Purchase purchase = inventory_.getPurchase(sku);
			Log.d(TAG,	"comes F");
			// With no recorded purchase for the sku there is nothing to consume, so the call is
			// done at once; otherwise consumption runs on the UI thread and the consume listener
			// sets the flag.
			if(purchase!=null){
				Log.d(TAG,	"comes G "+purchase.toString());
				runOnUiThread(new Runnable(){
							public void run(){
								//●arg1...消費する商品を渡す
								//●arg2...消費リスナーを渡す
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						    }
						});   
				
			}else{
				strore_finish_transaction_ = true;
			}
			Log.d(TAG,	"comes I");
		}else{
			Log.d(TAG,	"comes J");
			strore_finish_transaction_ = true;
		}
		Log.d(TAG,	"comes K");
		return null;
	}
	public JSONObject storeIsFinishTransactionDone(JSONObject param) throws JSONException{
		JSONObject ret = new JSONObject();
		ret.put("result",strore_finish_transaction_);
		return ret;
	}


	/**
	 * storeInitおよびstorePurchaseの終わったタイミングで呼ぶ
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public JSONObject storeIsInitDone(JSONObject param) throws JSONException{
		JSONObject ret = new JSONObject();

		// True only after setup and the inventory query both succeeded; because storeQueryInventry
		// clears inventory_, it also reads false during a re-query.
		ret.put("result", init_store_ && inventory_!= null);
		ret.put("error", iab_error_);
		return ret;
	}


	public JSONObject storeIsAvailable(JSONObject param) throws JSONException{
		JSONObject ret = new JSONObject();
		ret.put("result",isAvailableStore_);
		ret.put("error", iab_error_);
		return ret;
	}


	public JSONObject storeIsPurchaseDone(JSONObject param) throws JSONException{
		JSONObject ret = new JSONObject();

		// True once the purchase listener has fired, whatever the result; "error" tells success
		// from failure.
		ret.put("result", purchase_done_);
		ret.put("error", iab_error_);
		return ret;
	}

	/**
	 * Replaces the list with the comma-separated "items": "a,b" gives [a, b], and "" gives [""].
	 * It returns null, so the caller gets "{}".
	 */
	public JSONObject storeRequestItemInfo(JSONObject param) throws JSONException{
		//リクエストするアイテムリストを作成
		product_list_ = new ArrayList<String>();

		for(String item: param.getString("items").split(",")){

			product_list_.add(item);
		}
		return null;
	}

	/**
	 * Results are keyed by product id; skus with no details in inventory_ are skipped.
	 * "price_locale" is the store's formatted price, while "price" is numeric from micros.
	 */
	public JSONObject storeGetItemInfo(JSONObject param) throws JSONException{

		JSONObject itm_list = new JSONObject();
		for(String product:product_list_){
			SkuDetails sd = inventory_.getSkuDetails(product);
			if(sd!=null){
				Log.d("IAB", sd.getDescription());
			}else{
				continue;
			}

			JSONObject jsd = new JSONObject();
			jsd.put("productIdentifier", sd.getSku()); 
			jsd.put("product_id", sd.getSku()); 
			jsd.put("sku", sd.getSku());
			jsd.put("type", sd.getType()); 
			jsd.put("price_locale", sd.getPrice()); 
			jsd.put("price", sd.getPriceMicro().doubleValue() * 0.000001); 
			jsd.put("currency_code", sd.getPriceCurrencyCode()); 
			jsd.put("title", sd.getTitle());
			jsd.put("description", sd.getDescription());

			itm_list.put(product,jsd);
		}	
		return itm_list;
	}

	//アイテムの購入
	public JSONObject storePurchase(JSONObject param) throws JSONException{
		String PRODUCT_ID = param.getString("item");

		Log.d("IAB", "購入処理を開始 " + PRODUCT_ID);

		// The request code ties the result in onActivityResult back to the helper.
		int requestCode = 10001;
		purchase_done_ = false;
		iab_error_ = false;

		JSONObject ret = null;
		try {
			//購入処理をする
			mHelper.launchPurchaseFlow(this, PRODUCT_ID, "inapp", requestCode, mPurchaseFinishedListener, null);
			ret = new JSONObject();
			ret.put("result",true);
		} catch (IllegalStateException e) {
			//購入処理が完了していないとここに来る
			Log.d("IAB", "例外：購入処理中です。");
			iab_error_ = false;
			ret = new JSONObject();
			ret.put("result",false);
			ret.put("error",true);

		}

		return ret;
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("IAB", "購入済みアイテムの取得完了");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				//failed
				Log.d("IAB", "購入済みアイテムの取得失敗" + result.toString());
				iab_error_ = true;
			} else {
				//succeed
				Log.d("IAB", "購入済みアイテムの取得成功");
				isAvailableStore_ = true;
				init_store_ = true;
				inventory_ = inventory;
				Log.d("IAB", inventory_.toString());
			}

		}
	};

	// 商品買い上げ後、呼び出されるリスナー
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		// purchase_done_ is set before the mHelper check, so polling ends even if the helper is
		// gone. inventory_ is not replaced here; storeGetTransaction reads inventory_, so it sees
		// a new purchase only after an inventory query stores a new inventory.
		public void onIabPurchaseFinished(IabResult result,	Purchase purchase) {
			purchase_done_ = true;
			//購入完了
			Log.d("IAB", "購入完了 result:" + result + ", purchase: " + purchase);

			if (mHelper == null) return;

			if (result.isFailure()) {
				// Handle error
				//購入失敗
				iab_error_ = true;
				Log.d("IAB", "購入失敗" + result.toString());

			} else {
				Log.d("IAB", "購入成功");
				Log.d("IAB", "あなたの商品：" + purchase.getSku() + "を購入しました。");
				//購入情報のログ表示
				Log.d("IAB", "orderIdは：" + purchase.getOrderId());
				Log.d("IAB", "INAPP_PURCHASE_DATAのJSONは：" + purchase.getOriginalJson());
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ●購入した後に呼び出される箇所
		if(null != mHelper){
			// Results the helper does not claim go to super; when mHelper is null, super is not
			// called at all.
			if(mHelper.handleActivityResult(requestCode, resultCode, data)){
				//購入処理中の判定処理を入れる場合はココに入れる
			}else{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		// Marks the finish as done whatever the result, so the poller cannot tell a failed consume
		// from a good one.
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			Log.d(TAG, ">>>>>>>>>>>>>>>>comes onConsumeFinished");

				strore_finish_transaction_ = true;
		}
	};


	//-------------------------
	//localnotification

	public JSONObject addLocalNotification(JSONObject param) throws JSONException{


		Log.d(TAG, param.toString());


		// The id is the PendingIntent request code: the same id updates or cancels one alarm. A
		// missing "id" throws, and the caller gets "{}".
		int id = param.getInt("id");

		//unixtime
		long unixtime = (long) param.optDouble("ut",0);


		String content_text = param.optString("message","");
		String content_title = param.optString("title" , "");
		String ticker = param.optString("ticker" , "");

		Context context = getContext();

		// インテントのセット(アラーム後の処理を書いたクラス呼び出し)
		Intent intent = new Intent(context,LocalNotificationReceiver.class);

		// The extras go to LocalNotificationReceiver when the alarm fires; the Calendar only turns
		// ut into milliseconds, for example ut 100 gives 100000.
		if(unixtime>0){
			intent.putExtra("LOCAL_NOTIFICATION_ID", id);
			intent.putExtra("TICKER", ticker);
			intent.putExtra("CONTENT_TITLE", content_title);
			intent.putExtra("CONTENT_TEXT", content_text);


			// Calendarの取得
			Calendar calendar = Calendar.getInstance();
			// アラームの設定
			calendar.setTimeInMillis(unixtime * 1000);

			// ブロードキャストの登録
			PendingIntent sender = PendingIntent.getBroadcast(context,  id, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			// アラームをセットする
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

			Log.d(TAG, "Alerm Set(" + id +")" + intent.toString());

		} else{
			// すでに登録されている場合
			PendingIntent sender = PendingIntent.getBroadcast(context,  id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			// アラームを解除する
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			sender.cancel();

			Log.d(TAG, "Alerm Cancel(" + id +")" + intent.toString());
		}

		JSONObject ret = new JSONObject();
		ret.put("result", true);


		return ret;

	}

	//------------------------

	private GoogleCloudMessaging gcm = null;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private boolean checkPlayServices() {
		// True only on SUCCESS; any other code returns false without offering a resolution dialog.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.d(TAG, "GooglePlayService Available");
			return false;
		}
		return true;
	}

	/**
	 * A missing "sender_id" throws, and the caller gets "{}". An empty id, or no Play Services,
	 * gives result false. register blocks until it finishes, so this runs on the calling thread.
	 * An IOException gives result false; success returns the registration_id with result true.
	 */
	public JSONObject initGcm(JSONObject param) throws JSONException{

		JSONObject ret = new JSONObject();

		if(checkPlayServices()){
			Context context = getContext();
			if(gcm==null){
				gcm = GoogleCloudMessaging.getInstance(context);
			}

			String sender_id = param.getString("sender_id");
			if (!sender_id.isEmpty()) {
				String registration_id = "";
				try {
					registration_id = gcm.register(sender_id);
					ret.put("registration_id", registration_id);
				} catch (IOException e) {
					e.printStackTrace();
					ret.put("result", false);
					return ret;
				}

				ret.put("result", true);
				return ret;
			}
		}

		ret.put("result", false);
		return ret;
	}


}
