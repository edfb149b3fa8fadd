package uts.sdk.modules.labUtsGoogleBilling;

/**
 * Helper class that references all resources.
 */
public final class R {
    private R() {
    }
}
