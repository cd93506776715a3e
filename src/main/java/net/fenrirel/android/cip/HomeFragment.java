/*
 * Shows the state of the VPN tunnel, the push connection and the active network on one screen, and
 * lets the user choose whether the VPN starts on launch. onViewCreated finds every widget, then
 * updateInitialState seeds the switch and broadcasts a VPN status query, then updateHomeScreen
 * reads the activity's VPN and push state, the config files, device-admin status and network info.
 * It drives updateVpnState, updatePushState and updateNetworkIcon from those values. Later
 * refreshes come through scheduleUpdate, which reaches updateHomeScreen on the UI thread only
 * while setUserVisibleHint has marked the fragment visible. Toggling the switch stores the
 * "start_vpn_on_start" preference and sends status queries, once at once and once two seconds
 * later.
 */
package net.fenrirel.android.cip;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import java.util.Locale;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

/**
 * Home screen fragment showing VPN, push and network state.
 */
public class HomeFragment extends androidx.fragment.app.Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Null until onViewCreated runs; updateHomeScreen returns early while it is null, so a refresh
     * that arrives before the view exists changes nothing.
     */
    private View rootView;
    private Group groupError;
    private AppCompatTextView vpnInfoText;
    private AppCompatTextView pushInfoText;
    private AppCompatTextView featureInfo;
    private AppCompatTextView operatorInfo;
    private AppCompatTextView networkInfo;
    private AppCompatTextView errorText;
    private AppCompatTextView vpnType;
    private ToggleButton vpnSwitch;
    private ProgressBar pushProgress;
    private ProgressBar vpnProgress;
    private ImageView vpnConnectedIcon;
    private ImageView vpnDisconnectedIcon;
    private ImageView pushConnectedIcon;
    private ImageView pushDisconnectedIcon;
    private ImageView pushIconPhone;
    private ImageView pushIconCloud;
    private ImageView vpnIconPhone;
    private ImageView vpnIconServer;
    private ImageView networkIcon;
    private ImageView networkProven;
    private ImageView pushProven;
    private ImageView vpnProven;
    /**
     * Default SharedPreferences, assigned in onViewCreated; the keys read from it here are
     * "start_vpn_on_start", "device_admin_required" and "restartNeeded".
     */
    private SharedPreferences preferences = null;

    public HomeFragment() {
        //required empty constructor
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters, and the
        // fragment framework attaches the view itself.
        return inflater.inflate(R.layout.fragment_home_screen, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        this.rootView = rootView;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        this.rootView = rootView;
        // Widgets are looked up through the activity's view hierarchy, so these lookups succeed
        // only once the fragment's view is attached to the activity.
        vpnProgress = getActivity().findViewById(R.id.vpnProgress);
        pushProgress = getActivity().findViewById(R.id.pushProgress);
        vpnSwitch = getActivity().findViewById(R.id.vpnSwitch);
        // Registered before updateInitialState, so its setChecked call reaches onCheckedChanged
        // whenever it changes the switch's current state.
        vpnSwitch.setOnCheckedChangeListener(this);
        pushInfoText = getActivity().findViewById(R.id.pushInfoText);
        vpnInfoText = getActivity().findViewById(R.id.vpnInfoText);
        featureInfo = getActivity().findViewById(R.id.featureInfo);
        operatorInfo = getActivity().findViewById(R.id.operatorInfo);
        networkInfo = getActivity().findViewById(R.id.networkInfo);
        errorText = getActivity().findViewById(R.id.errorText);
        // Lets long error text scroll inside its view; updateHomeScreen swaps in
        // LinkMovementMethod when it shows the not-configured note with links.
        errorText.setMovementMethod(new ScrollingMovementMethod());
        vpnConnectedIcon = getActivity().findViewById(R.id.vpnConnectedIcon);
        vpnDisconnectedIcon = getActivity().findViewById(R.id.vpnDisconnectedIcon);
        pushConnectedIcon = getActivity().findViewById(R.id.pushConnectedIcon);
        pushDisconnectedIcon = getActivity().findViewById(R.id.pushDisconnectedIcon);
        vpnIconPhone = getActivity().findViewById(R.id.vpnIconPhone);
        vpnIconServer = getActivity().findViewById(R.id.vpnIconServer);
        pushIconPhone = getActivity().findViewById(R.id.pushIconPhone);
        pushIconCloud = getActivity().findViewById(R.id.pushIconCloud);
        networkIcon = getActivity().findViewById(R.id.networkIcon);
        networkProven = getActivity().findViewById(R.id.networkProven);
        pushProven = getActivity().findViewById(R.id.pushProven);
        vpnProven = getActivity().findViewById(R.id.vpnProven);
        vpnType = getActivity().findViewById(R.id.vpnType);
        groupError = getActivity().findViewById(R.id.groupError);
        // The initial state runs first; updateHomeScreen then resets the switch from the stored
        // preference and sets all status widgets.
        updateInitialState();
        updateHomeScreen();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored so refreshTask can skip refreshes while the fragment is not visible to the user.
        visible = isVisibleToUser;
        if (isVisibleToUser) {
            updateHomeScreen();
        }
    }

    private void updateInitialState() {
        // Tints both spinners with the app theme color; SRC_IN keeps the drawable's shape and
        // replaces its color.
        vpnProgress.getIndeterminateDrawable().setColorFilter(AppTheme.getThemeColor(getContext()), android.graphics.PorterDuff.Mode.SRC_IN);
        pushProgress.getIndeterminateDrawable().setColorFilter(AppTheme.getThemeColor(getContext()), android.graphics.PorterDuff.Mode.SRC_IN);

        Context context = getActivity().getApplicationContext();
        // set initial state of VPN switch
        boolean startOnBoot;
        // With no user choice stored, the config default decides: for example, a config default of
        // true and no saved key leaves the switch checked. Because the listener is already set,
        // that change fires onCheckedChanged, which then saves the value as the user's preference.
        if (!preferences.contains("start_vpn_on_start")) {
            // use pre-configured default if no user setting is available
            startOnBoot = ConfigStore.getInstance(context).getBoolean("start_vpn_on_start_default_value", false);
        } else {
            // use custom setting from SharedPreferences
            startOnBoot = preferences.getBoolean("start_vpn_on_start", false);
        }
        vpnSwitch.setChecked(startOnBoot);

        // Switch visibility is only adjusted when a config file exists; without one the switch
        // keeps whatever visibility it already had.
        if (SafeMoveUtils.hasAnyConfigFile(context)) {
            if (SafeMoveUtils.isAlwaysOnVpnEnabled(context)) {
                // always-on VPN is enabled, remove button VPN is always enabled anyhow
                vpnSwitch.setVisibility(View.INVISIBLE);
            }

            // remove VPN switch button if not allowed to bypass VPN
            if (!ConfigStore.getInstance(context).getBoolean("allow_vpn_bypass")) {
                vpnSwitch.setVisibility(View.INVISIBLE);
            }
        }

        // Intent for status request
        Intent requestVpnServiceStatusIntent = new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY");
        // send local broadcast to all registered listeners
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(requestVpnServiceStatusIntent);
    }

    /**
     * Sends the same local status-query broadcast as the end of updateInitialState; nothing here
     * waits for a reply.
     */
    private void requestVpnStatus() {
        // Intent for status request
        Intent requestVpnServiceStatusIntent = new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY");
        // send local broadcast to all registered listeners
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(requestVpnServiceStatusIntent);
    }

    /**
     * Rebuilds the whole screen from current state. It derives an effective VPN state (cert
     * missing forces not-configured), picks an error or normal VPN display from config and admin
     * checks, then fills the network row. Later steps can override earlier ones: no network and a
     * pending restart both replace the VPN display set above.
     */
    private void updateHomeScreen() {
        SafeMove sm = (SafeMove)getActivity();
        // getActivity() is null once the fragment is detached, which makes this a no-op; an
        // attached activity that is not a SafeMove would fail the cast.
        if (sm == null) {
            return;
        }

        if (rootView == null) {
            return;
        }

        Context applicationContext = getActivity().getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        DevicePolicyManager dpm = (DevicePolicyManager)applicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiManager = (WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);
        ConfigStore configStore = ConfigStore.getInstance(applicationContext);
        ComponentName dm = new ComponentName(applicationContext, UpdaterService.DeviceAdmin.class);

        boolean hasXmlConfig = SafeMoveUtils.hasConfigXml(applicationContext);
        boolean isAdminRequired = preferences.getBoolean("device_admin_required", true);
        // Any of the three forms of device management counts as admin: an active admin component,
        // device owner or profile owner.
        boolean isDeviceAdmin = dpm.isAdminActive(dm) || dpm.isDeviceOwnerApp(applicationContext.getPackageName()) || dpm.isProfileOwnerApp(applicationContext.getPackageName());
        boolean hasValidConfig = SafeMoveUtils.hasAnyConfigFile(applicationContext);
        String certCn = SafeMoveKeyStore.getInstance(applicationContext).getCertificateSubject();
        SafeMoveVpnService.VpnState vpnState = sm.getVpnState();

        vpnType.setText(sm.getVpnTypeTitleRes());

        // no certificate available: treat VPN as not configured
        if (certCn == null || certCn.isEmpty()) {
            // An empty or missing certificate subject overrides whatever state the activity
            // reports.
            vpnState = SafeMoveVpnService.VpnState.VPN_NOT_CONFIGURED;
        }

        // update push connection state
        if (sm.isPushConnected()) {
            pushInfoText.setText(R.string.home_connected);
        } else {
            pushInfoText.setText(R.string.home_disconnected);
        }
        pushInfoText.setVisibility(View.VISIBLE);
        updatePushState(sm.isPushConnected());

        // sync switch button state with current setting
        boolean startOnBoot = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("start_vpn_on_start", false);
        // Unlike updateInitialState, this falls back to false rather than the config default when
        // no preference is stored. A change of state here also fires onCheckedChanged.
        vpnSwitch.setChecked(startOnBoot);

        // Bypass permission decides visibility first; an active always-on VPN then hides the
        // switch regardless of bypass.
        if (hasValidConfig) {
            if (configStore.getBoolean("allow_vpn_bypass")) {
                // always show VPN switch if allowed to bypass VPN
                vpnSwitch.setVisibility(View.VISIBLE);
            } else if (!configStore.getBoolean("allow_vpn_bypass")) {
                // remove VPN switch button if not allowed to bypass VPN
                vpnSwitch.setVisibility(View.INVISIBLE);
            }

            if (SafeMoveUtils.isAlwaysOnVpnEnabled(applicationContext)) {
                // always-on VPN is enabled, remove button VPN is always enabled anyhow
                vpnSwitch.setVisibility(View.INVISIBLE);
            }
        }

        // Equivalent to hasValidConfig && (isDeviceAdmin || !isAdminRequired) being false.
        // Example: a config file present, admin required and not active gives false inside, so the
        // admin explanation error is shown.
        if (!(hasValidConfig && isDeviceAdmin || hasValidConfig && !isAdminRequired)) {
            // configuration missing, or device admin required but not active
            if (!hasValidConfig && !hasXmlConfig) {
                // no VPN configured i.e. vpn is not possible
                errorText.setText(Html.fromHtml(getString(R.string.notConfiguredNote)));
                // Makes the links in the HTML note clickable, replacing the scrolling movement
                // method set in onViewCreated.
                errorText.setMovementMethod(LinkMovementMethod.getInstance());
                vpnState = SafeMoveVpnService.VpnState.ERROR;
                updateVpnState(vpnState, true);
            } else if (hasValidConfig && isAdminRequired) {
                // configured, but device admin required for connecting, display extra error msg
                errorText.setText(getString(R.string.admin_extra_explanation_string));
                vpnState = SafeMoveVpnService.VpnState.ERROR;
                updateVpnState(vpnState, true);
            } else {
                // Inside this block, the two earlier branches leave only the case with no config
                // file from hasAnyConfigFile but an XML config present.
                if (vpnState != SafeMoveVpnService.VpnState.ERROR) {
                    // show the VPN as not configured
                    vpnInfoText.setText(R.string.home_vpn_not_configured);
                    // ERROR with isError false keeps the normal VPN row and shows the disconnected
                    // icon rather than the error group.
                    updateVpnState(SafeMoveVpnService.VpnState.ERROR, false);
                } else {
                    // VPN has encountered an error, return to ERROR state
                    errorText.setText(R.string.vpn_connection_error_message_long);
                    vpnState = SafeMoveVpnService.VpnState.ERROR;
                    updateVpnState(vpnState, true);
                }
            }

        } else {
            // Reached only with a config and the admin requirement met. ERROR uses the error
            // group; every other state shows its text in the normal VPN row.
            switch (vpnState) {
                case ERROR:
                    errorText.setText(R.string.vpn_connection_error_message_long);
                    vpnState = SafeMoveVpnService.VpnState.ERROR;
                    updateVpnState(vpnState, true);
                    break;
                case VPN_CONNECTED:
                    vpnInfoText.setText(R.string.home_connected);
                    updateVpnState(vpnState, false);
                    break;
                case VPN_CONNECTING:
                    vpnInfoText.setText(R.string.home_connecting);
                    updateVpnState(vpnState, false);
                    break;
                case VPN_NOT_CONFIGURED:
                    vpnInfoText.setText(R.string.home_vpn_not_configured);
                    updateVpnState(vpnState, false);
                    break;
                case VPN_DISCONNECTING:
                    vpnInfoText.setText(R.string.home_disconnecting);
                    updateVpnState(vpnState, false);
                    break;
                case VPN_DISCONNECTED:
                    vpnInfoText.setText(R.string.home_disconnected);
                    updateVpnState(vpnState, false);
                    break;
                case NETWORK_ERROR:
                    vpnInfoText.setText(R.string.vpn_connection_error_title);
                    updateVpnState(vpnState, false);
                    break;
            }
        }

        // update network type information
        String connectionType = "";
        // Passed to updateNetworkIcon, which picks the wifi icon only for 1.
        int networkType = 0;   // 1 = WLAN, else = mobile data
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        String operatorName = telephonyManager.getNetworkOperatorName();
        // Acts as the no-network marker: it stays unchanged only when there is no active network,
        // which the check below detects.
        String networkTypeName = getString(R.string.vpnConnectionNotAvailable);
        if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // The trailing space is carried into the uppercased label shown in featureInfo.
            networkTypeName = getContext().getResources().getString(R.string.featuresWlan) + " ";
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // On wifi, the SSID replaces the mobile operator name, and the platform's
                    // "<unknown ssid>" placeholder is shown as blank.
                    operatorName = SafeMoveUtils.getCurrentSsid(wifiManager, wifiInfo);
                    if (operatorName.equalsIgnoreCase("<unknown ssid>"))
                        operatorName = "";
                }
            }
            networkType = 1;
        } else if (activeNetworkInfo != null) {
            // connectionType is only filled for non-wifi networks; on wifi networkInfo shows an
            // empty string.
            connectionType = SafeMoveUtils.getNetworkTypeString(applicationContext, telephonyManager);
            networkTypeName = "Mobile Data ";
        }

        operatorInfo.setText(operatorName);
        // Locale.US keeps uppercasing independent of the device language, so locale-specific case
        // rules do not alter the label.
        featureInfo.setText(networkTypeName.toUpperCase(Locale.US));
        networkInfo.setText(connectionType.toUpperCase(Locale.US));

        if (networkTypeName.equals(getString(R.string.vpnConnectionNotAvailable))) {
            // no network available
            vpnInfoText.setText(R.string.home_disconnected);
            // With no network, the VPN row is forced to the disconnected display, even if the
            // switch above showed an error group.
            updateVpnState(SafeMoveVpnService.VpnState.ERROR, false);
            updateNetworkIcon(false, networkType);
        } else {
            updateNetworkIcon(true, networkType);
        }

        // check if a restart is needed for the firewall to take effect
        if (preferences.getBoolean("restartNeeded", false)) {
            // Checked last, so a pending restart overrides every VPN display set earlier in this
            // method.
            updateVpnState(SafeMoveVpnService.VpnState.ERROR, true);
            errorText.setText(R.string.restart_device_firewall_please);
        }
    }

    /*
     * Changes state of GUI depending on the VPN connection state.
     */
    private void updateVpnState(SafeMoveVpnService.VpnState vpnState, final boolean isError) {
        // With isError true, vpnState is ignored: the whole VPN row is hidden and only the error
        // group shows.
        if (isError) {
            // Show error message
            vpnSwitch.setVisibility(View.INVISIBLE);
            vpnInfoText.setVisibility(View.INVISIBLE);
            vpnIconServer.setVisibility(View.INVISIBLE);
            vpnIconPhone.setVisibility(View.INVISIBLE);

            vpnProgress.setVisibility(View.INVISIBLE);
            vpnDisconnectedIcon.setVisibility(View.INVISIBLE);
            vpnConnectedIcon.setVisibility(View.INVISIBLE);
            vpnProven.setVisibility(View.INVISIBLE);
            groupError.setVisibility(View.VISIBLE);

        } else {

            // hide error message if there is one
            groupError.setVisibility(View.GONE);

            vpnInfoText.setVisibility(View.VISIBLE);
            vpnIconPhone.setVisibility(View.VISIBLE);
            vpnIconServer.setVisibility(View.VISIBLE);

            // Exactly one of spinner, connected icon and disconnected icon ends up visible for
            // each state; states not matched here, such as ERROR or NOT_CONFIGURED, get the
            // disconnected icon.
            if (vpnState == SafeMoveVpnService.VpnState.VPN_CONNECTED) {
                vpnProgress.setVisibility(View.INVISIBLE);
                vpnDisconnectedIcon.setVisibility(View.INVISIBLE);
                vpnConnectedIcon.setVisibility(View.VISIBLE);
            } else if (vpnState == SafeMoveVpnService.VpnState.VPN_DISCONNECTING || vpnState == SafeMoveVpnService.VpnState.VPN_DISCONNECTED) {
                vpnProgress.setVisibility(View.INVISIBLE);
                vpnConnectedIcon.setVisibility(View.INVISIBLE);
                vpnDisconnectedIcon.setVisibility(View.VISIBLE);
            } else if (vpnState == SafeMoveVpnService.VpnState.VPN_CONNECTING) {
                vpnConnectedIcon.setVisibility(View.INVISIBLE);
                vpnDisconnectedIcon.setVisibility(View.INVISIBLE);
                vpnProgress.setVisibility(View.VISIBLE);
            } else {
                // any other state: show disconnected icon
                vpnConnectedIcon.setVisibility(View.INVISIBLE);
                vpnProgress.setVisibility(View.INVISIBLE);
                vpnDisconnectedIcon.setVisibility(View.VISIBLE);
            }

            // The phone and server icons are tinted and the proven mark shown only for a connected
            // VPN; every other state clears the tint.
            if (vpnState == SafeMoveVpnService.VpnState.VPN_CONNECTED) {
                int themeColor = AppTheme.getThemeColor(getContext());
                vpnIconPhone.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                vpnIconServer.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                vpnProven.setVisibility(View.VISIBLE);
            } else {
                vpnIconPhone.clearColorFilter();
                vpnIconServer.clearColorFilter();
                vpnProven.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Without a network, the icon is always the untinted cellular image, whatever networkType
     * says, and the proven mark is hidden.
     */
    private void updateNetworkIcon(boolean isConnected, int networkType) {
        if (!isConnected) {
            // clear tint to set image to default color
            networkIcon.clearColorFilter();
            networkIcon.setImageResource(R.drawable.ic_darkgrey_cellular);
            networkProven.setVisibility(View.INVISIBLE);
            return;
        }

        if (networkType == 1) {
            // wlan
            networkIcon.setImageResource(R.drawable.ic_darkgrey_wifi);
        } else {
            // mobile data
            networkIcon.setImageResource(R.drawable.ic_darkgrey_cellular);
        }

        // A connected network of either type gets the theme tint and the proven mark.
        int themeColor = AppTheme.getThemeColor(getContext());
        networkIcon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        networkProven.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors the connected or disconnected branches of updateVpnState for the push row; the push
     * spinner is hidden in both cases.
     */
    private void updatePushState(boolean isConnected) {

        if (isConnected) {
            pushProgress.setVisibility(View.INVISIBLE);
            pushDisconnectedIcon.setVisibility(View.INVISIBLE);
            pushConnectedIcon.setVisibility(View.VISIBLE);
            pushProven.setVisibility(View.VISIBLE);

            int themeColor = AppTheme.getThemeColor(getContext());
            pushIconPhone.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            pushIconCloud.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            pushProgress.setVisibility(View.INVISIBLE);
            pushConnectedIcon.setVisibility(View.INVISIBLE);
            pushDisconnectedIcon.setVisibility(View.VISIBLE);
            pushProven.setVisibility(View.INVISIBLE);
            pushIconPhone.clearColorFilter();
            pushIconCloud.clearColorFilter();
        }
    }

    /**
     * Can be called from any thread; the refresh is posted to the UI thread, and nothing happens
     * once the fragment is detached.
     */
    public void scheduleUpdate() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(refreshTask);
    }

    /**
     * Visibility is checked when the task runs, not when it is posted, so a refresh queued just
     * before the fragment is hidden is dropped.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!visible) {
                return;
            }
            updateHomeScreen();
        }
    };

    /**
     * False until setUserVisibleHint(true) arrives, so scheduleUpdate has no effect before then.
     */
    private boolean visible = false;

    /**
     * Fires for user taps and also for setChecked calls that change the state in
     * updateInitialState and updateHomeScreen.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (getActivity() == null) {
            return;
        }

        // update saved preferences with new value
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("start_vpn_on_start", isChecked).apply();

        // Queries status right away, then again in the delayed task below, so the service's
        // reaction to the changed preference can be picked up.
        requestVpnStatus();

        // disable button for two seconds
        buttonView.setEnabled(false);
        // The posted task keeps a reference to the button and runs after 2000 ms on the main
        // thread, even if the fragment has been detached by then.
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                buttonView.setEnabled(true);
                requestVpnStatus();
            }
        }, 2000);
    }
}
