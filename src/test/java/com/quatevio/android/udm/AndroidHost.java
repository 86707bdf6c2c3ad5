package com.quatevio.android.udm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.telephony.SmsManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    private final List<ActivityController<? extends Activity>> made = new ArrayList<>();
    public boolean log;
    private int spokenSeen;

    public AndroidHost() throws PackageManager.NameNotFoundException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // media plays for half a second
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
        front = Robolectric.buildActivity(classOf(intent), intent).setup();
        made.add(front);
        shadowOf(Looper.getMainLooper()).idle();
        if (log) System.out.print(screen());
        return settle();
    }

    /** The user says these words: Android's speech recognizer hears them (see useAndroidRecognizer). */
    public Activity say(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        // The app may start listening late on a busy machine: wait for a new, listening recognizer.
        for (int i = 0; i < 100 && !listening(); i++) {
            LockSupport.parkNanos(50_000_000); // real time for the app's threads (SystemClock.sleep only moves the clock)
            settle();
        }
        heard = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(heard).triggerOnResults(results);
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
                service(service);
                ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
                controller.withIntent(service).startCommand(0, i);
            }
            if (activity != null) {
                if (isOwn(activity)) {
                    if (front != null && !front.get().isFinishing()) front.pause().stop();
                    front = Robolectric.buildActivity(classOf(activity), activity).setup();
                    made.add(front);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (log) System.out.print(screen());
                } else {
                    otherIntents.add(activity);
                }
            }
            if (service == null && activity == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                SystemClock.sleep(30); // work on the app's own threads, while time passes
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            } else {
                quiet = 0;
            }
        }
        return front == null ? null : front.get();
    }

    /** The user taps the shown view with this text on the front screen. */
    public Activity tap(String text) {
        View view = find(front.get().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on " + screen());
        view.performClick();
        return settle();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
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

    private Contacts contacts;

    /** A contact in Android's contacts provider, with its numbers as phone type, number pairs. */
    public void contact(String name, Object... typesAndNumbers) {
        if (contacts == null) contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("lookup", name);
        long id = contacts.db.insert("contacts", null, row);
        for (int i = 0; i < typesAndNumbers.length; i += 2) {
            row = new ContentValues();
            row.put("contact_id", id);
            row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            row.put("data2", (Integer) typesAndNumbers[i]);
            row.put("data1", (String) typesAndNumbers[i + 1]);
            contacts.db.insert("data", null, row);
        }
    }

    /** Android's contacts provider: contacts, data rows and the phone-number lookup. */
    public static class Contacts extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("create table contacts(_id integer primary key, lookup text, display_name text, photo_uri text)");
            db.execSQL("create table data(contact_id integer, mimetype text, data1 text, data2 integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (!path.get(0).equals("phone_lookup")) return db.query(path.get(0), projection, selection, args, null, null, order);
            MatrixCursor found = new MatrixCursor(projection);
            try (Cursor c = db.rawQuery("select _id, lookup, display_name, data1 number from contacts join data on contact_id = _id", null)) {
                while (c.moveToNext()) {
                    if (!PhoneNumberUtils.compare(c.getString(3), path.get(1))) continue;
                    MatrixCursor.RowBuilder row = found.newRow();
                    for (String column : projection) row.add(c.getString(c.getColumnIndexOrThrow(column)));
                }
            }
            return found;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The user touches the view with this text (views that take touches rather than clicks). */
    public Activity touch(String text) {
        View view = find(front.get().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on " + screen());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now + 50, action, x, y, 0);
            front.get().getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        return settle();
    }

    /** Android's speech engine, which reports itself ready once made (named in robolectric.properties). */
    @Implements(TextToSpeech.class)
    public static class Speech extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine, String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
        }
    }

    /** The phone's call state changes (TelephonyManager.CALL_STATE_*), as the telephony service reports it. */
    public static void phone(int state, String number) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
                new String[] {TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK}[state]);
        app.sendBroadcast(intent);
        // The number goes, in a second broadcast, only to apps that may read the call log.
        if (number != null && app.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            app.sendBroadcast(intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        }
    }

    /** Android's telecom service: answering or ending a call changes the call state. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        @Implementation
        @Override
        protected void acceptRingingCall() {
            new Handler(Looper.getMainLooper()).post(() -> phone(TelephonyManager.CALL_STATE_OFFHOOK, null));
        }

        @Implementation
        @Override
        public boolean endCall() {
            new Handler(Looper.getMainLooper()).post(() -> phone(TelephonyManager.CALL_STATE_IDLE, null));
            return true;
        }
    }

    /** The app's process ends: its activities and services are destroyed (call it after each test). */
    public void close() {
        for (ActivityController<? extends Activity> c : made) {
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get());
            if (stage == Stage.RESUMED) c.pause();
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) c.stop();
            if (stage != Stage.DESTROYED) c.destroy();
        }
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        made.clear();
        services.clear();
    }

    /** Android's SMS service: a text is divided into parts of at most 160 characters. */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 160) parts.add(text.substring(i, Math.min(text.length(), i + 160)));
            return parts;
        }
    }

    private SpeechRecognizer heard;

    private boolean listening() {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        return latest != null && latest != heard && !shadowOf(latest).isDestroyed() && shadowOf(latest).getLastRecognizerIntent() != null;
    }
}
