package net.fenrirel.android.cip;

/**
 * PasswordDialog reads the title and minimum length, then reports the password or the
 * cancellation.
 */
public interface PasswordCallback {
    public void onPasswordEntered(String password);
    public String getTitle();
    public int getMinLength();
    public void onCancelled();
}
