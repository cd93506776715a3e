/*
 * Holds one string constant, and the private constructor prevents creating instances.
 */
package app.playservices.common;

@com.google.android.gms.common.annotation.a_2
@com.google.android.gms.common.internal.a_2
final class ProguardCanary {
    @com.google.android.gms.common.annotation.a_2
    static final String PROGUARD_CANARY = "gms_proguard_canary";

    private ProguardCanary() {
    }
}
