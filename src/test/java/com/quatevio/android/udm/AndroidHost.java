package com.quatevio.android.udm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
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
import android.widget.AdapterView;
import android.widget.TextView;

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

    public AndroidHost() {
        try {
            freshProcess();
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

    /**
     * Each test runs in a new process of the app: the static fields of its classes get back their
     * first values, and androidx's JobIntentService forgets the JobScheduler of the last process.
     */
    @SuppressWarnings("rawtypes")
    private static void freshProcess() throws Exception {
        ClassLoader loader = AndroidHost.class.getClassLoader();
        if (FIRST_VALUES.isEmpty()) {
            java.io.File dir = new java.io.File(loader.getResource("com/quatevio/android/udm/Util.class").toURI()).getParentFile();
            for (String file : dir.list()) {
                if (!file.endsWith(".class") || file.endsWith("Test.class")) continue;
                try {
                    for (java.lang.reflect.Field field : Class.forName("com.quatevio.android.udm."
                            + file.replace(".class", ""), true, loader).getDeclaredFields()) {
                        int m = field.getModifiers();
                        if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
                        field.setAccessible(true);
                        FIRST_VALUES.put(field, field.get(null));
                    }
                } catch (Throwable e) {
                    // a class that can't load outside the app's own start keeps its state
                }
            }
        }
        for (Map.Entry<java.lang.reflect.Field, Object> first : FIRST_VALUES.entrySet()) first.getKey().set(null, first.getValue());
        edu.cmu.pocketsphinx.SpeechRecognizer.reset();
        java.lang.reflect.Field enqueuers = Class.forName("androidx.core.app.JobIntentService", true, loader).getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        synchronized (enqueuers.get(null)) {
            ((Map) enqueuers.get(null)).clear();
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
        front = Robolectric.buildActivity(classOf(intent), intent).setup();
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
            if (service != null && service.getComponent() == null) {
                otherIntents.add(service);
            } else if (service != null) {
                service(service);
                ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
                controller.withIntent(service).startCommand(0, i);
            }
            if (activity != null) {
                if (isOwn(activity)) {
                    if (front != null) leave();
                    front = Robolectric.buildActivity(classOf(activity), activity).setup();
                    shadowOf(Looper.getMainLooper()).idle();
                    if (log) System.out.print(screen());
                } else {
                    otherIntents.add(activity);
                }
            }
            if (activity == null && front != null && front.get().isFinishing() && !below.isEmpty()) {
                leave();
                front = below.remove(below.size() - 1);
                front.restart().resume();
            } else if (service == null && activity == null && shadowOf(Looper.getMainLooper()).isIdle()) {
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
        // The tap reaches the first view that handles it: a clickable one, or a list's row.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                view = v;
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return settle();
            }
        }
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

    /** The front activity leaves the screen: kept below the next one, or destroyed when it finished. */
    private void leave() {
        if (!front.get().isDestroyed()) front.pause().stop();
        if (front.get().isFinishing()) { if (!front.get().isDestroyed()) front.destroy(); } else below.add(front);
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

    /** The user speaks into the microphone for this long (loud audio), then it is quiet. */
    public void speakIntoMicrophone(int ms) {
        int[] left = {ms * 32};
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (left[0] > 0 && i % 2 == 1 ? 0x40 : 0);
                left[0] -= size;
                return size;
            }
        });
    }
}
