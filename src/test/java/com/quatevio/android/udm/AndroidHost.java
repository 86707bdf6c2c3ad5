package com.quatevio.android.udm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Service;
import android.app.JobSchedulerImpl;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Context;
import androidx.core.app.JobIntentService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import java.lang.reflect.Proxy;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.concurrent.ConcurrentHashMap;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import com.amazon.identity.auth.device.shared.APIListener;
import android.os.SystemClock;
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
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    public AndroidHost() {
        try {
            freshProcess();
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // media plays for half a second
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
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Map<java.lang.reflect.Field, Object> FIRST_VALUES = new HashMap<>();
    private static final List<java.lang.reflect.Field> SINGLETONS = new ArrayList<>();

    /**
     * Each test runs in a new process of the app: the static fields of its classes get back their
     * first values, and androidx's JobIntentService and FileProvider forget the JobScheduler and the
     * folders of the last process.
     */
    @SuppressWarnings("rawtypes")
    private static void freshProcess() throws Exception {
        ClassLoader loader = AndroidHost.class.getClassLoader();
        for (String known : FIRST_VALUES.isEmpty() ? new String[]{"com.quatevio.android.udm.Util", "io.branch.referral.Branch"} : new String[0]) {
            boolean branch = known.startsWith("io.");
            java.io.File dir = new java.io.File(loader.getResource(known.replace('.', '/') + ".class").toURI()).getParentFile();
            for (String file : dir.list()) {
                if (!file.endsWith(".class") || file.endsWith("Test.class")) continue;
                try {
                    Class<?> type = Class.forName(known.replaceFirst("\\w+$", "") + file.replace(".class", ""), true, loader);
                    for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                        int m = field.getModifiers();
                        if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m) || branch && field.getType() != type) continue;
                        field.setAccessible(true);
                        if (branch) SINGLETONS.add(field); else FIRST_VALUES.put(field, field.get(null));
                    }
                } catch (Throwable e) {
                    // a class that can't load outside the app's own start keeps its state
                }
            }
        }
        for (Map.Entry<java.lang.reflect.Field, Object> first : FIRST_VALUES.entrySet()) {
            Object v = first.getValue();
            first.getKey().set(null, v instanceof HashMap && ((HashMap) v).isEmpty() ? new HashMap() : v); // a map the app fills starts empty
        }
        // Branch's SDK keeps its instance, preferences and request queue in statics that hold an instance of their own
        // class: ones that an earlier test's Application made (they keep its context) are made again when asked for.
        boolean stale = false;
        for (java.lang.reflect.Field field : SINGLETONS) {
            Object single = field.get(null);
            for (java.lang.reflect.Field held : single == null ? new java.lang.reflect.Field[0] : single.getClass().getDeclaredFields()) {
                if (!Context.class.isAssignableFrom(held.getType()) || java.lang.reflect.Modifier.isStatic(held.getModifiers())) continue;
                held.setAccessible(true);
                stale |= held.get(single) != null && held.get(single) != RuntimeEnvironment.getApplication();
            }
        }
        for (java.lang.reflect.Field field : SINGLETONS) if (stale) field.set(null, null);
        edu.cmu.pocketsphinx.SpeechRecognizer.reset();
        // The last process's threads end with it.
        Thread.getAllStackTraces().forEach((t, stack) -> {
            if (t != Thread.currentThread() && java.util.Arrays.toString(stack).contains("com.quatevio.android.udm")) t.interrupt();
        });
        for (String[] kept : new String[][] {{"androidx.core.app.JobIntentService", "sClassWorkEnqueuer"}, {"androidx.core.content.FileProvider", "sCache"}}) {
            java.lang.reflect.Field map = Class.forName(kept[0], true, loader).getDeclaredField(kept[1]);
            map.setAccessible(true);
            synchronized (map.get(null)) {
                ((Map) map.get(null)).clear();
            }
        }
    }

    /** The user allows every permission that the app asks for. */
    public void grantAll() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The launcher's start of the app: the main activity of the launcher intent. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        front = open(intent);
        made.add(front);
        shadowOf(Looper.getMainLooper()).idle();
        if (log) System.out.print(screen());
        return settle();
    }

    /** The user says these words: Android's speech recognizer hears them (see useAndroidRecognizer). */
    public Activity say(String words) {
        awaitListening();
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
            initSpeech();
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (service != null && (service.getComponent() == null || !service.getComponent().getPackageName().equals(app.getPackageName()))) {
                otherIntents.add(service);
            } else if (service != null) {
                startedServices.add(service);
                service(service);
                ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
                controller.withIntent(service).startCommand(0, i);
            }
            if (activity != null) {
                if (isOwn(activity)) {
                    ActivityController<? extends Activity> last = front; // paused now, stopped once the new one shows
                    if (last != null && !last.get().isDestroyed()) last.pause();
                    front = open(activity);
                    if (last != null) leave(last, true);
                    made.add(front);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (log) System.out.print(screen());
                } else {
                    otherIntents.add(activity);
                }
            }
            if (activity == null && front != null && front.get().isFinishing() && !below.isEmpty()) {
                leave(front, false);
                front = below.remove(below.size() - 1);
                front.restart().resume();
            } else if (service == null && activity == null && shadowOf(Looper.getMainLooper()).isIdle()) {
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
        List<String> all = new ArrayList<>();
        for (TextToSpeech tts : ttsSeen) all.addAll(shadowOf(tts).getSpokenTextList());
        return all;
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

    private final List<TextToSpeech> ttsSeen = new ArrayList<>();

    /** Android's speech engine binds: each new TextToSpeech of the app is told that it is ready. */
    private void initSpeech() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null || ttsSeen.contains(tts)) return;
        ttsSeen.add(tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final List<ActivityController<? extends Activity>> below = new ArrayList<>();

    /** An activity leaves the screen (paused already, or not): kept below the next one, or destroyed when it finished. */
    private void leave(ActivityController<? extends Activity> last, boolean paused) {
        if (!last.get().isDestroyed()) (paused ? last : last.pause()).stop();
        if (last.get().isFinishing()) { if (!last.get().isDestroyed()) last.destroy(); } else below.add(last);
    }

    /** Lets app time pass, half a second at a time, until the condition holds (at most ~30 s of app time). */
    public Activity settleUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            settle();
        }
        return front.get();
    }

    private Intent heard;

    /** The user speaks once the app has started listening again (its listening may start on a background thread). */
    private void awaitListening() {
        java.util.function.Supplier<Intent> listening = () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null ? null
                : shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        settleUntil(() -> listening.get() != null && listening.get() != heard);
        heard = listening.get();
    }

    // Android's job scheduler: Robolectric's, keeping the work enqueued for each job (its own drops it).
    private final Map<Integer, Queue<JobWorkItem>> work = new ConcurrentHashMap<>();
    private final JobScheduler jobScheduler = jobScheduler();

    private JobScheduler jobScheduler() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        JobScheduler scheduler = new JobSchedulerImpl(app, null) {
            @Override
            public int enqueue(JobInfo job, JobWorkItem item) {
                work.computeIfAbsent(job.getId(), id -> new ConcurrentLinkedQueue<>()).add(item);
                return schedule(job);
            }
        };
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.JOB_SCHEDULER_SERVICE, scheduler);
        return scheduler;
    }

    /** Runs the scheduled jobs (the service's onStartJob, its work handed out by the job's callback) until done() or 15 s. */
    public void runJobs(BooleanSupplier done) throws Exception {
        Class<?> callback = Class.forName("android.app.job.IJobCallback");
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; settle()) {
            for (JobInfo job : jobScheduler.getAllPendingJobs()) {
                jobScheduler.cancel(job.getId());
                Queue<JobWorkItem> items = work.computeIfAbsent(job.getId(), id -> new ConcurrentLinkedQueue<>());
                Object proxy = Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] {callback},
                        (p, m, a) -> m.getName().equals("dequeueWork") ? items.poll() : m.getReturnType() == boolean.class ? true : null);
                JobParameters params = new JobParameters(new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) { return (IInterface) proxy; }
                }, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
                Service service = service(new Intent().setComponent(job.getService()));
                ((JobServiceEngine) ReflectionHelpers.getField(service, "mJobImpl")).onStartJob(params);
                AsyncTask<?, ?, ?> processor = ReflectionHelpers.getField(service, "mCurProcessor");
                for (int i = 0; i < 1000 && processor != null && processor.getStatus() != AsyncTask.Status.FINISHED; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                services.remove(job.getService().getClassName()).destroy(); // the job is done: Android unbinds
            }
        }
    }

    /** The user long-presses Help's version line and enters a code in the prompt that opens; returns the prompt. */
    public AlertDialog enterCode(Activity help, String code) {
        help.findViewById(R.id.help_current_version).performLongClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(code);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return prompt;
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

    /** The phone has a SIM that sends SMS (Robolectric's SmsManager shadow records what is sent). */
    public void smsService() {
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class,
                (com.android.internal.telephony.ISms) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {com.android.internal.telephony.ISms.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? (Object) true
                : method.getReturnType() == IBinder.class ? new Binder() : null));
    }

    /** The microphone hears a voice for the first ms of each recording, then silence. */
    public void voiceAtMicrophone(int ms) {
        Map<Object, int[]> read = new java.util.WeakHashMap<>();
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int[] n = read.computeIfAbsent(record, r -> new int[1]);
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (n[0] < ms * 32 && i % 2 == 1 ? 0x40 : 0);
                n[0] += size;
                return size;
            }
        });
    }

    /** Every sound that MediaPlayer opens plays for this long, then completes. */
    public void mediaPlays(int ms) {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** The app's alarms whose intent's data starts with this text. */
    public List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms(String data) {
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms())
            if (a.operation != null && String.valueOf(shadowOf(a.operation).getSavedIntent().getData()).startsWith(data)) found.add(a);
        return found;
    }

    /** The first such alarm goes off: time moves on to it, and its intent is sent. */
    public Activity fireAlarm(String data) {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = alarms(data).get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis())));
        alarms.fireAlarm(alarm);
        return settle();
    }

    /** The app's process ends: the front screen and the running services are destroyed and the app's own threads stop. */
    public void end() {
        if (front != null && !front.get().isDestroyed()) front.pause().stop().destroy();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            if (t != Thread.currentThread() && java.util.Arrays.toString(stack).contains(app.getPackageName())) t.interrupt();
        });
        shadowOf(Looper.getMainLooper()).idle();
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /** The user taps the view with this id in the notification's own layout. */
    public Activity tapNotification(android.app.Notification notification, int viewId) {
        notification.contentView.apply(app, new android.widget.FrameLayout(app)).findViewById(viewId).performClick();
        return settle();
    }

    /** The user taps the preference with this key on the front settings screen. */
    public Activity tapPreference(String key) {
        if (tapPreference(front.get().getWindow().getDecorView(), key)) return settle();
        throw new AssertionError("No preference " + key + " on " + screen());
    }

    private static boolean tapPreference(View view, String key) {
        if (view instanceof android.widget.ListView && view.isShown()) {
            android.widget.ListView list = (android.widget.ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                    return list.performItemClick(null, i, i);
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapPreference(((ViewGroup) view).getChildAt(i), key)) return true;
        }
        return false;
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

    /** Login with Amazon: its thread answers, and the answer is handled, before getToken() has returned to its caller. */
    @Implements(com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager.class)
    public static class AmazonAnswersFirst {
        @org.robolectric.annotation.RealObject com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager real;

        @Implementation
        protected java.util.concurrent.Future<Bundle> getToken(String[] scopes, APIListener listener) throws InterruptedException {
            java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
            java.util.concurrent.Future<Bundle> token = org.robolectric.util.reflector.Reflector.reflector(Direct.class, real).getToken(scopes, new APIListener() {
                public void onSuccess(Bundle response) { listener.onSuccess(response); handled.countDown(); }
                public void onError(com.amazon.identity.auth.device.AuthError error) { listener.onError(error); handled.countDown(); }
            });
            handled.await(5, java.util.concurrent.TimeUnit.SECONDS);
            return token;
        }

        @org.robolectric.util.reflector.ForType(com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager.class)
        interface Direct { @org.robolectric.util.reflector.Direct java.util.concurrent.Future<Bundle> getToken(String[] scopes, APIListener listener); }
    }

    /** The app's process ends: its activities and services are destroyed (call it after each test). */
    public void close() {
        for (ActivityController<? extends Activity> c : made) {
            if (c.get().isDestroyed()) continue;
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
        /** The PDU the app handed to the MMS service (read from its Uri, as the service does) and the intent for its result. */
        public byte[] mms;
        public android.app.PendingIntent mmsSent;
        @Implementation
        protected void sendMultimediaMessage(android.content.Context context, Uri uri, String url, android.os.Bundle config, android.app.PendingIntent sent) {
            try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) { mms = in.readAllBytes(); } catch (java.io.IOException e) { throw new RuntimeException(e); }
            mmsSent = sent;
        }
    }

    /** Android binds the app's accessibility service (turned on by allowSpecialAccess) and tells it that it is connected. */
    public android.accessibilityservice.AccessibilityService connectAccessibilityService() {
        Intent intent = new Intent().setComponent(new ComponentName(app, UdmAccessibilityService.class));
        Service service = service(intent);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return (android.accessibilityservice.AccessibilityService) service;
    }

    /** A broadcast of the system (or another app) reaches the app's receivers. */
    public Activity broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        return settle();
    }

    /** The PendingIntents for which the app asked Play services' activity recognition for updates. */
    public final List<android.app.PendingIntent> activityUpdates = new ArrayList<>();

    /** Google Play services (and the Play Store) is installed: the app's GoogleApiClient binds to its location service. */
    public void playServices() throws Exception {
        Object[] certs = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzh"), "zzx");
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            info.setLongVersionCode(99_000_000);
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature((byte[]) ReflectionHelpers.callInstanceMethod(certs[0], "getBytes"))};
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // a new process: Play services' client library forgets the connections of the last one
        ReflectionHelpers.setStaticField(com.google.android.gms.common.internal.GmsClientSupervisor.class, "zzdq", null);
        Class<?> location = Class.forName("com.google.android.gms.internal.location.zzao");
        Binder service = binder("com.google.android.gms.location.internal.IGoogleLocationManagerService", location, (p, m, a) -> {
            if (a != null && a.length == 3 && a[2] instanceof android.app.PendingIntent) activityUpdates.add((android.app.PendingIntent) a[2]);
            if (a != null && a.length == 1 && a[0] instanceof android.app.PendingIntent) activityUpdates.remove(a[0]);
            return null;
        });
        Binder broker = binder("com.google.android.gms.common.internal.IGmsServiceBroker", com.google.android.gms.common.internal.IGmsServiceBroker.class, (p, m, a) -> {
            ((com.google.android.gms.common.internal.IGmsCallbacks) a[0]).onPostInitComplete(0, service, null);
            return null;
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.google.android.location.internal.GoogleLocationManagerService.START")
                .setPackage("com.google.android.gms"), new ComponentName("com.google.android.gms", "Location"), broker);
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START"); // only location is played
    }

    private static Binder binder(String descriptor, Class<?> type, java.lang.reflect.InvocationHandler handler) {
        Object local = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
                m.getName().equals("asBinder") ? null : handler.invoke(p, m, a));
        return new Binder(descriptor) {
            @Override
            public IInterface queryLocalInterface(String d) { return (IInterface) local; }
        };
    }

    /** Play services detects this activity and sends it to each PendingIntent registered for updates. */
    public void detectActivity(int type, int confidence) throws Exception {
        com.google.android.gms.location.ActivityRecognitionResult result = new com.google.android.gms.location.ActivityRecognitionResult(
                new com.google.android.gms.location.DetectedActivity(type, confidence), System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime());
        Intent intent = new Intent();
        com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer.serializeToIntentExtra(result, intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        for (android.app.PendingIntent updates : new ArrayList<>(activityUpdates)) updates.send(app, 0, intent);
        settle();
    }

    /** Android destroys the app's services that stopped themselves (their clients have gone). */
    public void destroyStopped() {
        services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
        settle();
    }

    /** A player app is installed (it takes media buttons) with an active media session; returns the calls its session gets. */
    public List<String> installPlayer(String pkg) throws Exception {
        List<String> calls = new ArrayList<>();
        android.media.session.MediaController controller = new android.media.session.MediaController(app, playerSession(pkg, calls));
        shadowOf(controller).setPackageName(pkg);
        shadowOf(app.getSystemService(android.media.session.MediaSessionManager.class)).addController(controller);
        return calls;
    }

    /** A player app is installed whose MediaBrowserService gives its media session to the clients that connect; returns the calls its session gets. */
    public List<String> installBrowserPlayer(String pkg) throws Exception {
        List<String> calls = new ArrayList<>();
        android.media.session.MediaSession.Token token = playerSession(pkg, calls);
        android.content.pm.ResolveInfo r = new android.content.pm.ResolveInfo();
        r.serviceInfo = new ServiceInfo();
        r.serviceInfo.packageName = pkg;
        r.serviceInfo.name = pkg + ".Browser";
        r.serviceInfo.applicationInfo = app.getPackageManager().getApplicationInfo(pkg, 0);
        Intent intent = new Intent("android.media.browse.MediaBrowserService");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, r);
        ComponentName name = new ComponentName(pkg, r.serviceInfo.name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent).setComponent(name), name,
                binder("android.service.media.IMediaBrowserService", android.service.media.IMediaBrowserService.class, (p, m, a) -> {
                    if (m.getName().equals("connect")) ((android.service.media.IMediaBrowserServiceCallbacks) a[2]).onConnect("root", token, null);
                    return null;
                }));
        return calls;
    }

    private android.media.session.MediaSession.Token playerSession(String pkg, List<String> calls) throws Exception {
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.ColorDrawable());
        ComponentName button = new ComponentName(pkg, pkg + ".Button");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(button);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(button, new android.content.IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        Binder binder = new Binder();
        Class<?> type = Class.forName("android.media.session.ISessionController");
        Object session = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "asBinder": return binder;
                case "getPackageName": return pkg;
                case "hashCode": return binder.hashCode();
                case "equals": return proxy == args[0];
                case "toString": return pkg;
            }
            calls.add(m.getName());
            if (m.getName().equals("registerCallback")) sessionCallbacks.put(pkg, args[args.length - 1]);
            Class<?> t = m.getReturnType();
            return t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
        });
        return ReflectionHelpers.callConstructor(android.media.session.MediaSession.Token.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(type, session));
    }

    private final Map<String, Object> sessionCallbacks = new HashMap<>();

    /** The player's media session tells its controllers of a change: "onSessionDestroyed", "onMetadataChanged" (a MediaMetadata), "onPlaybackStateChanged" (a PlaybackState). */
    public Activity sessionEvent(String pkg, String event, Object... args) throws Exception {
        for (java.lang.reflect.Method m : android.media.session.ISessionControllerCallback.class.getMethods()) {
            if (m.getName().equals(event)) m.invoke(sessionCallbacks.get(pkg), args);
        }
        return settle();
    }

    /** Android connects the app's notification listener (notification access is on). */
    public void connectNotificationListener() {
        Service listener = service(new Intent().setComponent(new ComponentName(app, NotificationListenerService.class)));
        ((android.service.notification.NotificationListenerService) listener).onListenerConnected();
        settle();
    }

    /** Another app posts a notification: the app's notification listener gets it. */
    public Activity postNotification(String pkg, android.app.Notification n) {
        ((android.service.notification.NotificationListenerService) service(new Intent(app, NotificationListenerService.class))).onNotificationPosted(
                new android.service.notification.StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, android.os.Process.myUserHandle(), null, 0));
        return settle();
    }
}
