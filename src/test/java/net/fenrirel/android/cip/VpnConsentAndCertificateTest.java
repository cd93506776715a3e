/*
 * Tests VpnServiceDialog, which asks the user for VPN consent, and SafeMoveCertificate, which lets
 * the user pick a certificate alias. ShadowVpnService.setPrepareResult decides whether prepare
 * returns the consent intent or null. The tests answer that intent through the activity shadow
 * after a chosen delay. Outcomes are read from ACTION_VPN_PERMISSION_RESULT broadcasts, from the
 * started-service queue for SafeMoveVpnService and from the used-cert preference.
 * VpnServiceDialog.questionAsked is static and lives across tests, so setUp clears it.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.security.IKeyChainAliasCallback;

import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J15: the VPN consent dialog and the certificate chooser. */
@RunWith(RobolectricTestRunner.class)
public class VpnConsentAndCertificateTest {
    /**
     * Returned by prepare when consent is needed; started activities are matched against its
     * action.
     */
    private static final Intent CONSENT = new Intent("android.net.vpn.PREPARE_CONSENT_STAND_IN");
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // configured: the app reaches the VPN service in the foreground
        new File(app.getFilesDir(), "config.xml").createNewFile();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears the flag so a dialog left asking by an earlier test does not make the next dialog
        // close at once.
        VpnServiceDialog.questionAsked = false;
        ShadowVpnService.setPrepareResult(CONSENT);
    }

    private VpnServiceDialog openDialog() {
        // as SafeMoveVpnService opens it when VpnService.prepare asks for consent
        Intent intent = new Intent(app, VpnServiceDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(VpnServiceDialog.class, intent).setup().get();
    }

    /**
     * Gathers the result code of every permission result broadcast sent so far, in send order; -99
     * marks a broadcast without the extra.
     */
    private List<Integer> permissionResults() {
        List<Integer> codes = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("net.fenrirel.cip.ACTION_VPN_PERMISSION_RESULT".equals(broadcast.getAction())) {
                codes.add(broadcast.getIntExtra("EXTRA_VPN_PERMISSION_RESULT_CODE", -99));
            }
        }
        return codes;
    }

    /**
     * Pops one started service and checks it is SafeMoveVpnService; null means nothing was started
     * since the last call.
     */
    private String nextVpnServiceAction() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return null;
        assertEquals(SafeMoveVpnService.class.getName(), started.getComponent().getClassName());
        return started.getAction();
    }

    /** The user answers the consent dialog after the given time. */
    private void answer(VpnServiceDialog dialog, int result, Duration after) {
        // The dialog must already have launched the consent intent; the looper is idled for the
        // given time before the result comes, so the dialog sees that much time pass.
        Intent consent = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(CONSENT.getAction(), consent.getAction());
        shadowOf(Looper.getMainLooper()).idleFor(after);
        shadowOf(dialog).receiveResult(consent, result, null);
    }

    @Test
    public void consentGivenStartsTheVpnAndIsReported() {
        VpnServiceDialog dialog = openDialog();
        // The flag is set while the dialog waits for an answer and cleared once it has one.
        assertTrue(VpnServiceDialog.questionAsked);
        answer(dialog, Activity.RESULT_OK, Duration.ofSeconds(3));

        // Consent gives one VPN_START for the VPN service and one RESULT_OK broadcast.
        assertEquals("net.fenrirel.cip.VPN_START", nextVpnServiceAction());
        assertEquals(List.of(Activity.RESULT_OK), permissionResults());
        assertFalse(VpnServiceDialog.questionAsked);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void declinedIsReportedWithoutStart_quickCloseWithPermissionStarts_secondDialogCloses() {
        // A refusal after 3 s is reported as RESULT_CANCELED and starts nothing.
        answer(openDialog(), Activity.RESULT_CANCELED, Duration.ofSeconds(3));
        assertNull(nextVpnServiceAction());
        assertEquals(List.of(Activity.RESULT_CANCELED), permissionResults());

        // the system closed the dialog at once, and the permission is there now
        VpnServiceDialog dialog = openDialog();
        // prepare now returns null, meaning the permission exists; a cancel after only 100 ms then
        // counts as a system close and the VPN starts.
        ShadowVpnService.setPrepareResult(null);
        answer(dialog, Activity.RESULT_CANCELED, Duration.ofMillis(100));
        assertEquals("net.fenrirel.cip.VPN_START", nextVpnServiceAction());

        // while one dialog asks, another one closes without asking
        ShadowVpnService.setPrepareResult(CONSENT);
        // The first dialog stays open with the consent intent launched and questionAsked still
        // set, so the second dialog finishes without launching anything.
        VpnServiceDialog first = openDialog();
        assertEquals(CONSENT.getAction(), shadowOf(first).getNextStartedActivityForResult().intent.getAction());
        VpnServiceDialog second = openDialog();
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivityForResult());
    }

    /** The system's certificate chooser, as KeyChain.choosePrivateKeyAlias opens it, with the alias preselected. */
    private IKeyChainAliasCallback chooser(String preselected) {
        // Reads the chooser intent from the started-activity queue and wraps its response binder
        // as the callback; calling alias on it plays the user's pick, and a null alias plays a
        // cancel.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        assertEquals(preselected, chooser.getStringExtra("alias"));
        return IKeyChainAliasCallback.Stub.asInterface((IBinder) chooser.getExtras().getBinder("response"));
    }

    private SafeMoveCertificate openChooser() {
        return Robolectric.buildActivity(SafeMoveCertificate.class, new Intent(app, SafeMoveCertificate.class)).setup().get();
    }

    @Test
    public void chosenCertificateIsStoredAndAChangeStopsTheVpn() throws Exception {
        // A different alias is already stored, so the pick counts as a change.
        prefs.edit().putString("used-cert", "old-cert").commit();
        SafeMoveCertificate activity = openChooser();
        chooser("old-cert").alias("vpn-cert");
        // Idling runs work posted to the main looper from the callback before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("vpn-cert", prefs.getString("used-cert", null));
        // A changed certificate stops the VPN with VPN_STOP.
        assertEquals("net.fenrirel.cip.VPN_STOP", nextVpnServiceAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameCertificateKeepsTheVpn_cancelKeepsTheStoredAlias() throws Exception {
        prefs.edit().putString("used-cert", "vpn-cert").commit();
        openChooser();
        chooser("vpn-cert").alias("vpn-cert");
        // Picking the stored alias again starts no service.
        assertNull(nextVpnServiceAction());

        SafeMoveCertificate cancelled = openChooser();
        // A null alias leaves the stored alias as it is, and the screen still finishes.
        chooser("vpn-cert").alias(null);
        assertEquals("vpn-cert", prefs.getString("used-cert", null));
        assertTrue(cancelled.isFinishing());
    }
}
