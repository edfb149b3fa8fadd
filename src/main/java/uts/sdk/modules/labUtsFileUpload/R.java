package uts.sdk.modules.labUtsFileUpload;

/**
 * Helper class that references all resources.
 */
public final class R {
    private R() {
    }
}
