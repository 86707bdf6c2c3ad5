package com.quatevio.android.udm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/** Static helpers shared by the whole app. init() must run before most of them. */
public class Util {
	/** The executor for the app's background work. TriggerPhraseService may replace it. */
	public static ThreadPoolExecutor UDM_EXECUTOR = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
	public static Context _appContext;
	/** Small icon resource ids of messaging apps' notifications, keyed by package name. */
	public static HashMap<String, Integer> _notificationIconIDs = new HashMap<String, Integer>();
	/** The package MediaBrowserConnector is currently trying to connect to. */
	public static String _mediaPackageConnectingTo;

	private static SQLiteDatabase _db;
	private static BroadcastReceiver _screenReceiver;
	private static final Stopwatch _foreground = new Stopwatch(), _screenOn = new Stopwatch();

	/** Accumulates the time something is "on". */
	private static class Stopwatch {
		boolean on;
		long start, total;
		synchronized void set(boolean b) {
			if (b == on) return;
			if (on) total += System.currentTimeMillis() - start;
			else start = System.currentTimeMillis();
			on = b;
		}
		synchronized long get() {
			return total + (on ? System.currentTimeMillis() - start : 0);
		}
		synchronized void reset() {
			total = 0;
			start = System.currentTimeMillis();
		}
	}

