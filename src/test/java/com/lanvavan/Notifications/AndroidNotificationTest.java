/*
 * Exercises the notification bridge against Robolectric's alarm, notification and preference
 * shadows, with Main started before each test so the engine helper holds a visible activity. Local
 * notifications are made with create(), fired by firing the next alarm and idling the main looper,
 * and restored by a boot broadcast. Pushed messages go straight through
 * NotificationService.handleIntent. What native code receives is read back from
 * ShadowAndroidNotification's static fields.
 */
package com.lanvavan.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.lanvavan.wordsoar.Main;
import com.lanvavan.wordsoar.ShadowAndroidNotification;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationTest {

    /**
     * A fixed fire date in seconds makes the expected trigger time exact: FIRE_DATE * 1000 gives
     * 1_700_000_000_000 ms.
     */
    private static final long FIRE_DATE = 1_700_000_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bridge keeps its records in the app's preferences, so a fresh instance still sees what
     * earlier calls stored.
     */
    private final AndroidNotification bridge = new AndroidNotification();
    private Intent launch;
    private ActivityController<Main> main;

    @Before
    public void startMain() {
        // Exact alarms are allowed because create() schedules exact RTC_WAKEUP alarms, as the
        // second test asserts.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(Main.class, launch).setup();
    }

    @Test
    public void startMakesMainTheEngineActivity() {
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        // Main's creation registers it with the helper, and setup()'s resume marks it visible.
        assertSame(main.get(), Cocos2dxHelper.getActivity());
        assertTrue(Cocos2dxHelper.isActivityVisible());
    }

    @Test
    public void createSetsOneExactAlarmPerIdAndStoresItsRecord() {
        // Creating the same id twice leaves one alarm, at the later date. The id's list holds just
        // "daily".hashCode() in decimal.
        create("daily", "42", FIRE_DATE - 60);
        create("daily", "42", FIRE_DATE);

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertEquals(FIRE_DATE * 1000L, scheduled.get(0).getTriggerAtMs());
        SharedPreferences records = app.getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDSOAR", Context.MODE_PRIVATE);
        // Each record's keys end in the id's String.hashCode, for example "eventTitle" + id and
        // "fireDate" + id.
        int id = "daily".hashCode();
        assertEquals(String.valueOf(id), records.getString("notificationIds", ""));
        assertEquals("Title", records.getString("eventTitle" + id, null));
        assertEquals(FIRE_DATE, records.getLong("fireDate" + id, 0));
    }

    @Test
    public void presentOnlyForScheduledIds() {
        assertFalse(bridge.IsAndroidNotificationPresent("daily"));
        create("daily", "42", FIRE_DATE);
        assertTrue(bridge.IsAndroidNotificationPresent("daily"));
        assertFalse(bridge.IsAndroidNotificationPresent("weekly"));
    }

    @Test
    public void eraseCancelsTheAlarmAndKeepsTheOtherRecords() {
        create("daily", "1", FIRE_DATE);
        create("weekly", "2", FIRE_DATE + 60);

        // Erasing returns true for a scheduled id and false once it is gone, as the last assertion
        // checks.
        assertTrue(bridge.AndroidNotificationErase("weekly"));
        assertFalse(bridge.IsAndroidNotificationPresent("weekly"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(FIRE_DATE * 1000L, alarms().getScheduledAlarms().get(0).getTriggerAtMs());

        // The list once ended in a separator after erasing its last id, which broke later lookups.
        create("streak", "3", FIRE_DATE);
        // After the erase, two new ids are added. All three remaining ids must still be found in
        // the stored list.
        create("bonus", "4", FIRE_DATE);
        assertTrue(bridge.IsAndroidNotificationPresent("daily"));
        assertTrue(bridge.IsAndroidNotificationPresent("streak"));
        assertTrue(bridge.IsAndroidNotificationPresent("bonus"));
        assertFalse(bridge.AndroidNotificationErase("weekly"));
    }

    @Test
    public void firedAlarmPostsTheNotificationAndDropsItsRecord() {
        create("daily", "42", FIRE_DATE);

        // fireNextAlarm fires "daily", the only alarm, and returns what its receiver posted.
        Notification posted = fireNextAlarm();

        assertEquals("Title", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Message", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The last argument given to create(), 3, is shown as the notification's number.
        assertEquals(3, posted.number);
        // The tap opens Main and carries the word id under "wordnotif", which Main stores for
        // native code.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("wordnotif"));
        assertFalse(bridge.IsAndroidNotificationPresent("daily"));
    }

    @Test
    public void bootSchedulesEveryStoredRecordAgain() {
        // "reminder" hashes to a negative id, which the restore once skipped.
        create("daily", "1", FIRE_DATE);
        // The second record is five seconds... the second record is one minute later, so after the
        // restore it is second in trigger order.
        create("reminder", "2", FIRE_DATE + 60);
        for (ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            alarmManager().cancel(alarm.operation);
        }
        // The restore uses inexact set(), which needs no exact-alarm permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);

        // The boot broadcast is sent with exact alarms disallowed. Both records must come back in
        // trigger order, with "reminder"'s intent still carrying word "2".
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(FIRE_DATE * 1000L, scheduled.get(0).getTriggerAtMs());
        assertEquals((FIRE_DATE + 60) * 1000L, scheduled.get(1).getTriggerAtMs());
        assertEquals("2", shadowOf(scheduled.get(1).operation).getSavedIntent().getStringExtra("wordnotif"));
    }

    @Test
    public void appBadgeIsSetReadAndClearedForMain() {
        // The last broadcast must name Main as the badge's activity, along with the count and the
        // package name.
        bridge.AndroidNotificationSetAppBadge(5);

        assertEquals(5, bridge.AndroidNotificationGetAppBadge());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", update.getAction());
        assertEquals(5, update.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), update.getStringExtra("badge_count_package_name"));
        assertEquals(Main.class.getName(), update.getStringExtra("badge_count_class_name"));

        bridge.AndroidNotificationClearAppBadge();
        assertEquals(0, bridge.AndroidNotificationGetAppBadge());
    }

    @Test
    public void initHandsTheRegistrationTokenToNativeCode() throws Exception {
        // Init returns false here; the token only arrives after the registration service runs.
        assertFalse(bridge.Init());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records startService without running it, so the test builds and runs the
        // service itself, then idles so the local broadcast is delivered.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // InstanceID yields the same token for the same stored id, sender and scope, so computing
        // it again gives the expected value.
        String token = InstanceID.getInstance(app).getToken(AndroidNotification.getSenderId(), "GCM");
        assertEquals(token, ShadowAndroidNotification.token);
    }

    @Test
    public void pushedMessageIsShownOnlyWhileTheGameIsNotActive() {
        // Main is still resumed, so the game counts as visible and the push posts nothing.
        deliverPushedMessage();
        assertEquals(0, notifications().size());

        // Once paused, the push is posted with its message as text. Its tap is flagged
        // fromRemoteNotif with "name" as the event, and the badge goes from 0 to 1.
        main.pause();
        deliverPushedMessage();

        Notification posted = notifications().getNotification(0);
        assertEquals("Come back", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("fromRemoteNotif", false));
        assertEquals("streak", tap.getStringExtra("eventName"));
        assertEquals(1, bridge.AndroidNotificationGetAppBadge());
    }

    @Test
    public void notificationTapsReachNativeCodeOnce() {
        // Nothing has been stored yet, so the query returns 0.
        assertEquals(0, bridge.AndroidNotificationGetLaunchNotification());

        create("daily", "42", FIRE_DATE);
        Intent localTap = shadowOf(fireNextAlarm().contentIntent).getSavedIntent();
        // Starting Main with the local tap stores the word. The first query returns 2 and passes
        // "wordnotif" / "42" to native code; the second query returns 0 because the stored tap has
        // been consumed.
        main = Robolectric.buildActivity(Main.class, localTap).setup();
        assertEquals(2, bridge.AndroidNotificationGetLaunchNotification());
        assertEquals("wordnotif", ShadowAndroidNotification.eventName);
        assertEquals("42", ShadowAndroidNotification.eventData);
        assertEquals(0, bridge.AndroidNotificationGetLaunchNotification());

        main.pause();
        deliverPushedMessage();
        // The running Main receives the pushed tap through onNewIntent, and its "name" and "data"
        // reach native code as "streak" / "7".
        main.newIntent(shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent());
        assertEquals(2, bridge.AndroidNotificationGetLaunchNotification());
        assertEquals("streak", ShadowAndroidNotification.eventName);
        assertEquals("7", ShadowAndroidNotification.eventData);
    }

    /**
     * Every record shares the title, message, ticker and number 3; only the id, word and fire date
     * differ.
     */
    private void create(String id, String wordId, long fireDate) {
        bridge.AndroidNotificationCreate(id, "Title", "Message", "Ticker", wordId, fireDate, 3);
    }

    /**
     * Fires the earliest scheduled alarm and idles the main looper so its receiver posts the
     * notification.
     */
    private Notification fireNextAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return notifications().getNotification(0);
    }

    /**
     * The push is delivered by calling handleIntent directly, so no started service has to be
     * drained. The message's "name" and "data" become the tap's event.
     */
    private void deliverPushedMessage() {
        Bundle data = new Bundle();
        data.putString("message", "Come back");
        data.putString("name", "streak");
        data.putString("data", "7");
        Intent push = new Intent(app, AndroidNotification.NotificationService.class)
                .putExtra("senderId", AndroidNotification.getSenderId())
                .putExtra("BUNDLE", data);
        Robolectric.buildIntentService(AndroidNotification.NotificationService.class, push).create().handleIntent();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
