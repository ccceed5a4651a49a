/*
 * Connects a Cocos2d-x game's native code to Android notification services, reaching the app
 * through the activity held by Cocos2dxHelper. Local notifications are AlarmManager broadcasts to
 * LocalNotification. Each is keyed by the hash code of the caller's string id and recorded in the
 * SSK_LOCAL_NOTIFICATIONS_WORDSOAR preferences as a comma-separated id list plus per-id keys.
 * LocalNotification reads that record to restore alarms after boot and trims it when an alarm
 * fires. Remote notifications start with Init, which listens for a token broadcast and starts
 * RegistrationIntentService; tokens and launch events go back through the native methods. Badge
 * counts go through SamsungBadger, and NotificationService posts pushed data as a notification
 * when the game is not in the foreground.
 */
package com.lanvavan.Notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvavan.toybox.utils.badging.SamsungBadger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AndroidNotification {


    //----------REMOTE NOTIFICATIONS----------//

    private static BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final String TAG = "SSKAndroidNotification";
    /**
     * Request code passed to the Play services error dialog, so the activity can tell that
     * dialog's result apart in onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public AndroidNotification()
    {

    }

    /**
     * Read by NotificationService together with Cocos2dxHelper.isActivityVisible; while it is true
     * the game counts as not active, and pushed messages are shown as system notifications.
     */
    public static boolean paused = false;

    /**
     * Creates the token receiver once per process, registers it for the registrationComplete
     * action, then starts token registration; it returns false in every case.
     */
    public boolean Init()
    {
        Log.d("SSK", "In AndroidNotification Init() method");

        //Register broadcast receiver on init -> Receives token from registration intent service
        if(mRegistrationBroadcastReceiver == null){
            // The receiver passes the TOKEN extra to native code through
            // SetRemoteNotificationToken; getStringExtra gives null when that extra is absent.
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Get extra data included in the Intent
                    String message = intent.getStringExtra("TOKEN");

                    Log.d("SSKLOG", "token: " + message);

                    SetRemoteNotificationToken(message);
                }
            };
        }

        // LocalBroadcastManager delivers only within this app's process, so the token broadcast
        // never leaves the app.
        LocalBroadcastManager.getInstance(Cocos2dxHelper.getActivity().getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // Registration starts only after the receiver is registered, so a token broadcast sent by
        // the service cannot arrive before anyone listens.
        RegisterRemoteNotification();

        return false;
    }

    /**
     * Returns 2 when a launch event was waiting and 0 otherwise. An event is waiting when the
     * wordnotif flag is true in the SSK_REMOTE_NOTIFICATIONS_WORDSOAR preferences. Its eventName
     * and eventData, which default to empty strings, go to native code through
     * OnRemoteNotification. The whole file is then cleared, so a second call returns 0.
     */
    public int AndroidNotificationGetLaunchNotification()
    {
        SharedPreferences settings = Cocos2dxHelper.getActivity().getApplicationContext().getSharedPreferences("SSK_REMOTE_NOTIFICATIONS_WORDSOAR", Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.getBoolean("wordnotif", false))
            {
                String eventName = settings.getString("eventName", "");
                String eventData = settings.getString("eventData", "");

                OnRemoteNotification(eventName, eventData);

                // Once retrieved, the launch data should be deleted from the shared preferences
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                // commit writes synchronously, so the cleared state is stored before the method
                // returns.
                editor.commit();

                return 2;
            }
        }

        return 0;
    }

    //----------REMOTE NOTIFICATIONS END----------//

    //----------APP BADGE----------//

    public void AndroidNotificationSetAppBadge(final int badgeNumber)
    {
        final Activity activity = Cocos2dxHelper.getActivity();

        SamsungBadger wBadger = SamsungBadger.getInstance(activity.getApplicationContext());
        wBadger.setCurrentBadgeCount(activity.getClass(),badgeNumber);
        // A count of zero is stored and then also passed to clearBadgeCount, for the same activity
        // class.
        if(badgeNumber==0) AndroidNotificationClearAppBadge();
    }

    /**
     * Reads back the count SamsungBadger keeps for the current activity class.
     */
    public int AndroidNotificationGetAppBadge()
    {
        Activity activity = Cocos2dxHelper.getActivity();
        SamsungBadger wBadger = SamsungBadger.getInstance(activity.getApplicationContext());
        return wBadger.getCurrentBadgeCount(activity.getClass());
    }

    public void AndroidNotificationClearAppBadge()
    {
        Activity activity = Cocos2dxHelper.getActivity();
        SamsungBadger wBadger = SamsungBadger.getInstance(activity.getApplicationContext());
        wBadger.clearBadgeCount(activity.getClass());
    }

    //----------APP BADGE END----------//

    //----------LOCAL NOTIFICATIONS----------//

    private static LocalNotification sLocalNotification = null;

    /**
     * Schedules an exact wall-clock alarm that fires LocalNotification at timeInSeconds, counted
     * in seconds since the epoch. The alarm is recorded so it can be restored after boot, erased
     * or checked later. Calling again with the same id replaces the alarm and overwrites the
     * stored fields.
     */
    public void AndroidNotificationCreate(String strUniqueID, String strTitle, String strMessage, String strTickerMessage, String strWordId, long timeInSeconds, int badgeNumber)
    {
        Log.d("WordSoar", "In AndroidNotificationCreate method ");

        // hashCode turns the string id into an int that serves as the PendingIntent request code,
        // the list entry and the key suffix. Ids whose hash codes coincide share one alarm and one
        // record.
        int eventIdx = strUniqueID.hashCode();

        Intent intent = new Intent(Cocos2dxHelper.getActivity().getApplicationContext(), LocalNotification.class);
        // These extras are what LocalNotification reads when the alarm fires; after a boot,
        // LocalNotification rebuilds them from the stored per-id keys.
        intent.putExtra("eventId", eventIdx);
        intent.putExtra("eventTitle", strTitle);
        intent.putExtra("eventMessage", strMessage);
        intent.putExtra("tickerMessage", strTickerMessage);
        intent.putExtra("badgeNo", badgeNumber);
        intent.putExtra("wordnotif", strWordId);

        // The static field limits this receiver to one registration per process on the application
        // context, for the android.intent.action.test action.
        if (sLocalNotification == null)
        {
            sLocalNotification = new LocalNotification();
            IntentFilter filter = new IntentFilter("android.intent.action.test");
            Cocos2dxHelper.getActivity().getApplicationContext().registerReceiver(sLocalNotification, filter);
        }

        PendingIntent pendingIntent;

        // From Android 12 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE there.
        // FLAG_UPDATE_CURRENT makes an existing intent for this request code take the new extras.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventIdx, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventIdx, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) Cocos2dxHelper.getActivity().getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any alarm already set for this request code, so only the new time
        // remains.
        am.cancel(pendingIntent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later an exact alarm is set only when the app is allowed to
            // schedule exact alarms; otherwise this call sets no alarm.
            if (am.canScheduleExactAlarms()) {
                // AlarmManager takes milliseconds: a timeInSeconds of 90 becomes 90000.
                am.setExact(AlarmManager.RTC_WAKEUP, timeInSeconds*1000L, pendingIntent);
            }
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, timeInSeconds*1000L, pendingIntent);
        }

        /*
         If Alarm doesn't exist - exit
         */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventIdx, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventIdx, intent, PendingIntent.FLAG_NO_CREATE);

        // FLAG_NO_CREATE makes the lookup above return null instead of creating an intent. When no
        // matching pending intent exists, the method exits before any id is recorded.
        if (pendingIntent == null)
        {
            return;
        }

        /*
         Update the notification id list
         */

        SharedPreferences settings = Cocos2dxHelper.getActivity().getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDSOAR", Context.MODE_PRIVATE);

        // notificationIds holds the scheduled ids as decimal ints joined by commas, for example
        // "12,-7".
        String str_ids = settings.getString("notificationIds", "");
        String str_ids_out;

        try
        {
            // Adding 5 to "12,-7" gives "12,-7,5", while adding 12 leaves it unchanged, so
            // repeated calls for one id do not duplicate its entry.
            if (str_ids.length() > 0)
            {
                String[] split_str = str_ids.split(",");
                boolean bAlreadyInList = false;
                for (int i = 0; i < split_str.length; ++i)
                {
                    // A non-numeric entry throws here and sends control to the catch below.
                    if (Integer.parseInt(split_str[i]) == eventIdx)
                    {
                        bAlreadyInList = true;
                        break;
                    }
                }

                str_ids_out = str_ids;

                if (!bAlreadyInList)
                {
                    str_ids_out = str_ids_out + "," + eventIdx;
                }
            }
            else
            {
                str_ids_out = String.valueOf(eventIdx);
            }
        }
        catch(Exception e)
        {
            /// If we throw an exception for whatever reason, clear shared preferences as something has gotten corrupted
            SharedPreferences.Editor editor = settings.edit();
            // This removes every record in the file, not only this id, and returns without storing
            // the new one; the alarm set above stays scheduled.
            editor.clear();
            editor.commit();

            Log.d("WordSoar", "In AndroidNotificationCreate method loc 1");
            return;
        }

        Log.d("WordSoar", "In AndroidNotificationCreate method loc 2 str_ids_out = " + str_ids_out);

        // Each field is stored under its name plus the id, so id -7 gives keys such as
        // eventTitle-7 and fireDate-7. LocalNotification reads and removes those same keys.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("notificationIds", str_ids_out);

        editor.putInt("eventId" + eventIdx, eventIdx);
        editor.putString("eventTitle" + eventIdx, strTitle);
        editor.putString("eventMessage" + eventIdx, strMessage);
        editor.putString("tickerMessage" + eventIdx, strTickerMessage);
        editor.putLong("fireDate" + eventIdx, timeInSeconds);
        editor.putInt("badgeNo" + eventIdx, badgeNumber);
        editor.putString("wordnotif" + eventIdx, strWordId);
        editor.commit();
    }

    //Returns true if an alarm with the given name was erased.
    public boolean AndroidNotificationErase(String notificationId)
    {
        // The same hash as AndroidNotificationCreate gives the request code that identifies the
        // alarm.
        int eventIdx = notificationId.hashCode();


        /*
         If there's a pending intent with the right event id - cancel it.
         */

        Intent intent = new Intent(Cocos2dxHelper.getActivity(), LocalNotification.class);

        PendingIntent pendingIntent;

        // PendingIntent matching ignores extras, so this bare intent to LocalNotification with the
        // same request code resolves to the one the alarm was set with. Cancelling it removes that
        // alarm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventIdx, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventIdx, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        if (pendingIntent != null)
        {
            AlarmManager am = (AlarmManager) Cocos2dxHelper.getActivity().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }
        else
        {
            return false;
        }

       /*
         Remove from the id list
         */

        SharedPreferences settings = Cocos2dxHelper.getActivity().getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDSOAR", Context.MODE_PRIVATE);

        String str_ids = settings.getString("notificationIds", "");
        String str_ids_out = "";
        boolean bErased = false;

        try
        {
            if (str_ids.length() > 0)
            {
                // Erasing 5 from "3,4,5" leaves "3,4", and erasing 4 leaves "3,5". A comma goes
                // only between kept ids, so no empty entry is left for later parsing.
                String[] split_str = str_ids.split(",");
                for (int i = 0; i < split_str.length; ++i)
                {
                    if (Integer.parseInt(split_str[i]) != eventIdx)
                    {
                        if (str_ids_out.length() > 0)
                        {
                            str_ids_out += ",";
                        }

                        str_ids_out += split_str[i];
                    }
                    else
                    {
                        bErased = true;
                    }
                }
            }
            else
            {
                // An empty list returns false without touching any per-id keys.
                return false;
            }
        }
        catch(Exception e)
        {
            /// If we throw an exception for whatever reason, clear shared preferences as something has gotten corrupted
            SharedPreferences.Editor editor = settings.edit();
            // As in AndroidNotificationCreate, a bad entry clears the whole file; by this point
            // the alarm has already been cancelled.
            editor.clear();
            editor.commit();

            return false;
        }

        // The per-id keys are removed whether or not the id was listed; the return value reports
        // only whether it was in the list.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("notificationIds", str_ids_out);

        editor.remove("eventId" + eventIdx);
        editor.remove("eventTitle" + eventIdx);
        editor.remove("eventMessage" + eventIdx);
        editor.remove("tickerMessage" + eventIdx);
        editor.remove("fireDate" + eventIdx);
        editor.remove("badgeNo" + eventIdx);
        editor.remove("wordnotif"+ eventIdx );
        editor.commit();

        return bErased;
    }

    /**
     * Consults only the stored id list, not AlarmManager. An id counts as present from a recorded
     * create until it is erased or LocalNotification removes it when its alarm fires. An empty
     * list returns false.
     */
    public boolean IsAndroidNotificationPresent(String notificationId)
    {
        int eventIdx = notificationId.hashCode();

        Log.d("WordSoar", "In IsAndroidNotificationPresent: method looking for  " + notificationId);

        Activity activity = Cocos2dxHelper.getActivity();
        SharedPreferences settings = activity.getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDSOAR", Context.MODE_PRIVATE);
        String str_ids = settings.getString("notificationIds", "");
        boolean bFound = false;

        // Entries are compared as text, so a malformed one matches nothing and the scan goes on.
        try
        {
            if (str_ids.length() > 0)
            {
                String[] split_str = str_ids.split(",");
                for (int i = 0; i < split_str.length; ++i)
                {
                    if (split_str[i].equals(String.valueOf(eventIdx)))
                    {
                        Log.d("WordSoar", "In IsAndroidNotificationPresent: method we have  " + notificationId);
                        bFound = true;
                        break;
                    }
                }
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
        }

        if (!bFound)
        {
            Log.d("WordSoar", "In IsAndroidNotificationPresent: method we dont have  " + notificationId);
        }



        return bFound;
    }

    //----------LOCAL NOTIFICATIONS END----------//

    //----------REMOTE NOTIFICATIONS----------//


    private void RegisterRemoteNotification()
    {
        // Token registration runs in RegistrationIntentService, started with an explicit intent
        // from the application context.
        Context ctx = Cocos2dxHelper.getActivity().getApplicationContext();

        Intent intent = new Intent(ctx, RegistrationIntentService.class);

        ctx.startService(intent);
    }

    /**
     * Returns true only when Play services report SUCCESS. For an error the user can resolve, it
     * also shows the library's error dialog before returning false.
     */
    private boolean CheckPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(Cocos2dxHelper.getActivity());
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(Cocos2dxHelper.getActivity(), resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    private void UnregisterRemoteNotification()
    {
    }



    /**
     * Implemented in the game's native library; receives the registration token from the receiver
     * built in Init.
     */
    static native  void SetRemoteNotificationToken(final String strToken);

    /**
     * Hands an event name and its data to native code; AndroidNotificationGetLaunchNotification
     * calls it for a stored launch event.
     */
    public static native  void OnRemoteNotification(final String strEventName, final String strEventData);

    static native  void OnRegister();

    static native  void OnUnregister();

    static native  void OnToast(final String msg);

    //----------REMOTE NOTIFICATIONS END----------//


    public static String getSenderId(){
        return "YOUR_SENDER_ID";
    }


    /**
     * Turns pushed data from the BUNDLE extra into a notification whose text is the bundle's
     * message entry; an intent without that bundle is ignored. IntentService handles each intent
     * on its own worker thread, one at a time.
     */
    public static class NotificationService extends IntentService {


        public NotificationService()
        {
            super(NotificationService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            Bundle data = intent.getBundleExtra("BUNDLE");
            if (data == null) {
                return;
            }

            if (data != null) {

                // handle the data
                String mMessage = data.getString("message");
                ShowNotification(mMessage, 0, data);
            }

        }

        /**
         * Does nothing while the game is visible and not paused. Otherwise it builds a launcher
         * intent for this package and shows it as an auto-cancelling notification. The intent
         * carries the push's name, data and gameID only when name and data are both present.
         */
        private void ShowNotification(String message, int badgeCount, Bundle data) {

            String activityClassName = "";
            try {
                activityClassName = "com.lanvavan.wordsoar.Main";
                Class.forName(activityClassName);

            } catch (Exception e) {
                try {
                    activityClassName = "com.lanvavan.wordsoar.Main";
                    Class.forName(activityClassName);
                } catch (Exception e1) {
                }
            }


            boolean isActive = (Cocos2dxHelper.isActivityVisible() && !paused);
            Log.v(TAG, "isactive? " + isActive);

            if (!isActive) {
                Context ctx = getApplicationContext();

                Intent notificationIntent = ctx.getPackageManager().
                        getLaunchIntentForPackage(ctx.getPackageName());
                // FLAG_ACTIVITY_SINGLE_TOP lets an activity already on top receive the intent
                // through onNewIntent instead of starting a new instance.
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (data.getString("name") != null && data.getString("data") != null) {
                    String eventName = data.getString("name");
                    String eventData = data.getString("data");
                    String gameID = data.getString("gameID");

                    notificationIntent.putExtra("eventName", eventName);
                    notificationIntent.putExtra("eventData", eventData);
                    notificationIntent.putExtra("eventGameID", gameID);
                    notificationIntent.putExtra("fromRemoteNotif", true);
                }

                PendingIntent pendingIntent;

                // Request code 0 with FLAG_UPDATE_CURRENT means each new push replaces the extras
                // of the tap intent left by the previous one.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager nm =
                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    /// NEW NOTIFICATION STYLE IN 4.1 ONWARDS!
                    Notification.Builder builder = new Notification.Builder(ctx);
                    builder
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.icon_notif)
                            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                            .setTicker(message)
                            .setContentTitle("Word Soar")
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setContentText(message);

                    Notification notification =
                            new Notification.BigTextStyle(builder)
                                    .bigText(message).build();

                    // Id 0 makes each push replace the notification shown under that id, including
                    // one posted by LocalNotification, which also uses 0.
                    nm.notify(0, notification);

                    // Lets also increase badge count

                    if (Cocos2dxHelper.getActivity() != null) {
                        Activity activity = Cocos2dxHelper.getActivity();
                        SamsungBadger wBadger = SamsungBadger.getInstance(activity.getApplicationContext());
                        wBadger.incrementBadgeCount(activity.getClass());
                    }


                } else {
                    int icon = R.mipmap.icon_notif;
                    CharSequence tickerText = message;
                    long when = System.currentTimeMillis();

                    Notification notification = new Notification();
                    notification.icon = icon;
                    notification.tickerText = tickerText;
                    notification.number = badgeCount;
                    notification.when = when;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults = Notification.DEFAULT_ALL;
                    notification.contentIntent = pendingIntent;

                    // Before Jelly Bean the id comes from the clock, so each push stays a separate
                    // notification.
                    nm.notify((int) System.currentTimeMillis(), notification);
                }
            }
        }

    }
}
