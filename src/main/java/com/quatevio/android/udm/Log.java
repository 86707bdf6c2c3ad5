package com.quatevio.android.udm;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BadParcelableException;
import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

/**
 * This class is responsible for logging.
 */

/*
 * Values for the 'priority' entry:
 * 
 * Log.VERBOSE (2)
 * Log.DEBUG (3)
 * Log.INFO (4)
 * Log.WARN (5)
 * Log.ERROR (6)
 * Log.ASSERT (7) - Used by wtf(). An exception that is handled so as to allow the app to
 *     continue functioning, but it should not have happened.
 */

public class Log {
	// The context of the current running application.
	static public Context _c;
	
	/**
	 * Stays null until init() runs. Until then insertEntry() fails inside its own catch, so
	 * entries reach logcat but not the table.
	 */
	private static SQLiteDatabase database;
	
	/**
	 * Stores one row in log_data. Any failure is swallowed so that logging can never throw into
	 * the caller.
	 */
	private static void insertEntry(int priority, String tag, String message) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp", System.currentTimeMillis());
		cv.put("priority", priority);
		cv.put("tag", tag);
		cv.put("message", message);
		try {
			database.insert("log_data", null, cv);
		}
		catch (Exception ignore) {}
	}
	
	/**
	 * Must run before w(), e() or wtf(), because they build their Intents from _c.
	 */
	public static void init(SQLiteDatabase db, Context context) {
		// The application context is kept so that this static field never holds on to an Activity.
		_c = context.getApplicationContext();

		// Create the log table if it does not exist.
		String table_def =
				"create table if not exists log_data (" +
						"timestamp integer not null, " +
						"priority integer not null, " +
						"tag text not null, " +
						"message text not null)";
		db.execSQL(table_def);
		
		// Assigned only after the table exists. If execSQL throws, inserts keep failing silently
		// instead of targeting a missing table.
		database = db;
	}

	public static void v(String tag, String message) {
		// Only the logcat tag gets the "UDM-" prefix. The stored tag is kept as passed.
		android.util.Log.v("UDM-" + tag, message);
		insertEntry(android.util.Log.VERBOSE, tag, message);
	}

	public static void d(String tag, String message) {
		android.util.Log.d("UDM-" + tag, message);
		insertEntry(android.util.Log.DEBUG, tag, message);		
	}
	
	/**
	 * Logged text is the message, a space, the exception message, a newline, then the full stack
	 * trace.
	 */
	public static void d(String tag, String message, Exception e) {
		d(tag, message + " " + e.getMessage() + "\n" +
				exceptionToString(e));		
	}
	
	public static void i(String tag, String message) {
		android.util.Log.i("UDM-" + tag, message);
		insertEntry(android.util.Log.INFO, tag, message);
	}

	public static void w(String tag, String message) {
		android.util.Log.w("UDM-" + tag, message);
		insertEntry(android.util.Log.WARN, tag, message);
		// Hand this message to the error logger service
		Intent intent = new Intent(_c, ErrorLoggerService.class);
		intent.putExtra("tag", tag);
		// 0 marks a warning. e() and wtf() send 1.
		intent.putExtra("is_error", 0);
		intent.putExtra("message", message);
		ErrorLoggerService.enqueueError(_c, intent);		
	}
	
	public static void w(String tag, String message, Exception e) {
		w(tag, message + " " + e.getMessage() + "\n" +
				exceptionToString(e));		
	}
	
	public static void e(String tag, String message) {
		android.util.Log.e("UDM-" + tag, message);
		insertEntry(android.util.Log.ERROR, tag, message);
		// Hand this message to the error logger service
		Intent intent = new Intent(_c, ErrorLoggerService.class);
		intent.putExtra("tag", tag);
		intent.putExtra("is_error", 1);
		intent.putExtra("message", message);
		ErrorLoggerService.enqueueError(_c, intent);
	}
	
	public static void e(String tag, String message, Exception e) {
		e(tag, message + " " + e.getMessage() + "\n" +
				exceptionToString(e));		
	}

	// This is for exceptions that should not have happened, but have been handled.
	public static void wtf(String tag, String message) {
		// Storing and enqueueing happen before android.util.Log.wtf, which can end the process
		// depending on system settings.
		insertEntry(android.util.Log.ASSERT, tag, message);
		// Hand this message to the error logger service
		Intent intent = new Intent(_c, ErrorLoggerService.class);
		intent.putExtra("tag", tag);
		intent.putExtra("is_error", 1);
		intent.putExtra("message", message);
		ErrorLoggerService.enqueueError(_c, intent);		
		android.util.Log.wtf("UDM-" + tag, message);
	}
	
	public static void wtf(String tag, String message, Exception e) {
		wtf(tag, message + " " + e.getMessage() + "\n" +
				exceptionToString(e));		
	}
	
	// This method returns the simple class name.
	// This is for logging, to make the log shorter.
	public static String className(Object object) {
		// getSimpleName() returns "" for anonymous classes, so they get a readable placeholder
		// instead.
		String className = object.getClass().getSimpleName();
		if(className.equals("")) {
			return "(anonymous)";
		}
		else {
			return className;
		}
	}

	// This converts a bundle to a loggable string, with the specified indentation
	public static String bundleToString(Bundle bundle, int indent) {
		// Get the string of spaces for the indentation
		String spaces = "";
		// An indent of zero or less gives no leading spaces.
		for(int i = 0; i < indent; i++) {
			spaces += " ";
		}
		
		if(bundle == null)
			return "";
		
		try {
			String return_value = "";
			for (String key : bundle.keySet()) {
				// A non-null value prints as "- key: value (class name)". A null value prints as
				// "- key: null".
				if(bundle.get(key) != null && bundle.get(key).getClass() != null)
					return_value += "\n" + spaces + "- " + key + ": " +
						bundle.get(key) + " (" +
						bundle.get(key).getClass().getName() + ")";
				else
					return_value += "\n" + spaces + "- " + key + ": " +
						bundle.get(key);
				// Nested Bundles are expanded below their key, indented two more spaces per level.
				if(bundle.get(key) != null && bundle.get(key).getClass().getName().equals("android.os.Bundle")) {
					return_value += bundleToString(bundle.getBundle(key), indent + 2);
				}
				// "[Ljava.lang.String;" is the JVM class name of String[]. Each element goes on
				// its own line.
				if(bundle.get(key) != null && bundle.get(key).getClass().getName().equals("[Ljava.lang.String;")) {
					String[] string_array = bundle.getStringArray(key);
					for(String elem : string_array) {
						return_value += "\n" + spaces + "  - " + elem;
					}
				}
			}
			return return_value;
		}
		catch(Exception e) {
			// Any failure while reading the bundle discards everything built so far and returns
			// "".
			return "";
		}
	}
	
	// This converts an intent to a loggable string, with the specified indentation
	public static String intentToString(Intent intent, int indent) {
		// Get the string of spaces for the indentation
		String spaces = "";
		for(int i = 0; i < indent; i++) {
			spaces += " ";
		}
		
		// In some cases we may get a null intent.
		if(intent == null)
			return "";
		
		String return_value = "";
		if(intent.getComponent() != null)
			return_value += "\n" + spaces + "- Component: " + (intent.getComponent()).flattenToString();
    	if(intent.getAction() != null && intent.getAction().length() > 0)
    		return_value += "\n" + spaces + "- Action: " + intent.getAction();
    	if(intent.getClipData() != null)
    		return_value += "\n" + spaces + "- Has ClipData? Yes";
    	if(intent.getDataString() != null && intent.getDataString().length() > 0)
    		return_value += "\n" + spaces + "- Uri: " + intent.getDataString();
    	if(intent.getFlags() != 0)
    		return_value += "\n" + spaces + "- Flags: " + String.format("0x%08X", intent.getFlags());
    	if(intent.getType() != null && intent.getType().length() > 0)
    		return_value += "\n" + spaces + "- Type: " + intent.getType();
    	if(intent.getCategories() != null) {
    		return_value += "\n" + spaces + "- Categories:";
    		Iterator<String> iterator = intent.getCategories().iterator();
    		while(iterator.hasNext()) {
    			return_value += "\n" + spaces + "  - " + iterator.next();
    		}
    	}
    	
    	// Reading extras can throw BadParcelableException. The extras are then left out, but the
    	// fields above are still returned.
    	try {
	    	if(intent.getExtras() != null && intent.getExtras().keySet().size() > 0) {
	    		return_value += "\n" + spaces + "- Extras:";
	    		return_value += bundleToString(intent.getExtras(), indent + 2);
	    	}
    	}
    	catch (BadParcelableException e) {}
		
		return return_value;		
	}
	
	// This logs the PendingIntent
	public static String pendingIntentToString(PendingIntent pending_intent, int indent) {
		// Get the string of spaces for the indentation
		String spaces = "";
		for(int i = 0; i < indent; i++) {
			spaces += " ";
		}
		
		if(pending_intent == null)
			return "";
		
		String return_value = "";
		// Only the creator package is reported. A null PendingIntent gives "".
		return_value += "\n" + spaces + "- Creator Package: " + pending_intent.getCreatorPackage();
		
		return return_value;
	}
	
	// This converts the stack trace of an exception into a string.
	public static String exceptionToString(Exception e) {
		// Captures the same text printStackTrace() would write to stderr.
		StringWriter new_writer = new StringWriter();
		e.printStackTrace(new PrintWriter(new_writer));
		return new_writer.toString();
	}
}
