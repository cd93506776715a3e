package net.fenrirel.android.cip.stubs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device policy calls that Robolectric's DevicePolicyManager leaves to the absent
 * system service: user CA certificates, the device owner's lock screen info and the managed
 * profile's name and state; affiliation ids come back as a copy, as the system service returns
 * them. The values are kept here, for the device; {@link StandIns#install()} clears them.
 */
@Implements(DevicePolicyManager.class)
public class DevicePolicyManagerStandIn extends ShadowDevicePolicyManager {
    public static final List<byte[]> caCerts = Collections.synchronizedList(new ArrayList<>());
    public static volatile CharSequence lockScreenInfo;
    public static volatile String profileName;
    public static volatile boolean profileEnabled;

    static void clear() {
        caCerts.clear();
        lockScreenInfo = null;
        profileName = null;
        profileEnabled = false;
    }

    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
        caCerts.add(certBuffer);
        return true;
    }

    @Implementation
    protected List<byte[]> getInstalledCaCerts(ComponentName admin) {
        return new ArrayList<>(caCerts);
    }

    @Implementation
    protected void uninstallAllUserCaCerts(ComponentName admin) {
        caCerts.clear();
    }

    @Implementation
    protected void setDeviceOwnerLockScreenInfo(ComponentName admin, CharSequence info) {
        lockScreenInfo = info;
    }

    @Implementation
    protected CharSequence getDeviceOwnerLockScreenInfo() {
        return lockScreenInfo;
    }

    @Implementation
    protected void setProfileName(ComponentName admin, String name) {
        profileName = name;
    }

    @Implementation
    protected void setProfileEnabled(ComponentName admin) {
        profileEnabled = true;
    }

    @Implementation
    protected Set<String> getAffiliationIds(ComponentName admin) {
        return new HashSet<>(super.getAffiliationIds(admin));
    }
}
