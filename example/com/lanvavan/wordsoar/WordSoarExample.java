/*
 * The README's start. It plays the game's native side, with Android's part under Robolectric:
 * starts Main, calls the bridge as native code does, runs what Android would run, and prints what
 * comes back. Run it with: mvn -B -q test-compile exec:java
 */
package com.lanvavan.wordsoar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lanvavan.Notifications.AndroidNotification;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

/**
 * The Robolectric runner supplies the Android framework in a plain JVM. main drives this class
 * through JUnitCore so the scene can be run as a program instead of only as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class WordSoarExample {

    /**
     * Runs the single test and prints each failure's stack trace. It exits with 0 only when the
     * run succeeded, so the exit status of the exec:java run reports the outcome.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(WordSoarExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The application Robolectric sets up for the run. Every system service, preference and
     * broadcast below goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playTheGamesPart() throws Exception {
        // Exact alarms are allowed before any create call, so scheduling the three notifications
        // is not refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // as the user allows on a device
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowNotificationManager notifications = shadowOf(notificationManager);

        // Main is built from the package's launch intent, as a launcher would start it. setup()
        // drives create, start and resume, so the engine helper ends up holding Main and marking
        // it visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, launch).setup();
        System.out.println("started; the engine's activity is " + Cocos2dxHelper.getActivity().getClass().getName());

        AndroidNotification bridge = new AndroidNotification();
        // The bridge takes fire dates in seconds since the epoch, so now + 3600 is one hour ahead.
        // The three ids get distinct times, and the last argument is the number each notification
        // will show.
        long now = System.currentTimeMillis() / 1000;
        bridge.AndroidNotificationCreate("daily", "Word of the day", "A new word is waiting", "New word", "42", now + 3600, 1);
        bridge.AndroidNotificationCreate("streak", "Keep your streak", "Play today to keep it", "Streak", "7", now + 7200, 2);
        bridge.AndroidNotificationCreate("weekly", "Weekly quiz", "Your quiz is ready", "Quiz", "9", now + 9000, 3);
        // One alarm per id, so this prints 3.
        System.out.println(alarms.getScheduledAlarms().size() + " alarms scheduled");
        System.out.println("present: daily " + bridge.IsAndroidNotificationPresent("daily")
                + ", weekly " + bridge.IsAndroidNotificationPresent("weekly")
                + ", monthly " + bridge.IsAndroidNotificationPresent("monthly"));
        // Erasing a scheduled id returns true and cancels its alarm, which leaves 2 alarms.
        System.out.println("erased weekly: " + bridge.AndroidNotificationErase("weekly")
                + "; present now " + bridge.IsAndroidNotificationPresent("weekly")
                + "; " + alarms.getScheduledAlarms().size() + " alarms left");

        // The earliest alarm is "daily", at now + 3600. Firing it sends its PendingIntent, and
        // idle() runs the receiver, which posts the notification and drops the record. That is why
        // "daily" reads as absent afterwards.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Notification posted = notifications.getNotification(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        System.out.println("alarm fired; posted \"" + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", its tap opens "
                + tap.getComponent().getShortClassName() + " with wordnotif " + tap.getStringExtra("wordnotif")
                + "; daily present now " + bridge.IsAndroidNotificationPresent("daily"));
        // Clearing the posted notification makes the count printed after the first push start from
        // zero.
        notificationManager.cancelAll(); // the player swipes it away

        // The list is copied first so that cancel() does not change the list being iterated.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarmManager.cancel(alarm.operation); // a reboot loses every alarm
        }
        // The boot broadcast reaches the app's receiver once the looper idles. Only "streak" still
        // has a record ("daily" was dropped when it fired, "weekly" was erased), so one alarm
        // returns, carrying word 7.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        System.out.println("rebooted; " + alarms.getScheduledAlarms().size() + " alarm scheduled again, for word "
                + shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("wordnotif"));

        // The badge is kept for Main by SamsungBadger. Setting 5 reads back 5, and clearing reads
        // back 0.
        bridge.AndroidNotificationSetAppBadge(5);
        int badge = bridge.AndroidNotificationGetAppBadge();
        bridge.AndroidNotificationClearAppBadge();
        System.out.println("badge set to " + badge + ", cleared to " + bridge.AndroidNotificationGetAppBadge());

        // Init starts RegistrationIntentService, which Robolectric only records.
        // runStartedServices runs it, and its local broadcast delivers the token to the shadow's
        // static field.
        bridge.Init();
        runStartedServices();
        System.out.println("native code got the token " + ShadowAndroidNotification.token);

        // "message" becomes the notification text, while "name" and "data" become the event name
        // and data carried by its tap.
        Bundle data = new Bundle();
        data.putString("message", "Your friend beat your score");
        data.putString("name", "challenge");
        data.putString("data", "friend-17");
        Intent push = new Intent(app, AndroidNotification.NotificationService.class)
                .putExtra("senderId", AndroidNotification.getSenderId()).putExtra("BUNDLE", data);
        // Main is resumed, so the helper reports the game as visible and nothing is posted; this
        // prints 0.
        app.startService(push);
        runStartedServices();
        System.out.println("pushed while playing: " + notifications.size() + " notifications posted");
        // After the pause the helper reports the game as hidden. The same push now posts a
        // notification and raises the badge from 0 to 1.
        main.pause();
        app.startService(push);
        runStartedServices();
        posted = notifications.getNotification(0);
        System.out.println("pushed while paused: posted \"" + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "\"; badge " + bridge.AndroidNotificationGetAppBadge());

        // The tap intent reaches the running Main through onNewIntent, which stores the event. The
        // first query returns 2 and passes "challenge" / "friend-17" to native code; the repeat
        // query finds it consumed.
        main.newIntent(shadowOf(posted.contentIntent).getSavedIntent()).resume();
        int launchResult = bridge.AndroidNotificationGetLaunchNotification();
        System.out.println("opened from the pushed notification: " + launchResult + ", native code got "
                + ShadowAndroidNotification.eventName + " / " + ShadowAndroidNotification.eventData
                + "; asked again: " + bridge.AndroidNotificationGetLaunchNotification());
    }

    /**
     * Drains every service start the shadow application recorded, looking each class up by name
     * and running its handleIntent synchronously. The loop repeats until no start is left, and the
     * final idle() delivers any broadcasts the services sent.
     */
    private void runStartedServices() throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> service =
                    Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, started).create().handleIntent();
        }
        idle();
    }

    /**
     * Runs the tasks queued on the main looper, where broadcast receivers and local broadcasts are
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
