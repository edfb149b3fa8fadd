package uts.sdk.modules.labUtsFileExport;

/**
 * Helper class that references all resources.
 */
public final class R {
    private R() {
    }
}
