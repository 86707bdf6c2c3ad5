package com.quatevio.android.udm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

/**
 * Android's part, played for the app under Robolectric: it starts the activities and services
 * that the app asks for, creates a service when a client binds to it, and tells what each
 * screen shows and what was spoken.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<Intent> otherIntents = new ArrayList<>();
    public ActivityController<? extends Activity> front;
    public boolean log;
    private int spokenSeen;

    public AndroidHost() throws PackageManager.NameNotFoundException {
        // No notification access yet; androidx keeps the last list it read in a static, so it is set, not left unset.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            ComponentName name = new ComponentName(app.getPackageName(), info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, new Binder() {
                // The service is created when its client first uses the binder, as bindService does.
                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    Service service = service(new Intent().setComponent(name));
                    return service.onBind(new Intent().setComponent(name)).queryLocalInterface(descriptor);
                }
            });
        }
    }

    /** The user allows every permission that the app asks for. */
    public void grantAll() throws PackageManager.NameNotFoundException {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The launcher's start of the app: the main activity of the launcher intent. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        front = open(intent);
        shadowOf(Looper.getMainLooper()).idle();
        if (log) System.out.print(screen());
        return settle();
    }

    /** The user says these words: Android's speech recognizer hears them (see useAndroidRecognizer). */
    public Activity say(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        return settle();
    }

    /** The app's settings that send all listening through Android's recognizer, so say() is heard. */
    public void useAndroidRecognizer() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_google_for_commands", true)
                .putBoolean("use_android_for_menus", true).putBoolean("use_google_for_messages", true).commit();
    }

    /** Runs what the app asked Android for until nothing is left; returns the front activity. */
    public Activity settle() {
        for (int i = 0, quiet = 0; i < 400 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (service != null && service.getComponent() == null) {
                otherIntents.add(service);
            } else if (service != null) {
                startedServices.add(service);
                service(service);
                ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
                controller.withIntent(service).startCommand(0, i);
            }
            if (activity != null) {
                if (isOwn(activity)) {
                    if (front != null && !front.get().isFinishing()) front.pause().stop();
                    front = open(activity);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (log) System.out.print(screen());
                } else {
                    otherIntents.add(activity);
                }
            }
            if (service == null && activity == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                LockSupport.parkNanos(30_000_000); // real time for the app's own threads (SystemClock.sleep only moves the clock)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            } else {
                quiet = 0;
            }
        }
        return front == null ? null : front.get();
    }

    /** The user taps the shown view with this text on the front screen. */
    public Activity tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog(); // a dialog shown over the screen takes the tap
        View view = find((dialog != null && dialog.isShowing() ? dialog.getWindow() : front.get().getWindow()).getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on " + screen());
        while (!view.isClickable() && view.getParent() instanceof View) { // a label in a button or a list row
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return settle();
            }
            view = (View) view.getParent();
        }
        view.performClick();
        return settle();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(classOf(intent), intent);
            services.put(name, controller);
            controller.create();
        }
        return services.get(name).get();
    }

    private boolean isOwn(Intent intent) {
        if (intent.getComponent() == null) intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the front screen shows and what was spoken since the last report. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + front.get().getClass().getSimpleName() + "\n");
        texts(front.get().getWindow().getDecorView(), out);
        for (String text : spoken().subList(spokenSeen, spoken().size())) out.append("  spoken: ").append(text).append('\n');
        spokenSeen = spoken().size();
        return out.toString();
    }

    public List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<>() : shadowOf(tts).getSpokenTextList();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The user leaves for the system screen the app opened (settings, permission dialog), does {@code there} and comes back. */
    public Activity comeBack(Runnable there) {
        front.pause().stop();
        there.run();
        ShadowActivity.PermissionsRequest asked = shadowOf(front.get()).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
            front.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        front.restart().resume();
        return settle();
    }

    private ShadowActivity.PermissionsRequest answered;

    /** The user turns on the app's notification access, accessibility services and drawing over apps. */
    public void allowSpecialAccess() throws PackageManager.NameNotFoundException {
        List<String> listeners = new ArrayList<>(), access = new ArrayList<>();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            String name = new ComponentName(app.getPackageName(), info.name).flattenToString();
            if ("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(info.permission)) listeners.add(name);
            if ("android.permission.BIND_ACCESSIBILITY_SERVICE".equals(info.permission)) access.add(name);
        }
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", String.join(":", listeners));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, String.join(":", access));
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Creates the activity, and starts and resumes it unless it finished in onCreate (as Android does). */
    private ActivityController<? extends Activity> open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent), intent).create();
        return controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume().visible();
    }

    /** The app's own services started so far, in order. */
    public final List<Intent> startedServices = new ArrayList<>();

    /** Bluetooth is on and this device is paired. */
    public void pairBluetoothDevice(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(device));
    }
}
