package uts.sdk.modules.labUtsPhotoPicker;

/**
 * Helper class that references all resources.
 */
public final class R {
    private R() {
    }
}
