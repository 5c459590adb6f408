/*
 * Exposes a countdown timer to React Native JavaScript as the module "RNTimer". startTimer takes a
 * partial wake lock, starts TimerService with the duration, cap, interval and notification flag as
 * extras, and registers a local receiver for the service's updates. The receiver turns each
 * interval or finished broadcast into a "TimerEvent" on the device event emitter, carrying either
 * elapsed and remaining whole seconds or an isFinished flag. stopTimer releases the lock,
 * broadcasts STOP_TIMER_ACTION so the service ends itself, and unregisters the receiver;
 * onHostDestroy runs the same stop path.
 */
package in.solnezo.timer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Calendar;

public class TimerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "RNTimer";
    private static final String CURRENT_TIMER_TAG = "examtimer";
    public static final String TIMER_DURATION = "timer_duration";
    /**
     * Used twice: as the action of the local broadcasts the service sends and this module filters
     * on, and as the extra key whose value says which kind of update a broadcast carries.
     */
    public static final String TIMER_ACTION = "timer_action";
    public static final String TIMER_TAG = "timer_tag";
    public static final String TIMER_REMAINING_TIME = "timer_remaining_time";
    public static final String START_TIMER = "start_timer";
    public static final String TIMER_INTERVAL_ACTION = "timer_interval_action";
    public static final String TIMER_FINISHED_ACTION = "timer_finished_action";
    public static final String TIMER_NOTIFICATION = "timer_notification";
    public static final String STOP_TIMER_ACTION = "stop_timer_action";
    public static final String TIMER_INTERVAL = "timer_interval";
    public static final String TIMER_TOTAL = "timer_total";

    /**
     * Partial wake lock that keeps the CPU running during a countdown; a new one is made on each
     * accepted start and released by stopTimer or onHostDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private int seconds;
    /**
     * Countdown length in milliseconds as passed to startTimer; the receiver subtracts the
     * remaining time from it to report elapsed seconds.
     */
    private int totaltime;
    ReactContext reactContext;
    LocalBroadcastManager manager;
    private boolean ticking;
    private int _interval;

    public TimerModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        this.manager = LocalBroadcastManager.getInstance(reactContext);
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent==null)return;
                // Wall-clock milliseconds, added to both kinds of event as "now".
                long now= Calendar.getInstance().getTimeInMillis();
                String action = intent.getStringExtra(TIMER_ACTION);
                if(action == TIMER_INTERVAL_ACTION) {
                    long remainingTime = intent.getLongExtra(TIMER_REMAINING_TIME, -1);
                    Log.d(TAG, "onReceive: remaining time : " + remainingTime);
                    ticking = true;
                    WritableMap map = Arguments.createMap();
                    map.putDouble("now", now);
                    // Elapsed and remaining are whole seconds, each truncated separately:
                    // totaltime 60000 and remainingTime 45500 give 60 - 45 = 15 elapsed and 45
                    // remaining.
                    map.putInt("seconds",(int)( totaltime / 1000 - (remainingTime / 1000)));
                    map.putInt("remaining",(int) (remainingTime/1000));
                    sendEvent(reactContext,"TimerEvent",map);
                }else if(action == TIMER_FINISHED_ACTION) {
                    Log.d(TAG, "onReceive: finished");
                    ticking = false;
                    WritableMap map = Arguments.createMap();
                    map.putBoolean("isFinished", true);
                    map.putDouble("now", now);
                    sendEvent(reactContext,"TimerEvent",map);
                }
            }
        };
        this.reactContext=reactContext;
        reactContext.addLifecycleEventListener(this);
    }

    private void sendEvent(ReactContext reactContext,
                          String eventName,
                          @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
    public BroadcastReceiver receiver;

    @ReactMethod
    @SuppressLint("InvalidWakeLockTag")
    public void startTimer(int total, int maxTime, int interval, boolean notification) {
        // Returns without effect while ticking is set, so a repeated call neither starts a second
        // countdown nor registers the receiver again.
        if(ticking) return;
        ReactApplicationContext context = getReactApplicationContext();

        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"TEST_TIMER_WAKE_LOG");
        if(!this.wakeLock.isHeld()){
            // Acquired with no timeout, so the lock stays held until stopTimer or onHostDestroy
            // releases it.
            this.wakeLock.acquire();
        }
        this._interval = interval;
        this.totaltime = total;
        this.seconds = 0;
        Log.d(TAG, "startTimer: "+total+"_total : "+totaltime);
        Intent startIntent = new Intent(this.reactContext, TimerService.class);
        startIntent.putExtra(TIMER_TAG, CURRENT_TIMER_TAG);
        startIntent.putExtra(TIMER_ACTION,START_TIMER);
        // Sent as long extras because the service reads them with getLongExtra; total is the
        // countdown length and maxTime the span the notification progress is measured against.
        startIntent.putExtra(TIMER_DURATION, (long)total);
        startIntent.putExtra(TIMER_TOTAL, (long)maxTime);
        startIntent.putExtra(TIMER_NOTIFICATION,notification);
        startIntent.putExtra(TIMER_INTERVAL,(long)interval);
        // The service is started through the current activity, so this call needs one to be
        // attached.
        this.reactContext.getCurrentActivity().startService(startIntent);
        manager.registerReceiver(receiver,new IntentFilter(TIMER_ACTION));
        ticking=true;
    }

    @ReactMethod
    public void stopTimer(boolean isFinished) {
        Log.d(TAG, "stopTimer: " + isFinished);
        if(this.wakeLock!=null){
            if(this.wakeLock.isHeld()){
                this.wakeLock.release();
            }
        }
        // The service's stop receiver listens for this action and cancels its countdown, removes
        // the notification and stops itself; the tag is sent but not checked there.
        Intent intent = new Intent(STOP_TIMER_ACTION);
        intent.putExtra(TIMER_TAG,CURRENT_TIMER_TAG);
        this.manager.sendBroadcast(intent);
        Log.d(TAG, "stopTimer: broadcast sent");
        ticking=false;
        this.manager.unregisterReceiver(receiver);
    }


    @Override
    public void onHostResume() {
        Log.d(TAG,"onHostResume: resume timer module");
    }

    @Override
    public void onHostPause() {
        Log.d(TAG,"onHostPause: paused timer module");
    }

    @Override
    public void onHostDestroy() {
        if(this.wakeLock!=null && this.wakeLock.isHeld()){
            this.wakeLock.release();
        }

        Log.d(TAG, "onHostDestroy: destroy timer module");
        // Runs the full stop path when the host is destroyed, so the service is told to end its
        // countdown.
        this.stopTimer(false);
    }

    @NonNull
    @Override
    public String getName() {
        return "RNTimer";
    }
}
