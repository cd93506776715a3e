/*
 * Robolectric tests that DetailsActivity fills its lines from stored preferences, the VPN client
 * certificate and the Wi-Fi address when it opens, then updates its VPN counters, push lines and
 * state lines from later broadcasts. setUp leaves an empty conf/policy.xml and an active device
 * admin so the VPN section exists. Each test seeds preferences, the key store or the push monitor
 * before open(), because the screen reads them while it is set up. VPN broadcasts go through
 * local(), which drains the main looper so receivers have run before the next assertion. open()
 * must come before text() or any visibility check, since both use the details field.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.fenrirel.android.cip.stubs.StandIns;
import net.fenrirel.android.cip.testing.TestPki;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** J7: the details screen shows what the app keeps in prefs and what the VPN and push broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    private Application app;
    /**
     * Set only by open(); text() and the visibility checks dereference it, so calling them before
     * open() throws a NullPointerException.
     */
    private DetailsActivity details;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a VPN policy and an active device admin: the VPN section is shown
        new File(app.getFilesDir(), "conf").mkdirs();
        // createNewFile needs the conf directory made on the line before; without it the call
        // throws an IOException.
        new File(app.getFilesDir(), "conf/policy.xml").createNewFile();
        // Making UpdaterService.DeviceAdmin the active admin is the second condition, with the
        // policy file, for the VPN section to appear.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, UpdaterService.DeviceAdmin.class));
    }

    /**
     * setup() runs create, start, resume and visible, so whatever was seeded before this call is
     * what the screen reads.
     */
    private DetailsActivity open() {
        // as the drawer item R.id.details opens it
        details = Robolectric.buildActivity(DetailsActivity.class, new Intent(app, DetailsActivity.class)).setup().get();
        return details;
    }

    /**
     * LocalBroadcastManager delivers through the main looper; idling it here runs the receivers,
     * so assertions made right after see the updated views.
     */
    private void local(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // The cast fails with a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static String time(long millis) {
        // Formats with the JVM's default time zone and a US locale; the assertions expect the
        // screen to use the same pattern, e.g. 1_700_000_000_000L becomes that instant's local
        // time as "yyyy-MM-dd HH:mm:ss".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static Intent vpnStatus(int ike, int ipsec) {
        // Builds the status broadcast with version "5.1", the IKEv2 title passed as a string
        // resource id rather than as text, and the given IKE and IPsec counts.
        return new Intent("net.fenrirel.cip.ACTION_VPN_STATUS").putExtra("EXTRA_VPN_VERSION", "5.1")
                .putExtra("EXTRA_VPN_TITLE", R.string.vpn_type_ikev2)
                .putExtra("EXTRA_IKE_COUNT", ike).putExtra("EXTRA_IPSEC_COUNT", ipsec);
    }

    @Test
    public void detailsShowPrefsCertificateNetworkAndVpnBroadcasts() throws Exception {
        // Milliseconds since the epoch; it is stored as spVpnConnectedTS and expected back on the
        // "Connected:" line through time().
        long vpnUp = 1_700_000_000_000L;
        // commit() writes synchronously, so every value is in place before open() reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("errorMessages", new HashSet<>(Arrays.asList("Error 304")))
                .putLong("spVpnConnectedTS", vpnUp)
                .putString("current_config_profile", "Office")
                .putString(".safemove", "2024.06")
                .putString("ebPushServiceRegisteredDate", "01-02-2024 10:00:00")
                .putString("brokerUrl", "ssl://broker.invalid:8883")
                .putString("ebPushServiceClientId", "client-42")
                .putString("ebPushServiceMsgDate", "1700000100")
                .putString("ebPushServiceMsgAction", "echo")
                .putBoolean("ebPushServiceMsgSignatureCheck", true)
                .commit();
        // the VPN key and certificate, as an import or enrolment leaves them in the key store
        StandIns.install();
        // The certificate made for this key has the subject CN=vpn-client, which is what the
        // certificate line is expected to show.
        KeyPair keys = TestPki.newKeyPair();
        KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) initialises the key store without an input stream; setEntry needs the store
        // loaded first.
        androidKeyStore.load(null);
        androidKeyStore.setEntry("SafeMoveVPN", new KeyStore.PrivateKeyEntry(keys.getPrivate(),
                new Certificate[] {new TestPki("Test CA").sign(keys.getPublic(), "vpn-client", false, false)}), null);
        // Runs after the entry has been written, so the refresh sees the new key and certificate
        // before the screen is opened.
        SafeMoveKeyStore.getInstance(app).refreshKeyStoreAndRestartVpn();
        // on Wi-Fi
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Records every locally broadcast status query, so the test can check that opening the
        // screen asks the VPN service for its state exactly once.
        List<String> queries = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                queries.add(intent.getAction());
            }
        }, new IntentFilter("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY"));

        open();
        // The query is delivered through the main looper, so queries stays empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY"), queries);
        // One message is stored, and the expected text is that message followed by a newline.
        assertEquals("Error 304\n", text(R.id.details_error_messages));
        assertEquals("Configuration profile: Office", text(R.id.details_current_config_profile));
        // The leading space is part of the expected text for the ".safemove" value "2024.06".
        assertEquals(" 2024.06", text(R.id.details_mdm_config_version));
        assertEquals("CN=vpn-client", text(R.id.details_cert_info));
        assertEquals("Local IP address: 192.168.1.20", text(R.id.details_local_ip));
        assertEquals("Connected: " + time(vpnUp), text(R.id.details_vpn_last_connected));
        assertEquals("Server: ssl://broker.invalid:8883", text(R.id.details_push_url));
        assertEquals("Client ID: client-42", text(R.id.details_push_client_id));
        // ebPushServiceMsgDate is stored in seconds ("1700000100"), but the expected line uses
        // 1_700_000_100_000 ms, so the screen scales the value by 1000 before formatting it.
        assertEquals("Date: " + time(1_700_000_100_000L), text(R.id.details_push_message_date));
        assertEquals("Action: echo", text(R.id.details_push_message_action));
        assertEquals("Signature check passed", text(R.id.details_push_message_signature_check));

        // the VPN service's state and status replies
        local(new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS")
                .putExtra("EXTRA_VPN_SERVICE_STATE", SafeMoveVpnService.VpnState.VPN_CONNECTED));
        // The VPN_CONNECTED state is sent first; the status (1, 2) then sets the title to the
        // IKEv2 title plus ":5.1", the counts to "1" and "2", and hides the disconnected line.
        local(vpnStatus(1, 2));
        assertEquals(app.getString(R.string.vpn_type_ikev2) + ":5.1", text(R.id.networkTitle));
        assertEquals("1", text(R.id.ikeSasText));
        assertEquals("2", text(R.id.ipsecSasText));
        assertEquals(View.GONE, details.findViewById(R.id.details_vpn_disconnected).getVisibility());
    }

    @Test
    public void countsFollowEitherChange_andPushLinesFollowThePushState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A VPN connect time is stored, but only the push lines are checked against stored times
        // in this test.
        prefs.edit().putLong("spVpnConnectedTS", 1_700_000_000_000L).commit();
        // push went down once and is up again; UpdaterService keeps this monitor
        PushConnectionMonitor pushMonitor = new PushConnectionMonitor(app);
        // onReceive is called directly rather than through a broadcast, so each push event takes
        // effect at once and in order.
        pushMonitor.onReceive(app, new Intent("com.bittium.push.action.DISCONNECTED"));
        // Moves the Robolectric clock forward one minute, so the reconnect time comes after the
        // disconnect time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        pushMonitor.onReceive(app, new Intent("com.bittium.push.action.CONNECTED"));

        // the monitor answers the screen's query: connected, so no "connection lost" line
        open();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected time is read back from spPushConnectedTS, written by the monitor on
        // CONNECTED, rather than fixed in the test.
        assertEquals("Connected: " + time(prefs.getLong("spPushConnectedTS", 0)), text(R.id.details_push_last_connected));
        assertEquals(View.GONE, details.findViewById(R.id.details_push_disconnected).getVisibility());
        // A disconnect that arrives while the screen is open is expected to reach it and show
        // "Connection lost:" with spPushDisconnectedTS.
        pushMonitor.onReceive(app, new Intent("com.bittium.push.action.DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection lost: " + time(prefs.getLong("spPushDisconnectedTS", 0)), text(R.id.details_push_disconnected));

        local(new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS")
                .putExtra("EXTRA_VPN_SERVICE_STATE", SafeMoveVpnService.VpnState.VPN_CONNECTED));
        // only the IPsec count changes
        local(vpnStatus(1, 2));
        // Only the IPsec count differs from the previous status, and the view still updates, so a
        // change in either count refreshes the counters.
        local(vpnStatus(1, 3));
        assertEquals("3", text(R.id.ipsecSasText));

        // an error state replaces the counters with the error line
        local(new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS")
                .putExtra("EXTRA_VPN_SERVICE_STATE", SafeMoveVpnService.VpnState.ERROR));
        // After ERROR the IKE count reads "0" and the disconnected line takes the place of the
        // counters.
        assertEquals("0", text(R.id.ikeSasText));
        assertTrue(text(R.id.details_vpn_disconnected).startsWith("Connection error: "));
    }
}
