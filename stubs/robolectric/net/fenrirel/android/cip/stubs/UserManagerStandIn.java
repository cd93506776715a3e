package net.fenrirel.android.cip.stubs;

import android.content.pm.UserInfo;
import android.os.UserManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUserManager;

/**
 * Stand-in for the hidden UserManager.getUsers(boolean), which Robolectric leaves to the absent
 * system service: the device's users as Robolectric's UserManager keeps them.
 */
@Implements(UserManager.class)
public class UserManagerStandIn extends ShadowUserManager {
    @Implementation
    protected List<UserInfo> getUsers(boolean excludeDying) {
        return getUsers();
    }
}
