/*
 * Replaces the ad content of a MoPubView on the main thread, sizing it with layout parameters from
 * the inherited ad view controller. The overridden setter only posts a task; the view swap happens
 * later on the main looper. The layout parameters come from calling the controller's non-public
 * getAdLayoutParams through reflection.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Method;

/** This extends MoPubView to add the ad content view on the main thread, using the
 *  ad view controller's layout parameters.
 */
public class UdmMoPubView extends MoPubView {

    public UdmMoPubView(Context context) {
        super(context);
    }

    public UdmMoPubView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setAdContentView(final View view) {
        // Posting is needed because view changes must run on the main thread, and setAdContentView
        // may be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdViewController != null) {
                    try {
                        // getDeclaredMethod only finds a method declared on the controller's exact
                        // runtime class, not an inherited one; a miss ends in the generic catch
                        // below.
                        Method method = mAdViewController.getClass().getDeclaredMethod("getAdLayoutParams", View.class);
                        method.setAccessible(true);
                        FrameLayout.LayoutParams layoutParams =
                                (FrameLayout.LayoutParams) method.invoke(mAdViewController, UdmMoPubView.this);
                        // Clears the previous ad so only the new view is shown.
                        removeAllViews();
                        addView(view, layoutParams);
                    } catch (IllegalStateException e) {
                        Log.w("AlexaMoPubView", "Got IllegalStateException when adding ad to view.", e);
                    } catch (Exception e) {
                        Log.e("AlexaMoPubView", "Got Exception when adding ad to view.", e);
                    }
                }
            }
        });
    }
}
