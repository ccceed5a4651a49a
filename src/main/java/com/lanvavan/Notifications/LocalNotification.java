/*
 * Handles the alarm broadcasts scheduled by AndroidNotificationCreate and the boot broadcast,
 * sharing the SSK_LOCAL_NOTIFICATIONS_WORDSOAR preferences with that class. Those preferences hold
 * a comma-separated notificationIds list and per-id keys such as eventTitle-7. On BOOT_COMPLETED
 * the receiver rebuilds each stored alarm from those keys and posts nothing. Any other intent is
 * treated as a fired alarm: it posts a notification from the intent's extras that opens the app's
 * launch activity. It then removes that event's id and keys, so a later boot does not restore it.
 */
package com.lanvavan.Notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;

public class LocalNotification extends BroadcastReceiver
{
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

    /**
     * Channel that notifications are posted on from Android 8 onward.
     */
    private static final String NOTIFICATION_Service_CHANNEL_ID = "wbservice_channel";
    private static final String NOTIFICATION_CHANNEL_ID = "wbnotification_channel_id";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("WordSoar", "In LocalNotification:onReceive method loc 1");
        /*
        When alarms are lost, such as through a reboot, they are restored here on BOOT_COMPLETED.
         */

        if (intent.getAction() != null && intent.getAction().compareTo("android.intent.action.BOOT_COMPLETED") == 0)
        {
            /*
                Restore all alarms from shared preferences
             */
            Log.d("WordSoar", "In LocalNotification:onReceive method loc 2");

            // An empty id list ends the restore at once.
            SharedPreferences settings = context.getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDSOAR", Context.MODE_PRIVATE);
            String str_ids = settings.getString("notificationIds", "");
            if (str_ids.length() < 1)
            {
                return;
            }

            Log.d("WordSoar", "In LocalNotification:onReceive method loc 3");
            String[] trimStrArray = str_ids.split(",");
            for (int i = 0; i < trimStrArray.length; ++i)
            {
                // Entries without a stored record are skipped. Ids are hash codes, so a negative
                // one is as valid as any other.
                if (!settings.contains("eventId" + trimStrArray[i]))
                {
                    continue;
                }
                // The -1 default never applies, because contains was checked just above.
                int eventId = settings.getInt("eventId" + trimStrArray[i], -1);

                String eventTitle = settings.getString("eventTitle" + trimStrArray[i], "");
                String eventMessage = settings.getString("eventMessage" + trimStrArray[i], "");
                String tickerMessage = settings.getString("tickerMessage" + trimStrArray[i], "");
                String strWordId = settings.getString("wordnotif" + trimStrArray[i], "");



                long fireDate = 0;
                int badgeNo = 0;

                // A value stored under another type makes the getter throw. The return then ends
                // the whole restore, so ids later in the list stay unscheduled.
                try
                {
                    fireDate = settings.getLong("fireDate" + trimStrArray[i], 0);
                    badgeNo = settings.getInt("badgeNo" + trimStrArray[i], 0);
                }
                catch(Exception e)
                {
                    return;
                }

                Log.d("WordSoar", "In LocalNotification:onReceive method loc 4");

                // The rebuilt intent carries the same extras and request code as the one
                // AndroidNotificationCreate builds. It therefore identifies the same pending
                // intent, and the alarm path below sees the same data.
                final Intent localintent = new Intent(context, LocalNotification.class);
                localintent.putExtra("eventId", eventId);
                localintent.putExtra("eventTitle", eventTitle);
                localintent.putExtra("eventMessage", eventMessage);
                localintent.putExtra("tickerMessage", tickerMessage);
                localintent.putExtra("badgeNo", badgeNo);
                localintent.putExtra("wordnotif", strWordId);

                PendingIntent pendingIntent;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getBroadcast(context, eventId, localintent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    pendingIntent = PendingIntent.getBroadcast(context, eventId, localintent, PendingIntent.FLAG_UPDATE_CURRENT);

                // fireDate is stored in seconds
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling first replaces any alarm already held for this request code rather
                // than adding a second one.
                am.cancel(pendingIntent);
                // Unlike AndroidNotificationCreate, set() lets the system defer delivery, so it
                // needs no exact-alarm permission. A fire date already in the past fires right away.
                am.set(AlarmManager.RTC_WAKEUP, fireDate * 1000L, pendingIntent);
            }

            return;
        }


        /*
        If an alarm goes off, pop up the notification. This is done in the following lines.
         */
        Log.d("WordSoar", "In LocalNotification:onReceive method loc 5");


        // Tapping the notification opens this package's launch activity, which
        // getLaunchIntentForPackage finds from the package name.
        Intent notificationIntent = context.getPackageManager().
                getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);


