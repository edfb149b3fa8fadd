package io.dcloud.feature.oauth.google;

/**
 * Helper class that references all resources. <br>
 * <br>
 * Each resource contains the ID of the original resource.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int dcloud_feature_oauth_google_plugin_description = 2131689641;
    }
}
