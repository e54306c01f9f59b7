/*
 * Schedules delayed local notifications through AlarmManager, and shows them when the alarm
 * broadcast comes back to this same receiver. Initialise stores the activity and, on API 26 and
 * above, registers the notification channel. SetNotification packs the title, message and sound
 * flag into a broadcast PendingIntent and sets an alarm; onReceive unpacks them and posts a
 * notification that opens MainActivity. A static running id cycles through a ten-value range and
 * serves as both request code and notification id, so ClearAllNotification can cancel every slot
 * by walking the same range. Every static method returns early until Initialise has stored a
 * non-null activity.
 */
package com.obsavik.magic;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.obsavik.common.util.HLLog;

public class HLNotificationsManager extends BroadcastReceiver
{
    /**
     * Set only by Initialise. SetNotification, ClearAllNotification, IsNotificationEnabled and
     * OpenAppPermissionPage all return early while it is null; onReceive uses its own Context
     * instead.
     */
    private static MainActivity s_cActivity = null;
    private static final String CHANNEL_ID = "com.happylab.magic.channel.general";
    private static final String CHANNEL_NAME = "General";
    /**
     * END_ID is exclusive, so the slots are 80000 through 80009, ten in all.
     */
    private static final int START_ID = 80000;
    private static final int END_ID = 80010;
    /**
     * Shared by SetNotification, where it picks the alarm's request code, and onReceive, where it
     * picks the notification id and the tap intent's request code; it is static, so it resets
     * whenever the process restarts.
     */
    private static int m_nRunningID = START_ID;

    public static void Initialise(MainActivity cActivity)
    {
        s_cActivity = cActivity;
        
        if (s_cActivity != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel cChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = s_cActivity.getSystemService(NotificationManager.class);
                
                try
                {
                    notificationManager.createNotificationChannel(cChannel);
                    HLLog.d("createNotificationChannel");
                } catch (NullPointerException cError)
                {
                    HLLog.e(cError.toString());
                }
            }
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Missing extras or a null message throw here or at the split below, and the catch at
            // the end only logs them, so no notification is shown.
            String szTitle = intent.getExtras().getString("title");
            String szMsg = intent.getExtras().getString("msg");
            boolean bPlaySE = intent.getExtras().getBoolean("se");
            NotificationCompat.Builder cBuilder;
            Intent intentNotify;
            PendingIntent cPendingIntent;
            Uri cSESoundUri;
            NotificationManager cNotificationManager;
            // Used only to tell single-line from multi-line text; "a\nb" gives two elements and
            // switches to the expandable style.
            String[] aszLines = szMsg.split("\n");
    
            intentNotify = new Intent(context, MainActivity.class);
            intentNotify.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A distinct request code per slot keeps each posted notification's tap intent
            // separate; FLAG_UPDATE_CURRENT reuses any existing one for that slot.
            cPendingIntent =PendingIntent.getActivity(context, m_nRunningID, intentNotify, PendingIntent.FLAG_UPDATE_CURRENT);
    
            cSESoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    
            cBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(szTitle)
                    .setContentText(szMsg)
                    .setAutoCancel(true)
                    .setContentIntent(cPendingIntent);
            
            if ((aszLines != null) && (aszLines.length>1))
            {
                cBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(szMsg));
            }
    
            if (bPlaySE)
            {
                // On API 26 and above the channel's settings govern sound, so this flag mainly
                // affects older devices.
                cBuilder.setSound(cSESoundUri);
            }
    
            cNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Recreated here because the alarm can fire in a fresh process where Initialise
                // never ran; registering an existing channel id does not duplicate it.
                NotificationChannel cChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                cNotificationManager.createNotificationChannel(cChannel);
            }

            // Posting with an id that is already showing replaces that notification, so at most
            // ten of them can be visible at once.
            cNotificationManager.notify(m_nRunningID, cBuilder.build());
            
            // Wraps after the last slot: 80009 increments to 80010, which equals END_ID and resets
            // the id to 80000.
            if (++m_nRunningID >= END_ID)
            {
                m_nRunningID = START_ID;
            }
        } catch (Exception cException)
        {
            HLLog.e(cException.toString());
        }
    }
    
    public static void SetNotification(String szMsg, String szTitle, int nSec, boolean bPlaySE)
    {
        if (s_cActivity == null)
        {
            return;
        }

        // Zero or negative delays schedule nothing, rather than firing at once.
        if (nSec <= 0)
        {
            return;
        }
        
        try
        {
            Intent cReceiverIntent = new Intent(s_cActivity, HLNotificationsManager.class);
        
            cReceiverIntent.putExtra("title", szTitle);
            cReceiverIntent.putExtra("msg", szMsg);
            cReceiverIntent.putExtra("se", bPlaySE);
            // PendingIntent equality ignores extras, so this matches by component and request
            // code, and FLAG_UPDATE_CURRENT overwrites the extras of an existing match. Because
            // set() replaces the alarm of an equal PendingIntent, an eleventh pending alarm takes
            // over the first one's slot.
            PendingIntent cPendingIntent = PendingIntent.getBroadcast(s_cActivity, m_nRunningID, cReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            m_nRunningID++;
        
            if (m_nRunningID >= END_ID)
            {
                m_nRunningID = START_ID;
            }

            AlarmManager cAlarmManager = (AlarmManager) s_cActivity.getSystemService(Context.ALARM_SERVICE);
            // Long arithmetic, so delays past about 24.8 days do not overflow.
            long lTime = System.currentTimeMillis() + (1000L * nSec);

            // RTC_WAKEUP counts in wall-clock time and wakes the device; from API 19 the system
            // may deliver set() alarms later than requested.
            cAlarmManager.set(AlarmManager.RTC_WAKEUP, lTime, cPendingIntent);
        } catch (Exception e)
        {
            HLLog.e("Error scheduling notification: " + e.toString());
        }
    }
    
    public static void ClearAllNotification()
    {
        if (s_cActivity == null)
        {
            return;
        }
        
        try
        {
            AlarmManager cAlarmManager = (AlarmManager) s_cActivity.getSystemService(Context.ALARM_SERVICE);
        
            // These intents carry no extras, but they still match the scheduled alarms, because
            // matching looks only at component and request code.
            for (int i = START_ID; END_ID > i; ++i)
            {
                Intent cAlarmIntent = new Intent(s_cActivity, HLNotificationsManager.class);
                PendingIntent cPendingIntent = PendingIntent.getBroadcast(s_cActivity, i, cAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                cAlarmManager.cancel(cPendingIntent);
            }
        
            // Restarts numbering, so the next scheduled alarm and the next posted notification
            // both use the first slot.
            m_nRunningID = START_ID;
        
            NotificationManager cNotificationManager = (NotificationManager) s_cActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Also removes notifications that are already displayed, not only the pending alarms
            // cancelled above.
            cNotificationManager.cancelAll();
        } catch (Exception e)
        {
            HLLog.e("ClearAllNotification e: " + e.toString());
        }
    }
    
    public static boolean IsNotificationEnabled()
    {
        boolean bEnabled = false;
        if (s_cActivity == null)
        {
            return bEnabled;
        }
        
        try
        {
            // Reports the app-wide notification switch; the result is false when no activity is
            // stored or the query throws.
            bEnabled = NotificationManagerCompat.from(s_cActivity).areNotificationsEnabled();
        } catch (Exception e)
        {
            HLLog.e("IsNotificationEnabled e: " + e.toString());
        }
        
        return bEnabled;
    }
    
    public static void OpenAppPermissionPage()
    {
        if (s_cActivity == null)
        {
            return;
        }
        
        try
        {
            // Opens this app's details page in system settings, where the user can turn
            // notifications back on.
            Intent cIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + s_cActivity.getPackageName()));
            cIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            s_cActivity.startActivity(cIntent);
        } catch (Exception e)
        {
            HLLog.e("OpenAppPermissionPage e: " + e.toString());
        }
    }
}
