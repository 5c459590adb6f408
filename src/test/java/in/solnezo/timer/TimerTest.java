/*
 * Checks the package, the module and the service together under Robolectric, with each test
 * calling the module's methods directly, as JS would. Before each test a fresh context is built
 * whose event emitter records every event, the host is resumed, and the module is taken from the
 * package. Because Robolectric does not start services by itself, a test feeds the intent the
 * module asked for into a service it builds by hand. It then advances the main looper's fake clock
 * and checks the events, the wake lock, notification 2323 and whether the service stopped itself.
 */
package in.solnezo.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.solnezo.students.drakschool.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * Holds every event in arrival order, and assertTick reads only the last one.
     */
    private final List<WritableMap> events = new ArrayList<>();
    private Application app;
    private Activity activity;
    private ReactApplicationContext reactContext;
    private List<NativeModule> modules;
    private TimerModule module;
    private ServiceController<TimerService> service;

    @Before
    public void loadModule() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        reactContext = new ReactApplicationContext(app);
        // Fails the test on any event name other than TimerEvent, and assumes every payload is a
        // WritableMap.
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            assertEquals("TimerEvent", name);
            events.add((WritableMap) data);
        });
        reactContext.onHostResume(activity);
        modules = new TimerPackage().createNativeModules(reactContext);
        // Assumes the package returns the timer module first; hostLoadsRNTimerThroughThePackage
        // checks that it is the only one.
        module = (TimerModule) modules.get(0);
    }

    /** JS starts a countdown; Android then starts the service, and the first tick comes at once. */
    private void start(int total, int max) {
        module.startTimer(total, max, 1000, true);
        // Uses start id 1 and builds a new controller each time, so a later start in the same test
        // gets a fresh service.
        service = Robolectric.buildService(TimerService.class, startedService()).create().startCommand(0, 1);
    }

    private Intent startedService() {
        // Removes the intent it returns, so a second call gives null unless another start happened
        // in between.
        return shadowOf(app).getNextStartedService();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Notification notification() {
        // Gives null if notification id 2323 was never posted or has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2323);
    }

    private boolean wakeLockHeld() {
        // Looks only at the most recently created wake lock.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private void assertNotification(String text, int progress) {
        assertEquals("Test Progress", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification().extras.getString(Notification.EXTRA_TEXT));
        // The maximum is 100, so progress is a percentage of the total time.
        assertEquals(100, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(progress, notification().extras.getInt(Notification.EXTRA_PROGRESS));
    }

    private void assertTick(int seconds, int remaining) {
        WritableMap event = events.get(events.size() - 1);
        // Integer and Double never compare equal, so seconds and remaining must have been stored
        // with putInt for these checks to pass.
        assertEquals(seconds, event.get("seconds"));
        assertEquals(remaining, event.get("remaining"));
        // The now value must have been put with putDouble.
        assertTrue(event.get("now") instanceof Double);
    }

    @Test
    public void hostLoadsRNTimerThroughThePackage() {
        assertEquals(1, modules.size());
        assertEquals("RNTimer", modules.get(0).getName());
    }

    @Test
    public void startTimerHoldsWakeLockAndStartsServiceOnce() {
        module.startTimer(5000, 10000, 1000, true);
        assertTrue(wakeLockHeld());
        Intent intent = startedService();
        assertEquals(TimerService.class.getName(), intent.getComponent().getClassName());
        assertEquals(TimerModule.START_TIMER, intent.getStringExtra(TimerModule.TIMER_ACTION));
        // The extras are read as longs. An extra stored as an int would come back as the default
        // 0, and the check would fail.
        assertEquals(5000, intent.getLongExtra(TimerModule.TIMER_DURATION, 0));
        assertEquals(10000, intent.getLongExtra(TimerModule.TIMER_TOTAL, 0));
        assertEquals(1000, intent.getLongExtra(TimerModule.TIMER_INTERVAL, 0));

        module.startTimer(5000, 10000, 1000, true);
        // A second start while the first countdown runs must not start the service again.
        assertNull(startedService());
    }

    @Test
    public void serviceShowsProgressThatOpensTheAppAndIgnoresSecondStart() {
        module.startTimer(2700000, 3600000, 1000, true);
        Intent intent = startedService();
        TimerService timerService = Robolectric.buildService(TimerService.class, intent).create().get();
        // Calls onStartCommand directly rather than through the controller, so its return value
        // can be checked.
        assertEquals(Service.START_STICKY, timerService.onStartCommand(intent, 0, 1));
        // 2700000 of 3600000 ms left means 15 of 60 minutes have passed, which is 25 percent. The
        // text stays "Test Started" until the first tick runs.
        assertNotification("Test Started", 25);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("EXAM_NOTIFICATION"));
        Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Runs the first tick, which is due at once: 2700000 ms is shown as "45:00".
        idle(0);
        assertNotification("45:00 mins remaining", 25);
        // A repeated start with id 2 must leave the notification as it was.
        timerService.onStartCommand(intent, 0, 2);
        assertNotification("45:00 mins remaining", 25);
    }

    @Test
    public void ticksReachJsAndTheNotification() {
        // 125400 ms left truncates to 125 s, shown as "2:05". Progress is (600000 - 125400) /
        // 600000, which is 79.1 percent, truncated to 79.
        start(125400, 600000);
        assertTick(0, 125);
        assertNotification("2:05 mins remaining", 79);
        // After one interval, seconds is 1 and remaining is 124, and exactly two events exist, so
        // no extra tick ran.
        idle(1000);
        assertTick(1, 124);
        assertEquals(2, events.size());
    }

    @Test
    public void finishTellsJsStopsServiceAndLeavesDismissableNotification() {
        start(2000, 10000);
        idle(2000);
        WritableMap last = events.get(events.size() - 1);
        // After 2000 ms of a 2000 ms countdown, the last event carries isFinished set to true.
        assertEquals(true, last.get("isFinished"));
        assertTrue(last.get("now") instanceof Double);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Test Completed check app for submission details.",
                notification().extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag is cleared and auto-cancel is set, so the final notification can be
        // swiped away or disappears on tap.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification().flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void stopTimerEndsCountdownAndAllowsANewStart() {
        // Stopping before any start must not throw, and idle(0) runs whatever the stop posted.
        module.stopTimer(false);
        idle(0);

        start(5000, 10000);
        module.stopTimer(true);
        idle(0);
        assertFalse(wakeLockHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Five more seconds pass with no tick: the notification is gone and only the first tick's
        // event exists.
        idle(5000);
        assertNull(notification());
        assertEquals(1, events.size());

        // Starting again after a stop takes the wake lock again and sends a new first tick at
        // once.
        start(5000, 10000);
        assertTrue(wakeLockHeld());
        assertEquals(2, events.size());
    }

    @Test
    public void hostDestroyReleasesWakeLockAndStopsCountdown() {
        start(5000, 10000);
        // Only this pause and resume are counted. The resume in loadModule came before the module
        // registered its listener, so the module never heard it.
        reactContext.onHostPause();
        reactContext.onHostResume(activity);
        assertEquals(2, ShadowLog.getLogsForTag("RNTimer").stream()
                .filter(log -> log.msg.startsWith("onHost")).count());
        reactContext.onHostDestroy();
        // After the host is destroyed, five seconds pass with no tick, no notification and a
        // released wake lock.
        idle(5000);
        assertFalse(wakeLockHeld());
        assertNull(notification());
        assertEquals(1, events.size());
    }

    @Test
    public void systemRestartWithNullIntentStartsNothing() {
        // No intent is given, as when Android restarts a sticky service. The service must still
        // return START_STICKY and post nothing.
        TimerService timerService = Robolectric.buildService(TimerService.class).create().get();
        assertEquals(Service.START_STICKY, timerService.onStartCommand(null, 0, 1));
        idle(2000);
        assertNull(notification());
    }
}
