package uts.sdk.modules.labUtsVideoPicker;

/**
 * Helper class that references all resources.
 */
public final class R {
    private R() {
    }
}
