package com.quatevio.android.udm;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Both this doc comment and onCreate assume the service is only started, never bound. One listener
 * handles all four buttons, so a tap and a drag on the same button are told apart by movement and
 * press time.
 */
public class FloatingButtonService extends Service {
   /** Service that shows a cluster of floating buttons over other apps.
    *  Taps on the buttons open or close the cluster, launch the app, or start a
    *  voice or Alexa command. A long press or a drag moves the cluster.
    */
   
   private ViewGroup buttonsView;
   private WindowManager windowManager;
   private int statusBarHeight=0;
   private SharedPreferences prefs;
   
   // Used for determining when the buttons move on/off the screen.
   private int screenWidth;
   private int screenHeight;
   
   // X position to restore when the buttons close, after they were shifted left to
   // fit on the screen while open. -1 if there is nothing to restore.
   private int pendingRestoreX;
   
   // Used for dealing with screen dimensions in dp vs. px (for high density screens).
   private float density;   

   // True if buttons are showing, false otherwise.
   private boolean buttonsShowing;

   @Override
   public IBinder onBind(Intent intent) {
      // Binding is not supported; the service is only started.
      return null;
   }
   
   @Override
   public void onCreate() {
      Util.init(this);
      Log.v("FloatingButtonService", "onCreate() called.");
      super.onCreate();
      
      // If the speech recognizer is not running, the service stops before any window is added, so
      // buttonsView stays null. onDestroy and onConfigurationChanged rely on that null check.
      if (!Util.isSpeechRecognizerRunning(this)) {
         Log.d("FloatingButtonService", "Attempted to start FloatingButtonService while speech " +
                 "recognizer was not running.");
         stopSelf();
         return;
      }

      windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
      LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
      buttonsView =  (ViewGroup) inflater.inflate(R.layout.floating_buttons, null);

      prefs = PreferenceManager.getDefaultSharedPreferences(this);

      setupLayout();
   }
   
