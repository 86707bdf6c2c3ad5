package com.quatevio.android.udm;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

// This class provides an interface allowing calling
// Activities to be notified of various gestures
// performed by the user on a given View.

public class SwipeAndTapDetector {

    // An internal map used to track which GestureHandlers are used with which views.
    private static HashMap<View, GestureHandler> viewHandlers = new HashMap<View, GestureHandler>();


    // Assign the tap and swipe listener to a given view.
    // pressFeedback indicates whether the view is shown as pressed when touched.
    static void attachListeners(Context ctx, View view, boolean pressFeedback, TapAndSwipeListener listener100) {

        // A null view gets no touch listener and no map entry.
        if (view == null) {
            Log.d("SwipeAndTapDetector", "Attempted to assign swipe and tap listeners to null view.");
            return;
        }

        final GestureHandler handler = new GestureHandler(ctx, listener100, view, pressFeedback);
        final GestureDetector gestureDetector = new GestureDetector(ctx, handler);
        gestureDetector.setOnDoubleTapListener(handler);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true keeps the later MOVE and UP events coming to the detector. The
                // view's own touch handling does not run.
                return true;
            }
        });

        // Map this view to its handler.
        viewHandlers.put(view, handler);
    }


    // Transfers an existing handler from one view to another.
    static void transferListener(View oldView, View newView) {

        if (oldView == null) {
            Log.d("SwipeAndTapDetector", "Attempted to transfer handler from null oldView.");
            return;
        }

        if (newView == null) {
            Log.d("SwipeAndTapDetector", "Attempted to transfer handler to null newView.");
            return;
        }

        final GestureHandler handler = viewHandlers.get(oldView);
        if (handler == null) {
            Log.d("SwipeAndTapDetector", "No mapping for old view.");
            return;
        }

        // Listener, context and pressFeedback carry over. Pending press-reset runnables read this
        // field when they run, so they act on the new view.
        handler.view = newView;

        // The old view keeps its touch listener. Only the map entry moves.
        final GestureDetector gestureDetector = new GestureDetector(handler.context, handler);
        newView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Remove runs before put, so the mapping survives when oldView and newView are the same
        // view.
        viewHandlers.remove(oldView);
        viewHandlers.put(newView, handler);
    }


    // Removes the handler mapping for the given view.
    public static void clearListener(View view) {
        // Forgets the mapping only. The view's touch listener stays in place.
        viewHandlers.remove(view);
    }


    // Listener interface allowing Activities to be notified of various user actions.
    interface TapAndSwipeListener {
        public void onTap();
        public void onDoubleTap();
        public void onSwipeLeft();
        public void onSwipeRight();
        public void onSwipeUp();
        public void onSwipeDown();
    }
    interface GestureListener extends TapAndSwipeListener {}


    // Class handling detected gestures
    private static class GestureHandler implements
            GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{

        // The view this handler is attached to. It can be changed by transferListener().
        public View view;

        // Parent context, used for recording milestones
        public Context context;

        private boolean pressFeedback;
        private TapAndSwipeListener listener;

        public GestureHandler(Context ctx, TapAndSwipeListener listener100, View view100, boolean fb) {
            listener = listener100;
            view = view100;
            pressFeedback = fb;
            context = ctx;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            // The pressed state is cleared 1000 ms later even if no later gesture callback clears
            // it.
            if (pressFeedback) {
                view.setPressed(true);
                // Automatically revert pressed state after 1 second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setPressed(false);
                    }
                }, 1000);
            }
            return false;      // indicates we are not consuming this event (so view can also process it)
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Either event may be null.
            if (e1 == null || e2 == null)
                return false;

            view.setPressed(false);
            // Screen y grows downward, so a positive ydiff is a down swipe.
            float ydiff = e2.getY() - e1.getY();
            float xdiff = e2.getX() - e1.getX();
            // A swipe needs more than 200 px along its dominant axis and more than 200 px/s in
            // that axis. For example, a 150 px horizontal fling is reported as a tap.
            if (Math.abs(xdiff) 	>  Math.abs(ydiff)) {
                // this is a left or right swipe
                if (Math.abs(xdiff) > 200 && Math.abs(velocityX) > 200) {
                    // And it's far enough to be considered a swipe!
                    if (xdiff > 0) {
                        // Right swipe
                        listener.onSwipeRight();
                    } else {
                        // Left swipe
                        listener.onSwipeLeft();
                    }
                } else {
                    // Although x coordinate has changed, it is so subtle that we will
                    // call this a tap after all.
                    listener.onTap();
                }
            } else if (Math.abs(ydiff) > Math.abs(xdiff)) {
                // This is an up or down swipe
                if (Math.abs(ydiff) > 200 && Math.abs(velocityY) > 200) {
                    // And it's far enough to be considered a swipe!
                    if (ydiff > 0) {
                        // Down swipe
                        listener.onSwipeDown();
                    } else {
                        // Up swipe
                        listener.onSwipeUp();
                    }
                } else {
                    // Although y coordinate has changed, it is so subtle that we will
                    // call this a tap after all.
                    listener.onTap();
                }
            } else {
                // Equal x and y movement, including no movement, counts as a tap.
                listener.onTap();
            }
            return true;  // Indicates that we are consuming this event (so view will no longer process it)
        }


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The second tap's onDown runs after this in the same event and may set the view
            // pressed again. The reset 300 ms later clears that.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setPressed(false);
                }
            }, 300);
            view.setPressed(false);
            listener.onDoubleTap();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // This runs only once the double-tap timeout has passed without a second tap. The
            // milestone is recorded for these taps, not for the taps inferred in onFling.
            view.setPressed(false);
            Util.recordMilestone(context, "Button Pressed", null, null, null, null);
            listener.onTap();
            return true;
        }


        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // This also fires on the first tap of a double tap. Reporting is left to
            // onSingleTapConfirmed and onDoubleTap.
            view.setPressed(false);
            return false;     // indicates we are not consuming this event (so view can also process it)
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            view.setPressed(false);
        }
    }


}
