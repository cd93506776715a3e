package app.playservices.common;

import android.content.Intent;

/**
 * Exception that can be resolved by launching an intent.
 */
public class ResolvableException extends Exception {
    private final Intent intent;

    public ResolvableException(String error, Intent resolutionIntent) {
        super(error);
        this.intent = resolutionIntent;
    }

    public Intent getIntent() {
        return new Intent(intent);
    }
}
