package uts.sdk.modules.labUtsGoogleSignin;

/**
 * Helper class that references all resources.
 */
public final class R {
    private R() {
    }
}
