/*
 * Robolectric tests of the lock-code paths: the screen receiver that UpdaterService registers
 * reacting to ACTION_USER_PRESENT, LockCodeQuery's dialog and its set-password round trip,
 * MiniMdm's password change through SafeMove's credential confirmation, and RebootActivity's two
 * dialogs. setUp clears MiniMdm's static instance by reflection and resets the static
 * passwordChangePending flag. Both are static, so otherwise one test's context or pending state
 * would reach the next. Each unlock() needs an UpdaterService created earlier in the same test,
 * since its receiver does the lock check.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import net.fenrirel.android.cip.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** J13: the lock code prompt, the confirm-credentials flow and the reboot screen. */
@RunWith(RobolectricTestRunner.class)
public class LockCodeAndRebootTest {
    private Application app;
    private ComponentName admin;
    /**
     * The shadow's owner, active admin, password sufficiency, expiry and reset-token state decide
     * what each unlock does.
     */
    private ShadowDevicePolicyManager dpm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        admin = new ComponentName(app, UpdaterService.DeviceAdmin.class);
        dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        // MiniMdm keeps the context of its first caller; give it this test's application
        Field instance = MiniMdm.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the private static field to null makes the next getInstance build MiniMdm with
        // this test's application.
        instance.set(null, null);
        LockCodeQuery.passwordChangePending = false;
    }

    /**
     * The user unlocks the screen: the ScreenReceiver that UpdaterService registers asks MiniMdm to
     * check the lock. Returns the activity that was started, if any.
     */
    private Intent unlock() {
        // A system broadcast, not a local one; after idling, getNextStartedActivity returns null
        // when nothing was started.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void insufficientLockOpensLockCodeQuery_whichOpensTheSetPasswordScreen() {
        dpm.setDeviceOwner(admin);
        dpm.setActivePasswordSufficient(false);

        Robolectric.buildService(UpdaterService.class).create();
        Intent query = unlock();
        assertEquals(LockCodeQuery.class.getName(), query.getComponent().getClassName());
        // endsWith is used because other text comes before the insufficient-password message in
        // the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.password_insufficient)));

        LockCodeQuery activity = Robolectric.buildActivity(LockCodeQuery.class, query).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lock_code_query_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The set-password screen is started for a result, and passwordChangePending stays true
        // until that result arrives.
        Intent setPassword = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, setPassword.getAction());
        assertTrue(LockCodeQuery.passwordChangePending);

        // RESULT_OK finishes the activity and clears the pending flag, so later unlocks may prompt
        // again.
        shadowOf(activity).receiveResult(setPassword, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertFalse(LockCodeQuery.passwordChangePending);
    }

    @Test
    public void lockCodeQueryOnlyForOwnerWithBadOrExpiredLock_andOneAtATime() {
        Robolectric.buildService(UpdaterService.class).create();
        dpm.setActiveAdmin(admin);
        dpm.setActivePasswordSufficient(false);
        // a plain admin can't check the lock on Android 10+
        assertNull(unlock());

        dpm.setProfileOwner(admin);
        // The profile owner qualifies, but a pending password change suppresses a second query.
        LockCodeQuery.passwordChangePending = true;
        assertNull(unlock());

        LockCodeQuery.passwordChangePending = false;
        dpm.setActivePasswordSufficient(true);
        // A sufficient password expiring a minute from now starts nothing; one that expired a
        // minute ago opens the query with the expiring message.
        dpm.setPasswordExpiration(admin, System.currentTimeMillis() + 60_000);
        assertNull(unlock());
        dpm.setPasswordExpiration(admin, System.currentTimeMillis() - 60_000);
        assertEquals(LockCodeQuery.class.getName(), unlock().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.admin_receiver_password_expiring)));
    }

    @Test
    public void passwordChangeConfirmedByTheUserEndsInTheNewPassword() throws Exception {
        StandIns.install();
        dpm.setDeviceOwner(admin);
        // A secure device lets SafeMove ask the keyguard to confirm the credentials.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);

        // the reset token is not active yet: MiniMdm asks SafeMove to confirm the user's credentials
        MiniMdm.getInstance(app).requestPasswordChange("2580", "");
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(SafeMove.class.getName(), confirm.getComponent().getClassName());
        assertEquals("net.fenrirel.cip.ACTION_CONFIRM_USER_CREDENTIALS", confirm.getAction());
        // The flag is set before SafeMove runs; SafeMove removes the key entirely rather than
        // writing false, as the contains check below shows.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("password_change_ongoing", false));

        SafeMove safeMove = Robolectric.buildActivity(SafeMove.class, confirm).setup().get();
        Intent keyguard = shadowOf(safeMove).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, keyguard.getAction());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("password_change_ongoing"));

        // confirming the credentials activates the token
        dpm.activateResetToken(admin);
        // The token is activated before the result is delivered, so the RESULT_OK leads to the
        // pending "2580" being set as the password.
        shadowOf(safeMove).receiveResult(keyguard, Activity.RESULT_OK, null);
        assertEquals("2580", dpm.getLastSetPassword());
        assertTrue(safeMove.isFinishing());
    }

    @Test
    public void rebootScreenRebootsWithPermission_elseAsksTheUser() {
        // Without the REBOOT permission the dialog asks the user to restart, and OK only finishes
        // the activity.
        RebootActivity without = Robolectric.buildActivity(RebootActivity.class, new Intent(app, RebootActivity.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.restart_device_firewall_please), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(without.isFinishing());

        // With REBOOT granted, OK reboots the device, and "Enable VPN" is the first recorded
        // reboot reason.
        shadowOf(app).grantPermissions("android.permission.REBOOT");
        Robolectric.buildActivity(RebootActivity.class, new Intent(app, RebootActivity.class)).setup();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.restart_device_firewall), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enable VPN", shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons().get(0));
    }
}
