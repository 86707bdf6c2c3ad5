package com.quatevio.android.udm;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Logs an uncaught exception through Log (which also reports it), then hands it on to the
 *  default handler that was in place before this one. */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler _previousHandler;

	public ExceptionHandler(Context context) {
		_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			Log.e("ExceptionHandler", "Uncaught exception in thread " + thread.getName() + ": " + trace);
		} catch (Throwable ignore) {
			// Logging must not stop the exception from reaching the previous handler.
		}
		if (_previousHandler != null && _previousHandler != this) {
			_previousHandler.uncaughtException(thread, e);
		}
	}
}
