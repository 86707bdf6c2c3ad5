package com.quatevio.android.udm;

import android.os.AsyncTask;

/**
 * This class helps manage timers that "fire" once to prevent an infinite loop or perpetual
 * waiting. I refer to these as "guard timers".
 */
public class GuardTimer {
    private int delayMillis;  // the delay in milliseconds
    private Runnable callback;  // This runs when the timeout expires.
    private AsyncTask<Void, Void, Boolean> task;  // the AsyncTask

    /**
     * This starts the timer. It takes this long to fire.
     *
     * @param millis   the number of milliseconds to wait
     * @param runnable the procedure execute if the timer fires
     * @return the timer object, in case you want to halt the timer later.
     */
    public GuardTimer start(int millis, Runnable runnable) {
        delayMillis = millis;
        callback = runnable;
        task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                return sleepForDelay(voids);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                runCallbackIfFired(result);
            }

            protected Boolean sleepForDelay(Void... voids) {
                try {
                    Thread.sleep(delayMillis);
                    return true;
                } catch (InterruptedException e) {
                    // A false response to this indicates that the timer was stopped.
                    return false;
                }
            }

            protected void runCallbackIfFired(Boolean fired) {
                if ( fired ) {
                    // The timer was not canceled. Execute the callback.
                    if ( callback != null ) {
                        callback.run();
                    }
                }
            }
        };

        task.executeOnExecutor(Util.UDM_EXECUTOR);

        // This gives the calling program access to the instance of GuardTimer that
        // is running in case it wants to cancel the timer.
        return this;
    }

    /**
     * Stops the timer, if it is still running. The callback will not be executed.
     */
    public void stop() {
        if ( task != null ) {
            task.cancel(true);
        }
    }
}
