/*
 * Runs the countdown in a started Android service, apart from the React Native module.
 * onStartCommand passes each intent to evaluateAction, which starts a CountDownTimer only for a
 * START_TIMER request while no countdown is running. Each tick broadcasts the remaining
 * milliseconds through LocalBroadcastManager and refreshes a progress notification; the finish
 * broadcasts completion, stops the service and posts a dismissible completion notice. A local
 * receiver registered in onCreate listens for STOP_TIMER_ACTION, then cancels the timer, clears
 * the notification and stops the service. The builder and notification manager made in onCreate
 * are shared by every notification update.
 */
package in.solnezo.timer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.solnezo.students.drakschool.MainActivity;
import in.solnezo.students.drakschool.R;

public class TimerService extends Service {
    private static final String TAG = "RNTimer_SERVICE";
    private static final String CHANNEL_ID = "EXAM_NOTIFICATION";
    private static final int NOTIFICATION_ID = 2323;
    private CountDownTimer timer;
    private String tag;
    private LocalBroadcastManager broadcastManager;
    long totalDuration;
    long maxTime;
    /**
     * Set when a START_TIMER is accepted and cleared only by the stop receiver, so within one
     * service instance further start intents are ignored until a stop broadcast arrives.
     */
    private boolean isRunning=false;
    NotificationCompat.Builder builder;
    NotificationManagerCompat notificationManager;
    /**
     * Cancelling the timer before stopSelf keeps later ticks from broadcasting or updating the
     * notification after a stop request.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "stop timer broad cast received");
            if(intent == null) return;
            isRunning = false;
             if(timer!=null){
                timer.cancel();
            }
            hideNotification();
            broadcastManager.unregisterReceiver(stopReceiver);
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: created");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered at creation rather than on start, so a stop request is heard from the moment
        // the service exists.
        broadcastManager.registerReceiver(stopReceiver,new IntentFilter(TimerModule.STOP_TIMER_ACTION));
        builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"on destroy");
        broadcastManager.unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: startcommmand");
        evaluateAction(intent);
        // START_STICKY lets the system recreate the service after killing it; such a restart can
        // arrive with a null intent, which evaluateAction ignores.
        return START_STICKY;
    }

    public void evaluateAction(Intent intent) {
        Log.d(TAG, "evaluateAction: intnet"+intent);
        if(intent == null) return;
        String action = intent.getStringExtra(TimerModule.TIMER_ACTION);
        String timerTag = intent.getStringExtra(TimerModule.TIMER_TAG);
        Log.d(TAG,"evaluateAction: "+action+"-"+timerTag);
        if(!isRunning) {
            // Any action other than START_TIMER, and any start while already running, does
            // nothing.
            if (action.equals(TimerModule.START_TIMER)) {
                tag=timerTag;
                isRunning = true;
                startTimer(tag,intent);
            }
        }
    }

    public void startTimer(String tag, Intent intent) {
        Log.d(TAG,"startTimer: start");
        // Each extra falls back to 1000 ms when absent; TimerModule sets all three.
        long totalDuration = intent.getLongExtra(TimerModule.TIMER_DURATION,1000);
        long maxTime = intent.getLongExtra(TimerModule.TIMER_TOTAL,1000);
        this.totalDuration=totalDuration;
        this.maxTime=maxTime;
        long interval = intent.getLongExtra(TimerModule.TIMER_INTERVAL,1000);
        //Set notification
        createNotificationChannel();
        showNotification();


        // CountDownTimer calls onTick right after start and then every interval ms with the
        // milliseconds still left, and calls onFinish once totalDuration has passed.
        this.timer = new CountDownTimer(totalDuration,interval) {
            @Override
            public void onTick(long remainingTime) {
                broadcastTimerInterval(tag,remainingTime);
                updateNotification(remainingTime);
            }

            @Override
            public void onFinish() {
                broadcastTimerFinished(tag);
                // The completion notice drops the progress bar, stops being ongoing and can be
                // dismissed, and setOnlyAlertOnce(false) lets this update alert again.
                builder.setProgress(0, 0, false)
                        .setContentText("Test Completed check app for submission details.")
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(false);

                notificationManager.notify(NOTIFICATION_ID,builder.build());
            }
        };
        this.timer.start();
     }

    private void broadcastTimerInterval(String timerTag, long remainingTime) {
        Intent intent = new Intent(TimerModule.TIMER_ACTION);
        intent.putExtra(TimerModule.TIMER_ACTION,TimerModule.TIMER_INTERVAL_ACTION);
        intent.putExtra(TimerModule.TIMER_REMAINING_TIME,remainingTime);
        intent.putExtra(TimerModule.TIMER_TAG,timerTag);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastTimerFinished(String timerTag) {
        Intent intent = new Intent(TimerModule.TIMER_ACTION);
        intent.putExtra(TimerModule.TIMER_ACTION,TimerModule.TIMER_FINISHED_ACTION);
        intent.putExtra(TimerModule.TIMER_TAG,timerTag);
        broadcastManager.sendBroadcast(intent);
        // The service stops itself right after announcing completion; onFinish still posts the
        // final notification after this returns.
        stopSelf();
    }
    private void createNotificationChannel() {
        // Notification channels exist only from Android O; creating the same channel id again on
        // later starts updates it rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "EXAM CHANNEL";
            String description = "Notification for showing active test.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private void showNotification() {
        // Initial progress is the share of maxTime already used. For example, maxTime 3600000 and
        // totalDuration 2700000 give 900000*100/3600000 = 25. Long division truncates before the
        // value becomes a float, and maxTime must be non-zero.
        float percentage = ((maxTime- totalDuration)*100)/maxTime;
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);

        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, 0);
        builder
                        .setSmallIcon(R.drawable.ic_stat_sl)
                        .setContentTitle("Test Progress")
                        .setContentText("Test Started")
                        .setProgress(100,(int)percentage,false)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(false).setOnlyAlertOnce(true)
                        .setContentIntent(pendingIntent)
                        .setCategory("Exam");


        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void updateNotification(long remainingDuration) {
        // The cast applies to remainingDuration before the division, giving whole seconds: 125500
        // ms gives remain 125, shown as "2:05" because seconds under 10 get a leading zero.
        int remain = (int)remainingDuration/1000;
        int minutes = remain/60;
        int seconds = remain%60;
        String sec = String.valueOf(seconds);
        if(seconds<10 && seconds>=0){
            sec="0"+seconds;
        }
        // Progress is the share of maxTime used, in long arithmetic: maxTime 3600000 with remain
        // 125 gives (3600000 - 125000)*100/3600000 = 96, truncated from 96.5.
        float percentage = ((maxTime-(remain*1000))*100)/maxTime;
        builder
                .setOnlyAlertOnce(true)
                .setProgress(100,(int)percentage,false)
                .setContentText(minutes+":"+sec+" mins remaining");
        notificationManager.notify(NOTIFICATION_ID,builder.build());
    }
    /**
     * Called by the stop receiver; removes the notification posted under the fixed id.
     */
    private void hideNotification(){
        notificationManager.cancel(NOTIFICATION_ID);
    }

}