	/** Sets up the app context, database, log, notification channels and notification list. */
	public static synchronized void init(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) app = context;
		if (app == _appContext) return;
		_appContext = app;
		_db = new DatabaseHelper(app).getWritableDatabase();
		Log.init(_db, app);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel("app_running",
					app.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			nm.createNotificationChannel(new NotificationChannel("alexa_events",
					app.getString(R.string.alexa), NotificationManager.IMPORTANCE_HIGH));
			nm.createNotificationChannel(new NotificationChannel("udm_miscellaneous",
					app.getString(R.string.miscellaneous), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotifInfoList.init(app);
		// Old log entries are removed at most once a day.
		if (System.currentTimeMillis() - prefs(app).getLong("last_db_cleanup", 0) > 86400000L) {
			DatabaseCleaner.enqueueCleanup(app, new Intent());
		}
	}

	public static SQLiteDatabase db() {
		return _db;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static boolean isValid(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static boolean isValid(String[] s) {
		return s != null && s.length > 0;
	}

	public static String getDateTimeString(long time) {
		return DateFormat.getDateTimeInstance().format(new Date(time));
	}

	/** Returns the time of the midnight that starts the day of the given time. */
	public static long getMidnight(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Spaces out the digits of phone numbers in the text, so that they are spoken one by one. */
	public static String alterPhoneNumberForReading(String text) {
		if (text == null) return null;
		Matcher m = Pattern.compile("\\+?\\(?\\d+\\)?(?:[-. ]?\\(?\\d{2,}\\)?)*").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String digits = m.group().replaceAll("\\D", "");
			m.appendReplacement(sb, Matcher.quoteReplacement(digits.length() < 7 ? m.group() :
					digits.replaceAll("(\\d)(?=\\d)", "$1 ")));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Returns the file extension (with the dot) for an audio mime type, or null if unknown. */
	public static String getAudioFileExtension(String mimeType) {
		if (mimeType == null) return null;
		String m = mimeType.toLowerCase(Locale.US);
		if (m.equals("audio/mpeg") || m.equals("audio/mp3") || m.equals("audio/mpeg3")) return ".mp3";
		if (m.equals("audio/amr")) return ".amr";
		if (m.equals("audio/wav") || m.equals("audio/x-wav") || m.equals("audio/wave")) return ".wav";
		if (m.equals("audio/3gpp")) return ".3gp";
		if (m.equals("audio/mp4") || m.equals("audio/m4a") || m.equals("audio/x-m4a")) return ".m4a";
		if (m.equals("audio/aac")) return ".aac";
		if (m.equals("audio/ogg")) return ".ogg";
		if (m.equals("audio/midi") || m.equals("audio/mid")) return ".mid";
		return null;
	}

	/** Returns the 44-byte header of a 16-bit PCM WAV file holding audioLength bytes of data. */
	public static byte[] getWavFileHeader(long audioLength, long sampleRate, int channels) {
		long byteRate = sampleRate * channels * 2;
		byte[] h = new byte[44];
		System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
		putInt(h, 4, audioLength + 36);
		System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
		putInt(h, 16, 16);
		h[20] = 1; // PCM
		h[22] = (byte) channels;
		putInt(h, 24, sampleRate);
		putInt(h, 28, byteRate);
		h[32] = (byte) (channels * 2);
		h[34] = 16;
		System.arraycopy("data".getBytes(), 0, h, 36, 4);
		putInt(h, 40, audioLength);
		return h;
	}

	private static void putInt(byte[] b, int offset, long value) {
		for (int i = 0; i < 4; i++) b[offset + i] = (byte) (value >> (8 * i));
	}

	public static String encryptString(String s) {
		try {
			return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (IOException e) {
			return null;
		}
	}

	public static String decryptString(String s) {
		try {
			return new String(Base64.decode(s, Base64.NO_WRAP), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean doesColumnExist(SQLiteDatabase db, String table, String column) {
		Cursor c = db.query(table, null, null, null, null, null, null, "0");
		try {
			return c.getColumnIndex(column) >= 0;
		} finally {
			c.close();
		}
	}

	public static void simpleDialog(Context context, String title, String message) {
		UdmAlertDialogBuilder b = new UdmAlertDialogBuilder(context);
		if (title != null) b.setTitle(title);
		b.setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastResId(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	/** Returns the colour a theme attribute resolves to. */
	public static int getColorFromAttr(Context context, int attr) {
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(attr, tv, true);
		boolean isColor = tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT;
		return isColor ? tv.data : ContextCompat.getColor(context, tv.resourceId);
	}

	/** Returns the resource id a theme attribute refers to. */
	public static int getResourceIdFromAttr(Context context, int attr) {
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(attr, tv, true);
		return tv.resourceId;
	}

	/** Shows information on beta versions, with a choice to turn off beta notifications. */
	public static void showBetaInfoDialog(Context context, final SharedPreferences prefs) {
		new UdmAlertDialogBuilder(context)
			.setTitle("Beta Version")
			.setMultiChoiceItems(new String[] {"Disable beta notifications"},
				new boolean[] {prefs.getBoolean("beta_disable_notifications", false)},
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface d, int which, boolean checked) {
						prefs.edit().putBoolean("beta_disable_notifications", checked).apply();
					}
				})
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/** Posts a notification that opens the Feedback activity. */
	public static void showFeedbackNotification() {
		Intent intent = new Intent(_appContext, Feedback.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(_appContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder b = new NotificationCompat.Builder(_appContext, "udm_miscellaneous")
			.setContentTitle(_appContext.getString(R.string.app_name))
			.setContentText(_appContext.getString(R.string.how_about_feedback))
			.setSmallIcon(R.drawable.ic_steering_wheel_white)
			.setContentIntent(pi)
			.setAutoCancel(true);
		((NotificationManager) _appContext.getSystemService(Context.NOTIFICATION_SERVICE))
			.notify(Feedback.NOTIF_ID, b.build());
	}

	/** Brings the activity's task back to the front. */
	public static void bringToForeground(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		am.moveTaskToFront(activity.getTaskId(), 0);
	}

	/** Posts the form fields to the URL and returns the response. */
	public static HttpResponseInfo httpsPost(String url, HashMap<String, String> data,
			String username, String password) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : data.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(60000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (username != null) {
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
					(username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
		}
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		HttpResponseInfo info = new HttpResponseInfo();
		info.httpUrlConnection = conn;
		info.responseCode = conn.getResponseCode();
		info.responseMessage = conn.getResponseMessage();
		InputStream in = info.responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
			in.close();
		}
		info.text = bytes.toString("UTF-8");
		return info;
	}

	/** Posts the fields to the server endpoint in the background (ServerPoster). */
	public static void postToServer(Context context, String endpoint, String[] names, String[] values) {
		ArrayList<String> n = new ArrayList<String>(), v = new ArrayList<String>();
		for (int i = 0; i < names.length; i++) {
			n.add(names[i]);
			v.add(values[i]);
		}
		Intent intent = new Intent();
		intent.putExtra("endpoint", endpoint);
		intent.putStringArrayListExtra("fields", n);
		intent.putStringArrayListExtra("values", v);
		ServerPoster.enqueuePost(context, intent);
	}

	/** Tells the server that this installation is in use. */
	public static void pingServer(Context context) {
		SharedPreferences p = prefs(context);
		postToServer(context, "get_recognizers.plp", new String[] {"device_id", "install_id", "version_code"},
			new String[] {String.valueOf(p.getLong("device_id", 0)), String.valueOf(p.getLong("install_id", 0)),
				String.valueOf(getVersionCode(context))});
		p.edit().putLong("last_ping_time", System.currentTimeMillis()).apply();
	}

	/** Records a milestone with the server, once per installation (see MilestoneRecorder). */
	public static void recordMilestone(Context context, String name, String p0, String p1, String p2,
			String p3) {
		if (prefs(context).getBoolean("Milestone - " + name, false)) return;
		Intent intent = new Intent();
		intent.putExtra("name", name);
		String[] params = {p0, p1, p2, p3};
		for (int i = 0; i < 4; i++) {
			if (params[i] != null) intent.putExtra("param" + i, params[i]);
		}
		MilestoneRecorder.enqueueMilestone(context, intent);
	}

	public static void uploadLog(Context context) {
		LogUploaderService.enqueueUpload(context, new Intent(LogUploaderService.UPLOAD_ACTION));
	}

	/** Uploads the log after the delay, so that it includes what happens next. */
	public static void uploadLog(Context context, long delayMillis) {
		final Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				uploadLog(app);
			}
		}, delayMillis);
	}

	/** Reports the session that began at the last launch (see SessionReporter). */
	public static void sendSessionReport(Context context) {
		SharedPreferences p = prefs(context);
		long start = p.getLong("startup_time", 0);
		Intent intent = new Intent();
		intent.putExtra("timestamp", start);
		intent.putExtra("duration", System.currentTimeMillis() - start);
		intent.putExtra("ads_displayed", p.getInt("num_ads_successfully_loaded", 0));
		intent.putExtra("ads_failed", p.getInt("num_ads_failed_to_load", 0));
		intent.putStringArrayListExtra("networks", new ArrayList<String>(SessionReporter._networkCounts.keySet()));
		intent.putIntegerArrayListExtra("network_counts", new ArrayList<Integer>(SessionReporter._networkCounts.values()));
		SessionReporter.enqueueReport(context, intent);
	}

	public static void updateForegroundTime(boolean inForeground) {
		_foreground.set(inForeground);
	}

	public static void resetForegroundTime() {
		_foreground.reset();
	}

	public static long getForegroundTime() {
		return _foreground.get();
	}

	/** Restarts the count of screen-on time, and follows the screen from now on. */
	public static void resetScreenOnTime(Context context) {
		_screenOn.set(((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive());
		_screenOn.reset();
		if (_screenReceiver == null) {
			_screenReceiver = new BroadcastReceiver() {
				public void onReceive(Context c, Intent intent) {
					_screenOn.set(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
				}
			};
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			context.getApplicationContext().registerReceiver(_screenReceiver, filter);
		}
	}

	public static long getScreenOnTime() {
		return _screenOn.get();
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Returns the user's two-letter country code, from the SIM, the network or the locale. */
	public static String getUserCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String c = tm.getSimCountryIso();
			if (c != null && c.length() == 2) return c.toLowerCase(Locale.US);
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				c = tm.getNetworkCountryIso();
				if (c != null && c.length() == 2) return c.toLowerCase(Locale.US);
			}
		}
		return Locale.getDefault().getCountry().toLowerCase(Locale.US);
	}

	/** Identifies the user at Branch with the Google account stored in "google_account". */
	public static void branchLogin(Context context, boolean justPicked,
			final Branch.BranchReferralInitListener listener) {
		final SharedPreferences p = prefs(context);
		Branch branch = Branch.getAutoInstance(context.getApplicationContext());
		if (!justPicked && p.getBoolean("identity_sent_to_branch", false) && branch.isUserIdentified()) {
			listener.onInitFinished(new JSONObject(), null);
			return;
		}
		branch.setIdentity(p.getString("google_account", ""), new Branch.BranchReferralInitListener() {
			public void onInitFinished(JSONObject params, BranchError error) {
				p.edit().putBoolean("identity_sent_to_branch", error == null).apply();
				listener.onInitFinished(params, error);
			}
		});
	}

	/** Whether SpeechRecognizerService is running. */
	public static boolean isSpeechRecognizerRunning(Context context) {
		return SpeechRecognizerService._isRunning;
	}

	public static SpeechRecognizerInterface connectToSpeechRecognizer(Context context) {
		return new SpeechRecognizerInterface(context, true,
				new SpeechRecognizerInterface.InitializationListener() {
			public void onInitComplete() {
			}
			public void onError(String error) {
				Log.d("Util", "Speech recognizer error: " + error);
			}
		});
	}

	/** Returns the dangerous permissions this app asks for in its manifest. */
	public static ArrayList<String> getAllPermissions(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		try {
			String[] requested = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (requested == null) return list;
			for (String p : requested) {
				try {
					if ((pm.getPermissionInfo(p, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
							== PermissionInfo.PROTECTION_DANGEROUS) list.add(p);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return list;
	}

	public static boolean allPermissionsEnabled(Context context) {
		for (String p : getAllPermissions(context)) {
			if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	public static boolean isAccessibilityServiceEnabled(Context context, Class<?> service) {
		String enabled = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (enabled == null) return false;
		ComponentName mine = new ComponentName(context, service);
		for (String s : enabled.split(":")) {
			if (mine.equals(ComponentName.unflattenFromString(s))) return true;
		}
		return false;
	}

	/** Whether split-screen can be used: Android 7+, turned on, and the accessibility service on. */
	public static boolean isSplitScreenAvailable(Context context) {
		return Build.VERSION.SDK_INT >= 24 && prefs(context).getBoolean("split_screen_enabled", true)
				&& isAccessibilityServiceEnabled(context, UdmAccessibilityService.class);
	}

	public static boolean isScreenLocked(Context context) {
		return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Returns the installed apps that take media buttons or offer a media browser service. */
	public static ArrayList<MusicPlayer> findMusicPlayers(Context context) {
		PackageManager pm = context.getPackageManager();
		ArrayList<ResolveInfo> found = new ArrayList<ResolveInfo>(
				pm.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0));
		found.addAll(pm.queryIntentServices(new Intent("android.media.browse.MediaBrowserService"), 0));
		ArrayList<MusicPlayer> players = new ArrayList<MusicPlayer>();
		ArrayList<String> packages = new ArrayList<String>();
		for (ResolveInfo ri : found) {
			String pkg = ri.activityInfo != null ? ri.activityInfo.packageName :
					ri.serviceInfo != null ? ri.serviceInfo.packageName : null;
			if (pkg == null || pkg.equals(context.getPackageName()) || packages.contains(pkg)) continue;
			try {
				MusicPlayer mp = new MusicPlayer();
				mp.packageName = pkg;
				mp.name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
				mp.appIcon = pm.getApplicationIcon(pkg);
				mp.launchIntent = pm.getLaunchIntentForPackage(pkg);
				packages.add(pkg);
				players.add(mp);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return players;
	}

	/** Asks the A2DP and headset profiles to connect to the device. */
	public static void connectToBluetoothDevice(Context context, final BluetoothDevice device) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return;
		BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				try {
					// connect() is hidden from apps, so it is called by reflection.
					proxy.getClass().getMethod("connect", BluetoothDevice.class).invoke(proxy, device);
				} catch (Exception e) {
					Log.d("Util", "Can't connect Bluetooth profile " + profile + ".", e);
				}
				adapter.closeProfileProxy(profile, proxy);
			}
			public void onServiceDisconnected(int profile) {
			}
		};
		adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP);
		adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET);
	}

	public static void startLocationTracking(Context context) {
		context.startService(new Intent(context, ActivityRecognizer.class)
				.setAction(ActivityRecognizer.ACTION_START_TRACKING));
	}

	public static void stopLocationTracking(Context context) {
		context.startService(new Intent(context, ActivityRecognizer.class)
				.setAction(ActivityRecognizer.ACTION_STOP_TRACKING));
	}

	/**
	 * Looks up the current MMS APN. Returns whether one was found; with save set, its MMSC, proxy
	 * and port are stored in the preferences.
	 */
	public static boolean findAPNs(Context context, boolean save) {
		Cursor c;
		try {
			c = context.getContentResolver().query(Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI,
					"current"), null, null, null, null);
		} catch (Exception e) {
			Log.d("Util", "Can't read APNs: " + e.getMessage());
			return false;
		}
		if (c == null) return false;
		try {
			while (c.moveToNext()) {
				String type = c.getString(c.getColumnIndex(Telephony.Carriers.TYPE));
				String mmsc = c.getString(c.getColumnIndex(Telephony.Carriers.MMSC));
				if (!isValid(mmsc) || (isValid(type) && !type.contains("mms") && !type.contains("*"))) continue;
				if (save) {
					prefs(context).edit().putString("mmsc_url", mmsc)
						.putString("mms_proxy", c.getString(c.getColumnIndex(Telephony.Carriers.MMSPROXY)))
						.putString("mms_port", c.getString(c.getColumnIndex(Telephony.Carriers.MMSPORT)))
						.apply();
				}
				return true;
			}
			return false;
		} finally {
			c.close();
		}
	}

	public static boolean isAudioStreamMuted(Context context, int stream) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return Build.VERSION.SDK_INT >= 23 ? am.isStreamMute(stream) : am.getStreamVolume(stream) == 0;
	}

	public static void setAudioStreamMute(Context context, int stream, boolean mute) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= 23) {
			am.adjustStreamVolume(stream, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
		} else {
			am.setStreamMute(stream, mute);
		}
	}

	public static void scheduleExactAlarm(Context context, PendingIntent pi, long time) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= 23) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
		} else {
			am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
		}
	}

	/** Has BackgroundService remove old Alexa alerts and schedule the coming ones. */
	public static void cleanupAlerts(Context context, boolean atBoot) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("ultimatedrivingmode://alerts/cleanup"));
		i.setClass(context, BackgroundService.class);
		i.putExtra("was_device_rebooted", atBoot);
		context.startService(i);
	}

	/** Returns the Intent inside a PendingIntent (a hidden method), or an empty Intent. */
	public static Intent getIntentFromPendingIntent(PendingIntent pendingIntent) {
		try {
			Intent i = (Intent) PendingIntent.class.getMethod("getIntent").invoke(pendingIntent);
			if (i != null) return i;
		} catch (Exception e) {
			Log.d("Util", "Can't get the Intent of a PendingIntent: " + e);
		}
		return new Intent();
	}

	/** Sends a message through a notification action's remote input. */
	public static void sendMessageViaNotificationParams(Context context, NotificationCompat.Action action,
			String resultKey, String message) throws PendingIntent.CanceledException {
		Bundle b = new Bundle();
		b.putCharSequence(resultKey, message);
		Intent intent = new Intent();
		RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, b);
		action.getActionIntent().send(context, 0, intent);
	}

	public static void sendMessageViaNotificationParams(Context context, PendingIntent pendingIntent,
			RemoteInput remoteInput, String message) throws PendingIntent.CanceledException {
		Bundle b = new Bundle();
		b.putCharSequence(remoteInput.getResultKey(), message);
		Intent intent = new Intent();
		RemoteInput.addResultsToIntent(new RemoteInput[] {remoteInput}, intent, b);
		pendingIntent.send(context, 0, intent);
	}
}
