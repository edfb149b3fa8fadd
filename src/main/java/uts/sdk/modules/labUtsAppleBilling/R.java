package uts.sdk.modules.labUtsAppleBilling;

/**
 * Helper class that references all resources.
 */
public final class R {
    private R() {
    }
}