   // Initialize the view based on screen dimensions and orientation.
   private void setupLayout() {
      // Get screen dimensions.
      Point size = new Point();
      windowManager.getDefaultDisplay().getSize(size);
      screenWidth = size.x;
      screenHeight = size.y;
      
      // Get screen density.
      DisplayMetrics metrics=new DisplayMetrics();
      windowManager.getDefaultDisplay().getMetrics(metrics);
      density=metrics.density;
      
      Log.v("FloatingButtonService", "Screen dimensions: "+screenWidth+","+screenHeight);

      // The layout is rebuilt on every configuration change, so any shift made by showButtons for
      // the old screen width is dropped here.
      pendingRestoreX = -1;
                
      // Before API 26 overlays use TYPE_PHONE. From API 26 on, other apps' overlays must use
      // TYPE_APPLICATION_OVERLAY.
      int windowType = WindowManager.LayoutParams.TYPE_PHONE;
      if (Build.VERSION.SDK_INT >= 26) {
         windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      }
      // FLAG_NOT_FOCUSABLE leaves keys and input focus with the app underneath.
      // FLAG_LAYOUT_NO_LIMITS lets the window sit partly off screen, for example while the cluster
      // is opening.
      final WindowManager.LayoutParams params =
              new WindowManager.LayoutParams(
                      WindowManager.LayoutParams.WRAP_CONTENT,
                      WindowManager.LayoutParams.WRAP_CONTENT,
                      windowType,
                      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                              WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|
                              WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                      PixelFormat.TRANSLUCENT
              );
      // With top-left gravity, params.x and params.y are offsets from the top-left corner, which
      // the drag and clamp arithmetic below assumes.
      params.gravity = Gravity.TOP | Gravity.LEFT;
      
      // Get status bar height
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      // getIdentifier returns 0 when the dimension does not exist, and statusBarHeight then keeps
      // its previous value, initially 0.
      if (resourceId > 0) {
         statusBarHeight = getResources().getDimensionPixelSize(resourceId);
      }
      
      // Determine where to draw the little button cluster
      boolean saved_position_loaded=false;
      // A square screen counts as portrait. Each orientation keeps its own saved position.
      if (screenWidth<=screenHeight) {
         // Portrait mode.
         if (prefs.contains("floating_button_x_portrait") &&
                 prefs.contains("floating_button_y_portrait")) {
            // The default of 100 is never used, because both keys were checked with contains()
            // first.
            params.x = prefs.getInt("floating_button_x_portrait", 100);
            params.y = prefs.getInt("floating_button_y_portrait", 100);
            saved_position_loaded=true;
         }
      } else {
         // Landscape mode.
         if (prefs.contains("floating_button_x_landscape") &&
                 prefs.contains("floating_button_y_landscape")) {
            params.x = prefs.getInt("floating_button_x_landscape", 100);
            params.y = prefs.getInt("floating_button_y_landscape", 100);
            saved_position_loaded=true;
         }
      }
      
      // With no saved position, x stays 0. For example, density 2, height 1920 and a 48px status
      // bar give y = 1920 - 48 - 136 = 1736.
      if (!saved_position_loaded) {
         // Default position is bottom left
         params.y = screenHeight - statusBarHeight - Math.round(density*68);
      }
      
      try {
         // If addView fails, the service stops itself. The return skips the touch listeners, which
         // would act on a window that is not shown.
         windowManager.addView(buttonsView, params);
      } catch (Exception e) {
         Log.e("FloatingButtonService", "Cannot add floating buttons to window.", e);
         stopSelf();
         return;
      }
      
      // Restore the saved open/closed state of the buttons.
      buttonsShowing = prefs.getBoolean("floating_buttons_showing", false);
      // At startup the saved state is applied without animation, because hideButtons(false) uses a
      // duration of 0.
      if (buttonsShowing) {
         showButtons();
      } else {
         hideButtons(false);
      }
      
      // Allow the user to move the little button cluster
      View.OnTouchListener listener = new View.OnTouchListener() {
         
         // This state belongs to the one listener shared by every button, so it describes only the
         // current gesture.
         private float downRawX=0, downRawY=0;
         private int startX=0, startY=0;
         private int barWidth=0, barHeight=0;
         private boolean moved=false;
         private GuardTimer longPressTimer=new GuardTimer();
         private boolean longPress=false;

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) buttonsView.getLayoutParams();
            int newX, newY;

            switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  // Button was just pressed
                  
                  // Get initial coordinates
                  downRawX = event.getRawX();
                  downRawY = event.getRawY();
                  // The window's starting position is kept, and raw screen coordinates are used.
                  // The window itself moves during a drag, so view-relative coordinates would
                  // drift.
                  startX = params.x;
                  startY = params.y;
                  
                  // Get dimensions of the whole cluster of buttons
                  barWidth=buttonsView.getWidth();
                  barHeight=buttonsView.getHeight();
                  longPress=false;
                  moved=false;
                  
                  // Allow the pressed state to show
                  v.setPressed(true);

                  // Start long-press timer
                  longPressTimer.start(600, new Runnable() {
                     public void run() {
                        Log.v("FloatingButtonService", "This is a long press.");
                        longPress=true;
                     }
                  });
                  
                  Log.v("FloatingButtonService", "Button pressed. Bar dimensions: "+
                          barWidth+","+barHeight);
                  // Consuming ACTION_DOWN is what makes the later MOVE and UP events for this
                  // gesture arrive here.
                  return true;
               case MotionEvent.ACTION_UP:
                  // Button was released
                  
                  v.setPressed(false);
                  // An early release stops the timer before it can mark the press as long, so the
                  // release is handled as a tap.
                  longPressTimer.stop();
                  
                  // A drag also sets longPress, so both a held press and a drag end here. The
                  // position is stored under the keys for the current orientation, and no button
                  // action runs.
                  if (longPress) {
                     // User has just finished a long press
                     Log.v("FloatingButtonService", "Button ACTION_UP. It's a long press. "+
                             "Saving new position.");
                     
                     // Save new position
                     if (screenWidth<=screenHeight) {
                        // Portrait mode.
                        prefs.edit().putInt("floating_button_x_portrait", params.x).
                                putInt("floating_button_y_portrait", params.y).apply();
                     } else {
                        // Landscape mode.
                        prefs.edit().putInt("floating_button_x_landscape", params.x).
                                putInt("floating_button_y_landscape", params.y).apply();
                     }
                     
                     // Do nothing more
                     return true;
                  }
                  
                  // The tapped view's id decides the action, because all four buttons share this
                  // listener.
                  switch (v.getId()) {
                     case R.id.floating_buttons_alexa:
                        // User has pressed on the Alexa button.
                        Log.i("FloatingButtonService", "Floating button tapped to say "+
                                "Alexa command.");

                        Intent alexa_intent = new Intent(FloatingButtonService.this, AlexaActivity.class);
                        alexa_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                                Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        alexa_intent.putExtra("get_command", true);
                        alexa_intent.putExtra("is_alexa", true);
                        startActivity(alexa_intent);
                        break;
                     case R.id.floating_buttons_open_app:
                        // User has pressed on the launcher button
                        Log.i("FloatingButtonService", "Floating button tapped to open the app.");

                        Intent launch_app = new Intent(FloatingButtonService.this, StartupActivity.class);
                        launch_app.setAction(Intent.ACTION_MAIN);
                        launch_app.addCategory(Intent.CATEGORY_LAUNCHER);
                        launch_app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launch_app.putExtra("not_from_launcher", true);
                        startActivity(launch_app);
                        break;
                     case R.id.floating_buttons_open_close:
                        // User pressed the open/close button
                        if (buttonsShowing) {
                           // Both methods set buttonsShowing immediately, not at animation end, so
                           // the value saved below is already the new state.
                           hideButtons(true);
                        } else {
                           showButtons();
                        }

                        // Save this in the preferences so we can recall the settings
                        // upon next restart.
                        prefs.edit().putBoolean("floating_buttons_showing", buttonsShowing).
                                apply();
                        break;
                     case R.id.floating_buttons_voice_comm:
                        // User pressed the Voice Commands button
                        Log.i("FloatingButtonService", "Floating button tapped to say a phone command.");

                        // We may get the command from the main activity or from the Alexa
                        // activity, depending on the settings.
                        Class destination_activity = MainActivity.class;
                        // The voice command goes to the Alexa activity only when Alexa is enabled
                        // and the API level is above 19.
                        if (prefs.getBoolean("is_alexa_enabled", false) &&
                                Build.VERSION.SDK_INT > 19) {
                           destination_activity = AlexaActivity.class;
                        }

                        Intent command_intent = new Intent(FloatingButtonService.this, destination_activity);
                        command_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        command_intent.putExtra("get_command", true);
                        command_intent.putExtra("is_alexa", false);
                        startActivity(command_intent);
                        break;
                  }
                  return true;
               case MotionEvent.ACTION_MOVE:
                  // User is dragging the button.
                  float xDiff = event.getRawX()-downRawX;
                  float yDiff = event.getRawY()-downRawY;
                  
                  // We'll ignore small movements
                  if ((!moved) && (Math.abs(xDiff)<24*density) && 
                          (Math.abs(yDiff)<24*density)) {
                     // We ignore this motion event
                     return true;
                  }
                  
                  if (!moved) {
                     Log.v("FloatingButtonService", "Movement threshold met.");
                  }
                  moved=true;
                  // Marking the gesture as long makes the release save the new position instead of
                  // triggering the button.
                  longPress=true;
                  // After a manual move there is no earlier x to return to, so closing the cluster
                  // will not make it jump.
                  pendingRestoreX=-1;
                  
                  // Determine new position.
                  newX = startX + Math.round(xDiff);
                  newY = startY + Math.round(yDiff);
                  // The new position is clamped so the whole cluster stays on screen. The bottom
                  // limit keeps statusBarHeight free, as the default position does. For example,
                  // with height 1920, bar 136 and status bar 48, the largest y is 1736.
                  if (newX<0) {
                     newX=0;
                  }
                  if (newX+barWidth>screenWidth) {
                     newX=screenWidth-barWidth;
                  }
                  if (newY<0) {
                     newY=0;
                  }
                  if (newY+barHeight+statusBarHeight>screenHeight) {
                     newY=screenHeight-barHeight-statusBarHeight;
                  }
                  
                  // Change position of the button bar.
                  params.x = newX;
                  params.y = newY;
                  windowManager.updateViewLayout(buttonsView, params);
                  return true;
            }
            // Any other action, such as ACTION_CANCEL, is consumed without effect.
            return true;
         }
      };
      buttonsView.findViewById(R.id.floating_buttons_open_close).setOnTouchListener(listener);
      buttonsView.findViewById(R.id.floating_buttons_open_app).setOnTouchListener(listener);
      buttonsView.findViewById(R.id.floating_buttons_voice_comm).setOnTouchListener(listener);
      buttonsView.findViewById(R.id.floating_buttons_alexa).setOnTouchListener(listener);
   }
   
   // Closes up the buttons, leaving only the steering wheel button.
   private void hideButtons(boolean should_animate) {
      Log.i("FloatingButtonService", "Hiding buttons.");

      final ImageView open_close_button =
              (ImageView) buttonsView.findViewById(R.id.floating_buttons_open_close);
      open_close_button.setBackgroundColor
              (getResources().getColor(R.color.puerto_rico_green));
      final ViewGroup buttons_to_close =
              (ViewGroup) buttonsView.findViewById(R.id.floating_buttons_set_of_3);

      buttonsShowing = false;
      // A duration of 0 lets the startup restore close the cluster instantly.
      long duration = (long) 300;
      if (!should_animate) {
         duration = (long) 0;
      }
      // The set of three slides left by its own width, behind the open/close button. It is hidden
      // only when the animation ends.
      buttons_to_close.animate().translationX(buttons_to_close.getWidth()*-1).
              setDuration(duration).withEndAction(
              new Runnable() {

                 @Override
                 public void run() {
                    // Change the background
                    buttonsView.findViewById(
                            R.id.floating_buttons_right_chevron).setVisibility(View.VISIBLE);
                    open_close_button.setImageResource(R.drawable.ic_steering_wheel_white);
                    open_close_button.setBackgroundColor
                            (getResources().getColor(R.color.puerto_rico_green_w_transparency));
                    // GONE instead of INVISIBLE lets the WRAP_CONTENT window shrink back to the
                    // single button.
                    buttons_to_close.setVisibility(View.GONE);

                    // Change the position of the window, if necessary, back to where
                    // it was.
                    if (pendingRestoreX > -1) {
                       WindowManager.LayoutParams params =
                               (WindowManager.LayoutParams) buttonsView.getLayoutParams();
                       params.x = pendingRestoreX;
                       // The end action can run after onDestroy or a configuration change has
                       // removed the view, and updateViewLayout would then throw.
                       try {
                          windowManager.updateViewLayout(buttonsView, params);
                       } catch (IllegalArgumentException e) {
                          // Ignore; the view may no longer be attached.
                       }
                       pendingRestoreX = -1;
                    }
                 }
              }
      );
   }
   
   // Opens up the buttons. If the opened cluster runs past the right edge of the
   // screen, it is moved left to fit.
   private void showButtons() {
      Log.i("FloatingButtonService", "Showing buttons.");

      final ViewGroup buttons_to_open =
              (ViewGroup) buttonsView.findViewById(R.id.floating_buttons_set_of_3);
      buttons_to_open.setVisibility(View.VISIBLE);

      // Show the Alexa Button only if we are using Alexa mode
      float translation_dist;
      // Here a missing is_alexa_enabled preference counts as true.
      if (prefs.getBoolean("is_alexa_enabled", true) && Build.VERSION.SDK_INT>=21) {
         buttonsView.findViewById(R.id.floating_buttons_voice_comm_divider).
                 setVisibility(View.VISIBLE);
         buttonsView.findViewById(R.id.floating_buttons_alexa).setVisibility(View.VISIBLE);
         // The start offset depends on how many buttons are shown: 68dp plus 1dp for each. For
         // example, at density 2 this is 414px for three buttons or 276px for two.
         translation_dist = density*68*3 + density*3;
      } else {
         buttonsView.findViewById(R.id.floating_buttons_voice_comm_divider).
                 setVisibility(View.GONE);
         buttonsView.findViewById(R.id.floating_buttons_alexa).setVisibility(View.GONE);
         translation_dist = density*68*2 + density*2;
      }
      final ImageView open_close_button =
              (ImageView) buttonsView.findViewById(R.id.floating_buttons_open_close);
      open_close_button.setBackgroundColor
              (getResources().getColor(R.color.puerto_rico_green));

      buttonsShowing = true;
      // The set starts fully to the left and slides right into place.
      buttons_to_open.setTranslationX(translation_dist * -1);
      buttons_to_open.animate().translationX(0).setDuration(300).withEndAction(
              new Runnable() {

                 @Override
                 public void run() {
                    // Change the background
                    buttonsView.findViewById(
                            R.id.floating_buttons_right_chevron).setVisibility(View.GONE);
                    open_close_button.setImageResource(R.drawable.ic_clear_white_24dp);
                    open_close_button.setBackgroundColor
                            (getResources().getColor(R.color.puerto_rico_green_w_transparency));

                    // If the opened cluster runs past the right edge, move it left and
                    // remember the old position for when it closes.
                    WindowManager.LayoutParams params =
                            (WindowManager.LayoutParams) buttonsView.getLayoutParams();
                    // The width is read after the animation, when the window has been laid out
                    // with the set visible, so it is the opened width.
                    int width = buttonsView.getWidth();
                    // Only a cluster that overflows the right edge is moved. Its old x is kept so
                    // hideButtons can put it back.
                    if (params.x + width > screenWidth) {
                       pendingRestoreX = params.x;
                       params.x = screenWidth - width;
                       try {
                          windowManager.updateViewLayout(buttonsView, params);
                       } catch (IllegalArgumentException e) {
                          // Ignore; the view may no longer be attached.
                       }
                    } else {
                       pendingRestoreX = -1;
                    }
                 }
              }
      );
   }
   
   @Override
   public void onConfigurationChanged (Configuration newConfig) {
      Log.v("FloatingButtonService", "onConfigurationChanged() called.");

      // The user might have changed the orientation of the device, so we need to
      // recalculate for that.
      if ((buttonsView != null)) {
         // The window is removed and rebuilt with the new screen size and the saved position for
         // the new orientation.
         windowManager.removeView(buttonsView);
         setupLayout();
      }
   }
   
   @Override
   public void onDestroy() {
      Log.v("FloatingButtonService", "onDestroy() called.");
      super.onDestroy();
      try {
         // buttonsView is null when onCreate stopped early. Removing a view that was never added
         // throws the exception caught below.
         if ((buttonsView!=null)) {
            windowManager.removeView(buttonsView);
         }
      } catch (IllegalArgumentException e) {
         // Ignore; the view may not be attached to the window.
      }
   }
}
