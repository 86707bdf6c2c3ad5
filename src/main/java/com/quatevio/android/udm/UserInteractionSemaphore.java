package com.quatevio.android.udm;

import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

// This class coordinates user interaction through a single semaphore
// that is shared by all instances.

public class UserInteractionSemaphore {
	// The Runnable to run once the semaphore has been acquired. This
	// may be null if nothing needs to run.
	private Runnable callback;
	
	/**
	 * Static, so every instance shares one semaphore. The first object constructed creates it.
	 */
	private static SinglePermitSemaphore semaphore;
	private static String TAG="UserInteractionSemaphore";
	
	// This is set to true whenever this object acquires the semaphore.
	// It is set back to false whenever the semaphore is released.
	private boolean acquired;
	
	// This is true if we're waiting right now in a call to acquire()
	private AtomicBoolean waiting;
	private AsyncTask<Void,Void,Void> waitTask;
	
	public UserInteractionSemaphore() {
		if (semaphore==null) {
			semaphore=new SinglePermitSemaphore(1,true);
		}
		waitTask=null;
		waiting=new AtomicBoolean(false);
		acquired=false;
	}
	
	// This returns true if we're currently waiting for a semaphore,
	// in a call to acquire().
	public boolean isCurrentlyWaiting() {
		return waiting.get();
	}
	
	/**
	 * cancel(true) interrupts the waiting thread, so AcquireTask takes its InterruptedException
	 * path and drops the callback. A cancelled AsyncTask does not call onPostExecute, so waiting
	 * is cleared here instead.
	 */
	public void stopWaiting() {
		if (waitTask!=null) {
			if (waitTask.getStatus()==AsyncTask.Status.RUNNING) {
				waitTask.cancel(true);
			}
		}
		waiting.set(false);
	}
	
	// This waits for the semaphore on a thread of the UDM_EXECUTOR
	// thread pool, without blocking the caller. Once the semaphore is
	// acquired, the Runnable (if any) is run on the UI thread.
	public void acquire(Runnable listener) {
		waiting.set(true);
		callback=listener;
		waitTask=new AcquireTask();
		waitTask.executeOnExecutor(Util.UDM_EXECUTOR, new Void[0]);		
	}
	
	private class AcquireTask extends AsyncTask<Void,Void,Void> {
		protected Void doInBackground(Void... args) {
			try {
				semaphore.acquire();
				Log.v(TAG,"Semaphore Acquired. "
						+ "Runnable null? " + (callback==null));
				// This is set on the background thread before the callback runs on the UI thread.
				acquired=true;
			} catch (InterruptedException e) {
				// AsyncTask cancelled. The callback needs to be nullified
				// so it doesn't run.
				Log.d(TAG,"Acquire operation was interrupted.",e);
				callback=null;
			}
			return null; // We have no results to post.
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onAcquireFinished(result);
		}
		
		// This is called in the UI thread.
		protected void onAcquireFinished(Void results) {
			waiting.set(false);
			if (callback!=null) {
				callback.run();
			}
		}
	};
	
    // This is just a variant of acquire.
    public void acquireIfNotAquired(Runnable whenFinished) {
    	// This checks only this object's own flag. When it is set, the Runnable runs at once on
    	// the caller's thread rather than the UI thread.
    	if (acquired) {
    		if (whenFinished!=null) {
    			whenFinished.run();
    		}
    	}
    	else {
    		acquire(whenFinished);
    	}
    }
    
	public boolean tryAcquire() {
		boolean result=semaphore.tryAcquire();
		if (result) {
			acquired=true;
			Log.v(TAG,"Semaphore Acquired.");
		}
		return result;
	}
	
	/**
	 * Releases even when this object does not hold the permit; releaseIfAcquired guards against
	 * that.
	 */
	public void release() {
		semaphore.release();
		Log.v(TAG,"Semaphore Released.");
		acquired=false;
	}
	
	// This releases the semaphore only if it is currently acquired
	// by this object.
	public void releaseIfAcquired() {
		if (acquired) {
			semaphore.release();
			Log.v(TAG,"Semaphore Released.");
			acquired=false;
		}
	}
}
