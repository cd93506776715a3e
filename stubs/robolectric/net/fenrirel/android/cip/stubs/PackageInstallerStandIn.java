package net.fenrirel.android.cip.stubs;

import android.content.pm.PackageInstaller;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for the platform's package installer service, which is safe for the app's parallel
 * install threads: Robolectric's PackageInstaller, with its sessions created, opened and finished
 * one at a time.
 */
@Implements(PackageInstaller.class)
public class PackageInstallerStandIn extends ShadowPackageInstaller {
    @Implementation
    @Override
    protected synchronized int createSession(PackageInstaller.SessionParams params) throws IOException {
        return super.createSession(params);
    }

    @Implementation
    @Override
    protected synchronized PackageInstaller.Session openSession(int sessionId) throws IOException {
        return super.openSession(sessionId);
    }

    @Override
    public synchronized void setSessionSucceeds(int sessionId) {
        super.setSessionSucceeds(sessionId);
    }
}
