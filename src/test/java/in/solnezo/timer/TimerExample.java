/*
 * Drives the timer module and its service the way the app would, inside one Robolectric test. It
 * first builds the activity, routes every emitted event and log line to standard output, resumes
 * the host, and picks the module out of the package by name. It then replays the calls file one
 * line at a time. After every line it drains the main looper, hands any newly started service
 * intents to a single service controller, and prints the notifications on show. The service
 * controller and the start counter persist from one line to the next, so a run behaves like one
 * continuous app session.
 */
package in.solnezo.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import in.solnezo.students.drakschool.MainActivity;

/**
 * The example: plays React Native's part under Robolectric (Android's host). It loads "RNTimer"
 * through TimerPackage, then makes the JS calls of a calls file (-Dcalls=FILE), one a line, as the
 * bridge would: "startTimer 5000 10000 1000 true", "stopTimer true", plus "wait MS" and
 * "host resume|pause|destroy". It prints each TimerEvent, the log lines and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerExample {
    /**
     * Robolectric's application, used both to collect the started-service intents and to reach the
     * notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controls the one running TimerService, and is null while none runs. runServices builds it on
     * the first started intent and destroys it once the service stops itself, so a later start
     * gets a fresh instance.
     */
    private ServiceController<TimerService> service;
    /**
     * Keeps counting across the whole run, even when the service is rebuilt, so every startCommand
     * gets a new start id as it would on Android.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLog.stream = System.out;
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("JS got " + name + " " + data));
        // Resumes the host before the package builds the module, so the context already has a
        // current activity when the module first sees it.
        reactContext.onHostResume(activity);
        NativeModule module = null;
        for (NativeModule each : new TimerPackage().createNativeModules(reactContext)) {
            // If no module is named RNTimer, module stays null and the first line that reaches
            // call fails with a NullPointerException.
            if (each.getName().equals("RNTimer")) module = each;
        }
        // The default path is relative to the working directory, which is normally the project
        // root under Gradle.
        String calls = System.getProperty("calls", "src/test/java/in/solnezo/timer/calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls))) {
            String[] words = line.trim().split("\\s+");
            // A blank line trims to an empty string, which splits into a single empty word, so it
            // is skipped just like a line starting with #.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (words[0].equals("wait")) {
                // Advances the main looper's fake clock by MS and runs every post that falls due
                // within it. With a 1000 ms interval, "wait 3000" runs three ticks, and a "wait"
                // with no number throws.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            } else if (line.trim().equals("host resume")) {
                reactContext.onHostResume(activity);
            } else if (line.trim().equals("host pause")) {
                reactContext.onHostPause();
            } else if (line.trim().equals("host destroy")) {
                reactContext.onHostDestroy();
            } else {
                call(module, words);
            }
            // Runs after every line, including wait and host lines, so a service started or
            // stopped by any step is dealt with before the notifications are printed.
            runServices();
            printNotifications();
        }
    }

    /** Calls the @ReactMethod of that name, each argument converted to its parameter's type. */
    private static void call(NativeModule module, String[] words) throws Exception {
        // getMethods also lists inherited public methods. The first method that has @ReactMethod,
        // the right name and one parameter per remaining word wins.
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.isAnnotationPresent(ReactMethod.class) || !method.getName().equals(words[0])
                    || types.length != words.length - 1) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 1];
                // For "startTimer 5000 10000 1000 true", 5000, 10000 and 1000 become Integers and
                // "true" a Boolean, all unboxed by invoke. Any word other than "true" (in any
                // case) becomes false, a non-integer number throws NumberFormatException, and
                // other parameter types get the raw String.
                args[i] = types[i] == int.class ? Integer.valueOf(word)
                        : types[i] == boolean.class ? Boolean.valueOf(word) : word;
            }
            // An exception thrown inside the module comes back wrapped in
            // InvocationTargetException and ends the run.
            method.invoke(module, args);
            return;
        }
        throw new IllegalArgumentException("no such call: " + String.join(" ", words));
    }

    /** Runs what the main thread has pending, then the services as Android would. */
    private void runServices() {
        // Runs only what is due now, such as handler posts made during the call, without advancing
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
        // A service that called stopSelf is destroyed here and then forgotten, so the next started
        // intent goes to a new instance that gets onCreate again.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // getNextStartedService removes each intent it returns, so this loop drains every start
        // made since the last line.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Only the first intent creates the service. Later intents reach the same instance as
            // further onStartCommand calls, as they would on Android.
            if (service == null) service = Robolectric.buildService(TimerService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void printNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (shadowOf(manager).getAllNotifications().isEmpty()) System.out.println("  notification: none");
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            // A missing title or text prints as null and a missing progress value as 0, since
            // Bundle returns those defaults.
            System.out.println("  notification: " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + shown.extras.getString(Notification.EXTRA_TEXT) + " | progress "
                    + shown.extras.getInt(Notification.EXTRA_PROGRESS) + " of "
                    + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
    }
}
