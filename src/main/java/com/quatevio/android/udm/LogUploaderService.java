/*
 * Collects the app's stored log entries, preferences and version details into one JSON document,
 * gzips it and posts it as a multipart form upload, at most 15 times per calendar day. The daily
 * count and date live in the default shared preferences and are saved before the upload starts, so
 * failed attempts still count. Log rows are read from the log_data table that Log writes, in
 * timestamp order, and sent as SQL insert statements of up to 100 rows each. Work arrives through
 * enqueueUpload, and only intents carrying UPLOAD_ACTION are handled.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This service uploads the logs.
 */

public class LogUploaderService extends JobIntentService
{
	public static final String UPLOAD_ACTION = "com.quatevio.android.udm.upload_log";
	
	/**
	 * Every upload is queued under the same job id, which JobIntentService needs so that work for
	 * this service shares one queue.
	 */
	static void enqueueUpload(Context context, Intent work) {
		enqueueWork(context, LogUploaderService.class, 189476, work);
	}
	
	@Override
	protected void onHandleWork(Intent intent) {
		Util.init(this);
		
		if(intent == null || intent.getAction() == null ||
				!intent.getAction().equals(UPLOAD_ACTION)) {
			return;
		}
		
		// We limit log uploads to 15 per day
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The date is formatted with the device's default locale, so the day check compares
		// formatted strings rather than timestamps.
		String current_date = DateFormat.getDateInstance().format(
				new Date(System.currentTimeMillis()));
		// Defaulting to today makes the first run ever count as "same day" with a count of 0, so
		// it passes the limit check.
		String last_date = prefs.getString("last_log_upload_date", current_date);
		int num_uploads = prefs.getInt("num_uploads", 0);
		
		// If it's a new day, start off with a count of zero.
		if(!current_date.equals(last_date)) {
			num_uploads = 0;
			last_date = current_date;
		}
		else {
			// With 15 uploads already made today, the method returns before incrementing, so the
			// stored count stays at 15 until the date string changes.
			if(num_uploads >= 15) {
				Log.d("LogUploaderService", "Reached the maximum number of log uploads for today.");
				return;
			}
		}
		
		// Increment the upload count
		num_uploads++;
		// Saved before any data is built or sent, so a NameNotFoundException return or a network
		// failure still uses up one of the day's uploads.
		prefs.edit().putInt("num_uploads", num_uploads).putString("last_log_upload_date", last_date).apply();
		
		// Organize the log data
		try {
			JSONObject log_info = new JSONObject();
			log_info.put("install_id",  prefs.getLong("install_id", 0));
			try {
				PackageInfo package_info = getPackageManager().getPackageInfo(getPackageName(), 0);
				log_info.put("version_name", package_info.versionName);
				log_info.put("version_code",  package_info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				Log.wtf("LogUploaderService", "Got NameNotFoundException when getting package info.", e);
				return;
			}

			JSONObject prefs_info = new JSONObject();
			Map<String,?> all_prefs_map = prefs.getAll();
			// The TreeSet sorts the preference names, so prefs_info lists them alphabetically.
			Set<String> all_prefs_set = new TreeSet<String>(all_prefs_map.keySet());
			
			for(String pref_name : all_prefs_set) {
				prefs_info.put(pref_name, all_prefs_map.get(pref_name).toString());
			}
			prefs_info.put("android_api_level", Integer.valueOf(Build.VERSION.SDK_INT).toString());
			prefs_info.put("android_version", Build.VERSION.RELEASE);
			
			// The log data is broken into an array that has 100 log entries each.
			JSONArray log_data = new JSONArray();
			StringBuilder arr_elem = null;
			SQLiteDatabase db = Util.db();
			Cursor cursor = db.rawQuery("select timestamp, priority, tag, message " +
					"from log_data order by timestamp asc", null);
			while(cursor.moveToNext()) {
				// A new insert statement starts at rows 0, 100, 200 and so on; for 250 rows this
				// yields three strings holding rows 0–99, 100–199 and 200–249.
				if(cursor.getPosition() % 100 == 0) {
					// Insert the last element
					if(arr_elem != null && arr_elem.length() > 0)
						log_data.put(arr_elem.toString());
					
					arr_elem = new StringBuilder(1024);
					arr_elem.append(
							"insert into activity_log_entries (log_id,timestamp,level,tag,message) values ");
				}
				else {
					arr_elem.append(",");
				}
				
				// The text LOG_ID is written literally into each tuple; nothing in this method
				// replaces it.
				arr_elem.append("(LOG_ID,");
				arr_elem.append(cursor.getLong(0));
				arr_elem.append(",");
				arr_elem.append(cursor.getInt(1));
				arr_elem.append(",'");
				// The replacement turns each backslash into two and each quote into a
				// backslash-quote, so a tag of it's becomes it\'s inside the SQL string.
				arr_elem.append(
						cursor.getString(2).replaceAll(Pattern.quote("\\"), "\\\\\\\\").replaceAll("'", "\\\\'"));
				arr_elem.append("','");
				arr_elem.append(
						cursor.getString(3).replaceAll(Pattern.quote("\\"), "\\\\\\\\").replaceAll("'", "\\\\'"));
				arr_elem.append("')");
			}
			cursor.close();
			// Put the final array element
			if(arr_elem != null && arr_elem.length() > 0)
				log_data.put(arr_elem.toString());
			
			JSONObject root = new JSONObject();
			root.put("log_info", log_info);
			root.put("prefs_info", prefs_info);
			root.put("log_data", log_data);
			
			// Put this data into a gzip file
			byte[] content = root.toString().getBytes();
						
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(new BufferedOutputStream(baos));
			gzos.write(content);
			// Closing before toByteArray is needed so the gzip trailer and buffered bytes reach
			// baos; reading earlier would give a truncated archive.
			gzos.close(); // close the zip file
			
			// Upload this file
			OkHttpClient client = (new OkHttpClient.Builder()).
					connectTimeout(15, TimeUnit.MINUTES).
					readTimeout(15, TimeUnit.MINUTES).
					writeTimeout(15, TimeUnit.MINUTES).
					build();
			RequestBody request_body = new MultipartBody.Builder().
					setType(MultipartBody.FORM).
					addFormDataPart("log", "log.txt", 
							RequestBody.create(MediaType.parse("application/x-gzip"), baos.toByteArray())).
					build();
			Request request = new Request.Builder().
					url("https://www.upload-host.example/app_to_server/handle_log.plp").
					post(request_body).
					build();
			
			Response resp = client.newCall(request).execute();
			HttpResponseInfo http_response = new HttpResponseInfo();
			http_response.text = resp.body().string();
			http_response.responseCode = resp.code();
			http_response.responseMessage = resp.message();
		} catch (JSONException e) {
			// Log.e also forwards this message to ErrorLoggerService.
			Log.e("LogUploaderService", "Got JSONException when generating upload object.", e);
		} catch (IOException e) {
			// Log.d only writes locally, so network failures are not forwarded to the error logger
			// the way Log.e messages are.
			Log.d("LogUploaderService", "Got IOException when trying to upload log file. " + 
					Log.exceptionToString(e));
		}
	}
}
