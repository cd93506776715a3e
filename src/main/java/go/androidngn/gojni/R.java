package go.androidngn.gojni;

public final class R {
    private R() {}
}
