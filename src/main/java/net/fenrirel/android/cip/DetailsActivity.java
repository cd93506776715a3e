/*
 * Shows a read-only status screen for the VPN link, configuration profile, device certificate and
 * push channel. VPN and push state arrive by local broadcast; onResume registers the receivers and
 * onPause removes them. The preference listener is active only between onStart and onStop. Each
 * source updates fields such as vpnState, ikeCount or pushConnected and then posts
 * refreshRunnable. refreshUi combines those fields with preferences, device-policy state and the
 * active network. onCreate must run before anything else, because it binds every view and sets
 * prefs and connectivityManager, which the other methods use without null checks.
 */
package net.fenrirel.android.cip;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

/**
 * Details screen for VPN, configuration, certificate and push status. refreshUi rebuilds it
 * completely, triggered by preference changes and local VPN and push broadcasts.
 */
public class DetailsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static String TAG = "DetailsActivity";

    private TextView networkTitleText;
    private LinearLayout errorsLayout;
    private TextView errorMessagesText;
    private TextView currentProfileText;
    private TextView ikeSasText;
    private TextView ipsecSasText;
    private TextView mdmConfigVersionText;
    private TextView pushRegisteredDateText;
    private TextView pushUrlText;
    private TextView pushClientIdText;
    private LinearLayout lastMessageLayout;
    private TextView pushMessageDateText;
    private TextView pushMessageActionText;
    private TextView pushSignatureCheckText;
    private TextView pushLastConnectedText;
    private TextView pushDisconnectedText;
    private LinearLayout vpnConnectionLayout;
    private TextView vpnLastConnectedText;
    private TextView vpnDisconnectedText;
    private TextView localIpText;
    private LinearLayout certInfoLayout;
    private TextView certInfoText;
    private LinearLayout vpnExtraInfoLayout;
    private LinearLayout pushExtraInfoLayout;
    private ConfigStore config = null;
    private ConnectivityManager connectivityManager = null;
    private SharedPreferences prefs = null;

    /**
     * Starts as disconnected until vpnStateReceiver stores the state reported by the VPN service;
     * refreshUi's switch picks the disconnected-line text from this value.
     */
    private SafeMoveVpnService.VpnState vpnState = SafeMoveVpnService.VpnState.VPN_DISCONNECTED;
    private String vpnVersion = "";
    /**
     * String resource id for the network title; it keeps this default until a status broadcast
     * supplies EXTRA_VPN_TITLE.
     */
    private int vpnTitleRes = R.string.vpn_type_ikev2;
    /**
     * Security association counts from the last status broadcast; vpnStatusReceiver compares new
     * counts against these to decide whether a refresh is needed.
     */
    private int ikeCount = 0;
    private int ipsecCount = 0;
    /**
     * Stays false until a push CONNECTED broadcast arrives, so the push section first renders as
     * disconnected.
     */
    private boolean pushConnected = false;

    BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra is cast straight to SafeMoveVpnService.VpnState, so the sender must put a
            // value of that enum under this key.
            vpnState = (SafeMoveVpnService.VpnState) intent.getSerializableExtra("EXTRA_VPN_SERVICE_STATE");
            runOnUiThread(refreshRunnable);
        }
    };

    BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                vpnVersion = intent.getStringExtra("EXTRA_VPN_VERSION");
                vpnTitleRes = intent.getIntExtra("EXTRA_VPN_TITLE", R.string.vpn_type_ikev2);
                // Version and title are stored on every broadcast, but only a change in either
                // count posts a refresh. For example, with stored counts 2 and 3, a broadcast
                // carrying 2 and 3 refreshes nothing, while one carrying 3 and 3 updates both
                // fields and refreshes. A changed version alone therefore appears at the next
                // refresh from another source.
                if (intent.getIntExtra("EXTRA_IKE_COUNT", 0) != ikeCount || intent.getIntExtra("EXTRA_IPSEC_COUNT", 0) != ipsecCount) {
                    ikeCount = intent.getIntExtra("EXTRA_IKE_COUNT", 0);
                    ipsecCount = intent.getIntExtra("EXTRA_IPSEC_COUNT", 0);
                    runOnUiThread(refreshRunnable);
                }
            }
        }
    };

    BroadcastReceiver pushStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onResume admits only the CONNECTED and DISCONNECTED
            // actions, so any action other than CONNECTED means disconnected.
            pushConnected = "com.bittium.push.action.CONNECTED".equals(intent.getAction());
            runOnUiThread(refreshRunnable);
        }
    };

    /**
     * One shared runnable, so every broadcast receiver, the preference listener and onResume
     * trigger the same full rebuild on the UI thread.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUi();
        }
    };

    private void unregisterPrefsListener() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns epoch milliseconds, or 0 when either argument is null or the text does not match the
     * pattern; the caller treats 0 as a signal to keep the raw string.
     */
    private static long parseDate(String date, String format) {
        long timestamp = 0;
        if (date != null && format != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            try {
                Date tmpDate = formatter.parse(date);
                timestamp = tmpDate.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return timestamp;
    }

    /**
     * Formats in the device time zone with a US locale so the digits stay ASCII; callers skip
     * stored zeros, because 0 would format as the epoch start.
     */
    private String formatTimestamp(long timestamp) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date(timestamp);
        return sdfDate.format(date);
    }

    private void registerPrefsListener() {
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);   //Displays the arrow
        getSupportActionBar().setDisplayShowHomeEnabled(true);   //Actually draws the arrow

        // get objects from layout
        config = ConfigStore.getInstance(getApplicationContext());
        connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        errorsLayout = findViewById(R.id.details_errors_layout);
        errorMessagesText = findViewById(R.id.details_error_messages);
        currentProfileText = findViewById(R.id.details_current_config_profile);
        ikeSasText = findViewById(R.id.ikeSasText);
        ipsecSasText = findViewById(R.id.ipsecSasText);
        mdmConfigVersionText = findViewById(R.id.details_mdm_config_version);
        pushRegisteredDateText = findViewById(R.id.details_push_registered_date);
        pushUrlText = findViewById(R.id.details_push_url);
        pushClientIdText = findViewById(R.id.details_push_client_id);
        pushMessageDateText = findViewById(R.id.details_push_message_date);
        pushMessageActionText = findViewById(R.id.details_push_message_action);
        pushSignatureCheckText = findViewById(R.id.details_push_message_signature_check);
        lastMessageLayout = findViewById(R.id.details_last_message_layout);
        pushLastConnectedText = findViewById(R.id.details_push_last_connected);
        pushDisconnectedText = findViewById(R.id.details_push_disconnected);
        vpnConnectionLayout = findViewById(R.id.details_vpn_connection_layout);
        vpnLastConnectedText = findViewById(R.id.details_vpn_last_connected);
        vpnDisconnectedText = findViewById(R.id.details_vpn_disconnected);
        localIpText = findViewById(R.id.details_local_ip);
        certInfoLayout = findViewById(R.id.details_cert_info_layout);
        certInfoText = findViewById(R.id.details_cert_info);
        vpnExtraInfoLayout = findViewById(R.id.details_view_vpn_extra_info);
        pushExtraInfoLayout = findViewById(R.id.details_view_push_extra_info);
        networkTitleText = findViewById(R.id.networkTitle);

        // With an NGN configuration the SA counters and their labels are hidden; refreshUi repeats
        // this check in the connected case because its other branch makes them visible again.
        if (SafeMoveUtils.hasNgnConfig(getApplicationContext())) {
            ikeSasText.setVisibility(View.GONE);
            ipsecSasText.setVisibility(View.GONE);
            TextView ActiveIkeSa = (TextView) findViewById(R.id.ActiveIkeSaCount);
            ActiveIkeSa.setVisibility(View.GONE);
            TextView ActiveIpsec = (TextView) findViewById(R.id.activeIpsec);
            ActiveIpsec.setVisibility(View.GONE);
        }
        // Asks the VPN service to report its current status, so the title, version and SA counts
        // do not stay at their defaults.
        Intent statusIntent = new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusIntent);
    }

    @Override
    protected void onPause() {
        // Unregistering in onPause pairs with registration in onResume, so a paused screen ignores
        // VPN and push broadcasts.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(vpnStatusReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(vpnStateReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(pushStateReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        IntentFilter statusIntentFilter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_STATUS");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(vpnStatusReceiver, statusIntentFilter);

        // vpnStateReceiver gets its own filter, separate from the status filter, because the two
        // actions carry different extras.
        IntentFilter stateIntentFilter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(vpnStateReceiver, stateIntentFilter);

        // One receiver handles both push actions and derives the state from the action name.
        IntentFilter pushIntentFilter = new IntentFilter("com.bittium.push.action.CONNECTED");
        pushIntentFilter.addAction("com.bittium.push.action.DISCONNECTED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(pushStateReceiver, pushIntentFilter);
        // PushConnectionMonitor answers with the CONNECTED or DISCONNECTED action.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("net.fenrirel.cip.ACTION_PUSH_STATUS_QUERY"));

        // Renders at once from stored values and current fields instead of waiting for the first
        // broadcast.
        runOnUiThread(refreshRunnable);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only keys shown on this screen trigger a refresh, and any key containing
        // "ebPushServiceRegistered" (such as ebPushServiceRegisteredDate) matches. Changes to keys
        // not listed here, such as spVpnConnectedTS or brokerUrl, appear only at the next refresh
        // from another trigger.
        if (key.equals(".safemove") || key.contains("ebPushServiceRegistered") || key.equals("adminActive")
                || key.equals("ebPushServiceMsgDate") || key.equals("spPushConnectedTS")
                || key.equals("spPushDisconnectedTS") || key.equals("errorMessages") || key.equals("current_config_profile"))
            runOnUiThread(refreshRunnable);
    }

    @Override
    protected void onStart() {
        // The listener is registered before super.onStart and removed in onStop, so preference
        // changes refresh the screen only while it is started.
        registerPrefsListener();
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterPrefsListener();
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Must run on the UI thread, because it reads and writes views directly. It rewrites every
     * section from current state, so calling it again only repeats the same output.
     */
    @SuppressLint("SetTextI18n")
    public void refreshUi() {
        Context context = getApplicationContext();
        // Admin counts as active if this app is an enabled device admin, the device owner or a
        // profile owner.
        ComponentName admin = new ComponentName(context, UpdaterService.DeviceAdmin.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean configXmlAvailable = SafeMoveUtils.hasConfigXml(context);
        // Defaults to true, so a missing preference means admin is required.
        boolean adminRequired = prefs.getBoolean("device_admin_required", true);
        boolean isAdminActive = (devicePolicyManager.isAdminActive(admin) || devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || devicePolicyManager.isProfileOwnerApp(context.getPackageName()));
        boolean hasConfig = SafeMoveUtils.hasAnyConfigFile(context);

        HashSet<String> errorMessages = (HashSet<String>) prefs.getStringSet("errorMessages", null);
        // Cleared first so that error text from a previous refresh does not remain once the set is
        // empty.
        errorMessagesText.setText("");
        if (errorMessages != null && !errorMessages.isEmpty()) {
            String errors = "";
            // Each message ends with a newline; the order follows the set's iteration order, which
            // is unspecified.
            for (String error : errorMessages) {
                errors += error + "\n";
            }
            errorMessagesText.setText(errors);
            errorsLayout.setVisibility(View.VISIBLE);
        } else {
            errorsLayout.setVisibility(View.GONE);
        }

        // A title text T with version V displays as "T:V"; a null or empty version shows the title
        // alone.
        if (vpnVersion != null && vpnVersion.length() > 0) {
            networkTitleText.setText(getApplicationContext().getResources().getText(vpnTitleRes) + ":" + vpnVersion);
        } else {
            networkTitleText.setText(vpnTitleRes);
        }

        // Reset on every refresh; only the VPN_CONNECTED case without an NGN configuration writes
        // the real counts.
        ikeSasText.setText("0");
        ipsecSasText.setText("0");

        String vpnLastConnectedTime = "";
        String vpnLastDisconnectedTime = "";
        String vpnLastErrorTime = "";
        String vpnLastNoNetworkTime ="";
        long connectionTime = 0;
        // A stored 0 or missing key leaves the matching string empty. The catch covers
        // SharedPreferences.getLong throwing when a key holds a non-long value.
        try {
            connectionTime = prefs.getLong("spVpnConnectedTS", 0);
            if (connectionTime != 0)
                vpnLastConnectedTime = formatTimestamp(connectionTime);
            connectionTime = prefs.getLong("spVpnDisconnectedTS", 0);
            if (connectionTime != 0)
                vpnLastDisconnectedTime = formatTimestamp(connectionTime);
            connectionTime = prefs.getLong("spVpnDisconnectedTS", 0);
            if (connectionTime != 0)
                vpnLastErrorTime = formatTimestamp(connectionTime);
            connectionTime = prefs.getLong("spNoNetworkTS", 0);
            if (connectionTime != 0)
                vpnLastNoNetworkTime = formatTimestamp(connectionTime);
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "Failed to convert vpn connection timestamp: " + e.getMessage());
        }

        String subject = SafeMoveKeyStore.getInstance(getApplicationContext()).getCertificateSubject();
        // Classifies the active network: Wi-Fi gives the WLAN label plus a space, any other active
        // network gives "Mobile Data ", and no network keeps the not-available string. Later
        // comparisons with that string mean that no network is active.
        NetworkInfo wlanNwInfo = connectivityManager.getActiveNetworkInfo();
        String mConnectionStatus = getString(R.string.vpnConnectionNotAvailable);
        if ((wlanNwInfo != null) && (wlanNwInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            mConnectionStatus = getString(R.string.featuresWlan) + " ";
        } else if (wlanNwInfo != null) {
            mConnectionStatus = "Mobile Data ";
        }

        if (mConnectionStatus.equals(getString(R.string.vpnConnectionNotAvailable))) {
            ikeSasText.setText("0");
            ipsecSasText.setText("0");
            localIpText.setText(getString(R.string.vpnConnectionNotAvailable));
        } else {
            String ipAddress = SafeMoveUtils.getIpAddress(getApplicationContext());
            // A null or empty address is shown as not available instead of a blank.
            if (ipAddress == null || ipAddress.isEmpty()) ipAddress = getString(R.string.details_not_available);
            localIpText.setText(getString(R.string.details_local_ip) + ": " + ipAddress);
            localIpText.setVisibility(View.VISIBLE);
        }

        // Missing profile or config version preferences display the not-available text.
        String configProfile = prefs.getString("current_config_profile", getString(R.string.details_not_available));
        currentProfileText.setText(getString(R.string.details_current_config_profile) + ": " + configProfile);

        String configVersion = prefs.getString(".safemove", getString(R.string.details_not_available));
        mdmConfigVersionText.setText(" " + configVersion);

        // VPN details need a config file and either an active admin or admin not required. For
        // example, hasConfig true, admin inactive and adminRequired false still shows the details.
        if ((hasConfig && isAdminActive) || (hasConfig && !adminRequired)) {
            // An empty certificate subject is shown as a certificate error.
            if (!subject.isEmpty()) {
                certInfoText.setText(subject);
            } else {
                certInfoText.setText(getString(R.string.details_cert_error));
            }

            vpnConnectionLayout.setVisibility(View.VISIBLE);

            if (!vpnLastConnectedTime.isEmpty()) {
                vpnLastConnectedText.setText(getString(R.string.details_connected) + ": "
                        + vpnLastConnectedTime);
            } else {
                vpnLastConnectedText.setText(getString(R.string.details_never_connected));
            }

            // States not named in this switch leave vpnDisconnectedText as the previous refresh
            // set it.
            switch (vpnState) {
                case VPN_CONNECTED:
                    if (SafeMoveUtils.hasNgnConfig(getApplicationContext())) {
                        ikeSasText.setVisibility(View.GONE);
                        ipsecSasText.setVisibility(View.GONE);
                        TextView ActiveIkeSa = (TextView) findViewById(R.id.ActiveIkeSaCount);
                        ActiveIkeSa.setVisibility(View.GONE);
                        TextView ActiveIpsec = (TextView) findViewById(R.id.activeIpsec);
                        ActiveIpsec.setVisibility(View.GONE);
                    } else {
                        TextView ActiveIkeSa = (TextView) findViewById(R.id.ActiveIkeSaCount);
                        ActiveIkeSa.setVisibility(View.VISIBLE);
                        TextView ActiveIpsec = (TextView) findViewById(R.id.activeIpsec);
                        ActiveIpsec.setVisibility(View.VISIBLE);
                        ikeSasText.setVisibility(View.VISIBLE);
                        ipsecSasText.setVisibility(View.VISIBLE);

                        ikeSasText.setText(Integer.toString(ikeCount));
                        ipsecSasText.setText(Integer.toString(ipsecCount));
                    }
                    // Connected but with no active network is shown as connection lost, using the
                    // no-network timestamp.
                    if (mConnectionStatus.equals(getString(R.string.vpnConnectionNotAvailable))) {
                        vpnDisconnectedText.setText(getString(R.string.details_connection_lost) + ": " + vpnLastNoNetworkTime);
                        vpnDisconnectedText.setVisibility(View.VISIBLE);
                    } else vpnDisconnectedText.setVisibility(View.GONE);
                    break;

                case VPN_DISCONNECTED:
                    vpnDisconnectedText.setVisibility(View.VISIBLE);
                    vpnDisconnectedText.setText(getString(R.string.details_connection_lost)
                            + ": " + vpnLastDisconnectedTime);
                    break;

                // Both error states share one message and the error timestamp.
                case ERROR:
                case NETWORK_ERROR:
                    vpnDisconnectedText.setVisibility(View.VISIBLE);
                    vpnDisconnectedText.setText(getString(R.string.details_connection_error)
                            + ": " + vpnLastErrorTime);
                    break;
            }

            // If the VPN never connected, the disconnected line is hidden whatever the state.
            if (vpnLastConnectedTime.isEmpty())
                vpnDisconnectedText.setVisibility(View.GONE);
        } else {
            // With neither a config file nor a config XML, the VPN is reported as not configured.
            if (!hasConfig && !configXmlAvailable) {
                vpnLastConnectedText.setText(getString(R.string.vpnNotConfigured));
                vpnDisconnectedText.setVisibility(View.GONE);
            } else {
                // Checks in priority order: a required but inactive admin comes first, then a
                // missing config file (only the XML exists), and otherwise a connection error. For
                // example, hasConfig true with admin required and inactive shows the admin
                // explanation.
                vpnLastConnectedText.setText(getString(
                        (!isAdminActive && adminRequired) ? R.string.admin_extra_explanation_string : !hasConfig ? R.string.vpnNoPolicy : R.string.details_connection_error));
                vpnDisconnectedText.setVisibility(View.GONE);
            }
        }

        // An empty registration date marks push as unregistered and hides the URL and client ID
        // lines.
        if (!(prefs.getString("ebPushServiceRegisteredDate", ""))
                .isEmpty()) {
            String registeredDate =
                    prefs.getString("ebPushServiceRegisteredDate", "");
            // Stored as "dd-MM-yyyy HH:mm:ss" and converted to the display format; if parsing
            // fails the raw stored string is shown.
            long timestamp = parseDate(registeredDate, "dd-MM-yyyy HH:mm:ss");
            if (timestamp > 0) {
                registeredDate = formatTimestamp(timestamp);
            }

            pushRegisteredDateText.setText(getString(R.string.details_date) + ": " + registeredDate);
            pushUrlText.setText(getString(R.string.details_push_url) + ": " +
                    prefs.getString("brokerUrl", ""));
            pushClientIdText.setText(getString(R.string.details_push_client_id) + ": " +
                    prefs.getString("ebPushServiceClientId", ""));

            pushUrlText.setVisibility(View.VISIBLE);
            pushClientIdText.setVisibility(View.VISIBLE);
        } else {
            pushRegisteredDateText.setText(getString(R.string.details_push_not_registered));
            pushUrlText.setVisibility(View.GONE);
            pushClientIdText.setVisibility(View.GONE);
        }

        // Holds seconds, possibly fractional, as text. For example, "1.5" becomes 1500 ms. A
        // non-numeric value is logged and shown unchanged.
        String msgDate = prefs.getString("ebPushServiceMsgDate", "");
        if (!msgDate.isEmpty()) {
            try {
                msgDate = formatTimestamp((long) (Double.valueOf(msgDate) * 1000));
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled)
                    Log.e("SafeMove", "Failed to convert push message timestamp (" + msgDate + "): " + e.getMessage());
            }
            pushMessageDateText.setText(getString(R.string.details_date) + ": " + msgDate);
            pushMessageActionText.setText(getString(R.string.details_push_message_action) + ": " +
                    prefs.getString("ebPushServiceMsgAction", ""));
            String checkResult = "";
            // A missing flag is shown as a failed signature check.
            if (prefs.getBoolean("ebPushServiceMsgSignatureCheck", false))
                checkResult = getString(R.string.details_push_message_signature_check_ok);
            else
                checkResult = getString(R.string.details_push_message_signature_check_failed);
            pushSignatureCheckText.setText(checkResult);
            lastMessageLayout.setVisibility(View.VISIBLE);
        } else {
            lastMessageLayout.setVisibility(View.GONE);
        }

        String lastConnectedTime = "";
        String lastDisconnectedTime = "";
        try {
            // Same zero-means-absent rule as the VPN timestamps; connectionTime is reused from
            // that block.
            connectionTime = prefs.getLong("spPushConnectedTS", 0);
            if (connectionTime != 0)
                lastConnectedTime = formatTimestamp(connectionTime);
            connectionTime = prefs.getLong("spPushDisconnectedTS", 0);
            if (connectionTime != 0)
                lastDisconnectedTime = formatTimestamp(connectionTime);
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "Failed to convert push connection timestamp: " + e.getMessage());
        }

        // Push connection state comes from PushConnectionMonitor's local broadcasts. Until one
        // arrives, push is treated as disconnected.
        if (pushConnected) {
            // While connected, the connection-lost line is always hidden.
            pushDisconnectedText.setVisibility(View.GONE);
            if (!lastConnectedTime.isEmpty()) {
                pushLastConnectedText.setText(getString(R.string.details_connected) +
                        ": " + lastConnectedTime);
            } else {
                pushLastConnectedText.setText(getString(R.string.details_never_connected));
            }
        } else {
            // Shown first, then hidden unless both a connected and a disconnected time exist. For
            // example, a disconnected time with no connected time still hides the line.
            pushDisconnectedText.setVisibility(View.VISIBLE);
            if (!lastConnectedTime.isEmpty())
                pushLastConnectedText.setText(getString(R.string.details_connected) +
                        ": " + lastConnectedTime);
            else {
                pushLastConnectedText.setText(getString(R.string.details_never_connected));
                pushDisconnectedText.setVisibility(View.GONE);
            }
            if (!lastDisconnectedTime.isEmpty() && !lastConnectedTime.isEmpty())
                pushDisconnectedText.setText(getString(R.string.details_connection_lost) + ": " + lastDisconnectedTime);
            else pushDisconnectedText.setVisibility(View.GONE);
        }
    }
}
