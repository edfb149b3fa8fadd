/*
 * Carries a sign-in outcome: an ID token on success, otherwise an error message and numeric code.
 */
package uts.sdk.modules.labUtsGoogleSignin

import io.dcloud.uts.UTSObject

open class GoogleSignInResult (
    public var idToken: String? = null,
    public var error: String? = null,
    public var code: Number? = null,
) : UTSObject()
