package uts.sdk.modules.labUtsAudioPicker;

/**
 * Helper class that references all resources.
 */
public final class R {
    private R() {
    }
}
