package app.model.container;

/**
 * A container (user profile) of the device, as the hidden android.content.pm.UserInfo: its user
 * id and name.
 */
public class Container {
    public int id;
    public String name;
}
