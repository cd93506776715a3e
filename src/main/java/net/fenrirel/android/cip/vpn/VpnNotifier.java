/*
 * Shows, replaces or removes a single VPN status notification, based on three flags (permission
 * granted, network available, VPN connected) and the VPN profile name kept in default shared
 * preferences. Public callbacks and a local broadcast receiver only set these flags and call
 * scheduleUpdate. scheduleUpdate debounces them into one run of updateTask on the given Handler
 * 1.5 s later. updateTask picks one state in priority order and remembers it, so a state that
 * hasn't changed is not posted again. release must be called to unregister the receiver, drop the
 * pending task and remove the notification.
 */
package net.fenrirel.android.cip.vpn;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.SafeMove;
import net.fenrirel.android.cip.SafeMoveUtils;

public class VpnNotifier {

    /**
     * Assigned in the instance initializer block, which runs before the constructor body, so it is
     * already set when the constructor calls registerReceiver.
     */
    BroadcastReceiver statusReceiver;
    private int notificationId;
    private NotificationCompat.Builder builder = null;
    private NotificationManager notificationManager = null;
    private Context context = null;
    /**
     * Once onPermissionRequired sets this false, no method here sets it back, so the permission
     * notice outranks every later state for this instance.
     */
    private boolean permissionGranted = true;
    private boolean networkAvailable = true;
    private boolean vpnConnected = false;
    private Handler handler = null;
    /**
     * Profile name shown by the last profile notification, so switching profiles posts again even
     * though the state stays VPN_PROFILE.
     */
    private String currentProfile = "default";

    /**
     * Unregistering first stops the receiver from posting updateTask again after its callbacks are
     * removed.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
        handler.removeCallbacks(updateTask);
        notificationManager.cancel(notificationId);
    }

    /**
     * These setters only record a flag; the notification changes about 1.5 s later, and calls made
     * within that window collapse into one update.
     */
    public void onNetworkConnected() {
        networkAvailable = true;
        scheduleUpdate();
    }

    public void onNoConnection() {
        networkAvailable = false;
        scheduleUpdate();
    }

    public void onPermissionRequired() {
        permissionGranted = false;
        scheduleUpdate();
    }


    enum NotificationState {
        NO_NOTIFICATION,
        PERMISSION_NOT_GRANTED,
        NO_INTERNET_CONNECTION,
        CONNECTING,
        VPN_PROFILE
    }

    /**
     * Priority order: no config file, then permission, then network, then connecting, then a
     * non-default profile, otherwise no notification. Each branch returns early when lastState
     * already matches, so the setWhen timestamp stays the moment the state began. For example, two
     * onNoConnection calls give one notice, and the second run returns at the lastState check.
     */
    private Runnable updateTask = new Runnable() {

        NotificationState lastState = NotificationState.NO_NOTIFICATION;

        @Override
        public void run() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String vpnProfile = prefs.getString("current_vpn_profile", "default");

            // Reset on every run because the profile branch replaces the title; without this,
            // later permission or network notices would keep the profile title.
            builder.setContentTitle((CharSequence) context.getResources().getText(R.string.vpnNotificationTitle));
            // Without any config file the notification is removed, whatever the other flags say.
            if (!SafeMoveUtils.hasAnyConfigFile(context)) {
                lastState = NotificationState.NO_NOTIFICATION;
                notificationManager.cancel(notificationId);
                return;
            }

            if (!permissionGranted) {
                if (lastState == NotificationState.PERMISSION_NOT_GRANTED) {
                    return;
                }
                lastState = NotificationState.PERMISSION_NOT_GRANTED;
                notificationManager.cancel(notificationId);
                builder.setContentText(context.getResources().getText(R.string.vpnPermissionNotGranted));
                builder.setWhen(System.currentTimeMillis());
                notificationManager.notify(notificationId, builder.build());
                return;
            }

            if (!networkAvailable) {
                if (lastState == NotificationState.NO_INTERNET_CONNECTION) {
                    return;
                }
                lastState = NotificationState.NO_INTERNET_CONNECTION;
                notificationManager.cancel(notificationId);
                builder.setContentText(context.getResources().getText(R.string.vpnConnectionNotAvailable));
                builder.setWhen(System.currentTimeMillis());
                notificationManager.notify(notificationId, builder.build());
                return;
            }

            if (!vpnConnected) {
                if (lastState == NotificationState.CONNECTING) {
                    return;
                }
                lastState = NotificationState.CONNECTING;
                notificationManager.cancel(notificationId);
                builder.setContentText(context.getResources().getText(R.string.enablingVpnButton));
                builder.setWhen(System.currentTimeMillis());
                notificationManager.notify(notificationId, builder.build());
                return;
            }

            // Connected with a non-default profile such as "work" gives the profile title and the
            // profile text followed by "work". setWhen is not called here, so the builder keeps
            // the time from an earlier state.
            if (!vpnProfile.contentEquals("default")) {
                if (lastState == NotificationState.VPN_PROFILE && currentProfile.contentEquals(vpnProfile)) {
                    return;
                }
                lastState = NotificationState.VPN_PROFILE;
                notificationManager.cancel(notificationId);
                builder.setContentTitle((CharSequence) context.getResources().getText(R.string.vpn_profile_notification_title));
                builder.setContentText(context.getResources().getText(R.string.vpn_profile_notification_text) + vpnProfile);
                notificationManager.notify(notificationId, builder.build());
                currentProfile = vpnProfile;
                return;
            }

            // Connected with the "default" profile shows nothing.
            lastState = NotificationState.NO_NOTIFICATION;
            notificationManager.cancel(notificationId);
        }
    };

    public VpnNotifier(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        // Fixed id, so every state replaces the same single notification.
        notificationId = 1003;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later, the notification appears only if a channel with this id has been
        // created.
        builder = new NotificationCompat.Builder(context, "safemovegeneric");
        builder.setContentTitle(context.getResources().getText(R.string.vpnNotificationTitle));
        builder.setColor(context.getColor(R.color.BittiumIceBlue));
        builder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);

        // Tapping doesn't dismiss it; only the cancel calls in this class remove it.
        builder.setAutoCancel(false);


        Intent intent = new Intent(context, SafeMove.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the activity's declared parent stack, so Back from the opened activity goes to its
        // parent rather than leaving the app.
        stackBuilder.addParentStack(SafeMove.class);
        stackBuilder.addNextIntent(intent);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 or later.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The initial state is whether any active network exists. Later changes arrive only
        // through onNetworkConnected and onNoConnection.
        networkAvailable = cm.getActiveNetworkInfo() != null;

        // With a config file, permission and a network, the first run 1.5 s from now shows the
        // connecting notice unless a connected status broadcast arrives first.
        registerReceiver();
        scheduleUpdate();
    }


    private void registerReceiver() {
        // Same action that CipClient uses for its status broadcasts.
        IntentFilter flt = new IntentFilter("net.fenrirel.cip.ACTION_VPN_STATUS");
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, flt);
    }

    /**
     * Removing before posting means events 0.5 s and 1.0 s apart produce a single run, 1.5 s after
     * the last event.
     */
    private void scheduleUpdate() {
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 1500);
    }

    {
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // A missing extra reads as 0; any value other than STATE_CONNECTED counts as
                    // not connected.
                    int state = intent.getIntExtra("EXTRA_VPN_STATE", 0);
                    if (state == VpnBackend.STATE_CONNECTED) {
                        vpnConnected = true;
                    } else {
                        vpnConnected = false;
                    }
                    scheduleUpdate();
                }
            }
        };
    }
}