        String strWordId = "";
        // A missing wordnotif extra becomes "100", so the launch intent always carries a value.
        if (intent.getStringExtra("wordnotif")==null) {
            strWordId = "100";
        }
        else
            strWordId = intent.getStringExtra("wordnotif");


        Log.d("WordSoar", "In LocalNotification:onReceive method loc 5.1 "+strWordId);
        notificationIntent.putExtra("wordnotif", strWordId);

        PendingIntent pendingIntent;
        // Request code 0 with FLAG_UPDATE_CURRENT means the latest alarm's wordnotif replaces the
        // value in any earlier tap intent still pending.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8 and later require a channel. Creating one that already exists leaves its
        // importance as it was, so repeating this on every alarm only refreshes its name and
        // description.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "WBNotif Service";
            String description = "WBNotif Service";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel wbchannel = new NotificationChannel(NOTIFICATION_Service_CHANNEL_ID, name, importance);
            wbchannel.setDescription(description);
            nm.createNotificationChannel(wbchannel);
            Notification.Builder builder;
            builder =  new Notification.Builder(context, NOTIFICATION_Service_CHANNEL_ID);
            builder
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.icon_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setTicker(intent.getStringExtra("tickerMessage"))
                    .setContentTitle(intent.getStringExtra("eventTitle"))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(intent.getIntExtra("badgeNo", 0))
                    .setAutoCancel(true)
                    .setContentText(intent.getStringExtra("eventMessage"));
            Notification notification = new Notification.BigTextStyle(builder)
                    .bigText(intent.getStringExtra("eventMessage")).build();
            // Every alarm posts under id 0, so a new one replaces whatever notification is still
            // shown under that id, whichever event it came from.
            nm.notify(0,notification);
            Log.d("WordSoar", "In LocalNotification:onReceive method loc 6.1");
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            /// NEW NOTIFICATION STYLE IN 4.1 ONWARDS!
            Notification.Builder builder = new Notification.Builder(context);
            builder
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.icon_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setTicker(intent.getStringExtra("tickerMessage"))
                    .setContentTitle(intent.getStringExtra("eventTitle"))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(intent.getIntExtra("badgeNo", 0))
                    .setAutoCancel(true)
                    .setContentText(intent.getStringExtra("eventMessage"));

            Notification notification =
                    new Notification.BigTextStyle(builder)
                            .bigText(intent.getStringExtra("eventMessage")).build();

            nm.notify(0,notification);

            Log.d("WordSoar", "In LocalNotification:onReceive method loc 6");
        }
        else
        {
            @SuppressWarnings("deprecation")
            Notification notification = new Notification();
            notification.icon = R.mipmap.ic_launcher;
            notification.tickerText = intent.getStringExtra("tickerMessage");
            notification.number = intent.getIntExtra("badgeNo", 0);
            notification.when = System.currentTimeMillis();
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_ALL;

            nm.notify(0,notification);

            Log.d("WordSoar", "In LocalNotification:onReceive method loc 7");
        }

        /*
         Figure out the eventId (an int), and then unregister the alarm and update our id list
         */
        int eventId = intent.getIntExtra("eventId", 0);

        // The fired event's id comes from the eventId extra, or 0 if that extra is absent. Its
        // list entry and per-id keys are removed only when the list is non-empty; otherwise
        // nothing is written.
        SharedPreferences settings = context.getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDSOAR", Context.MODE_PRIVATE);
        String str_ids = settings.getString("notificationIds", "");
        String str_ids_out = "";


        if (str_ids.length() > 0)
        {
            String[] split_str = str_ids.split(",");
            for (int i = 0; i < split_str.length; ++i)
            {
                try
                {
                    // Entries that fail to parse are logged and dropped rather than kept, so
                    // firing 5 against "3,x,5" leaves "3".
                    if (Integer.parseInt(split_str[i]) != eventId)
                    {
                        // The separator rule matches AndroidNotificationErase: a comma goes
                        // only between kept ids.
                        if (str_ids_out.length() > 0)
                        {
                            str_ids_out += ",";
                        }

                        str_ids_out += split_str[i];
                    }
                }
                catch(Exception e)
                {
                    Log.v("LocalNotification", "Skipping id");
                }
            }

            // The per-id keys are removed even when the id was not in the list.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("notificationIds", str_ids_out);

            editor.remove("eventId" + eventId);
            editor.remove("eventTitle" + eventId);
            editor.remove("eventMessage" + eventId);
            editor.remove("tickerMessage" + eventId);
            editor.remove("fireDate" + eventId);
            editor.remove("badgeNo" + eventId);
            editor.remove("wordnotif"+ eventId );
            editor.commit();
        }

    }
}
