package net.fenrirel.android.cip;

/**
 * PasswordDialog reads the title (the error message) and minimum length, then reports the password or the
 * cancellation.
 */
public interface PasswordCallback {
    public void onPasswordEntered(String password);
    public String getErrorMessage();
    public int getMinLength();
    public void onCancelled();
}
