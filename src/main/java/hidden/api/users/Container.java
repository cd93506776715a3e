package hidden.api.users;

/**
 * A user of the device as listed by the hidden UserManager.getUsers(boolean) (android.content.pm.UserInfo).
 */
public class Container {
    public int userId;
}
