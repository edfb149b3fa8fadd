/*
 * Launches Google sign-in from the app's activity and delivers the ID token, or an error, to one
 * callback. signIn validates input, installs an activity-result hook once, stores the callback in
 * pendingCallback and starts the sign-in intent; the hook later matches REQUEST_CODE, reads the
 * account from the returned intent and passes a result to finish. pendingCallback doubles as the
 * busy flag, so only one sign-in runs at a time. Codes are -1 for general failure, -2 for a
 * missing token, -3 when busy and -4 for an empty client ID.
 */
package uts.sdk.modules.labUtsGoogleSignin

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/**
 * Identifies this module's request among all activity results the app receives.
 */
val REQUEST_CODE = 39172

/**
 * Set once the hook is installed and never reset, so later sign-ins reuse the same hook.
 */
var activityResultListenerRegistered = false

/**
 * Non-null while a sign-in is in flight; signIn rejects new requests with code -3 until finish
 * clears it.
 */
var pendingCallback: ((GoogleSignInResult) -> Unit)? = null

/**
 * The callback is cleared before it runs, so it may start a new sign-in itself, and a later result
 * for the same request finds nothing to call.
 */
fun finish(result: GoogleSignInResult) {
    val callback = pendingCallback
    pendingCallback = null
    callback?.invoke(result)
}

fun registerActivityResultListener() {
    if (activityResultListenerRegistered) {
        return
    }
    activityResultListenerRegistered = true
    UTSAndroid.onAppActivityResult { requestCode, _, data ->
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return@onAppActivityResult
        }
        if (data == null) {
            finish(GoogleSignInResult(
                idToken = null,
                error = "Google sign-in returned no result.",
                code = -1
            ))
            return@onAppActivityResult
        }

        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            if (!task.isSuccessful) {
                finish(GoogleSignInResult(
                    idToken = null,
                    error = task.exception?.message ?: "Google sign-in failed.",
                    code = -1
                ))
                return@onAppActivityResult
            }
            val idToken = task.getResult()?.idToken
            // A successful task with an empty token counts as failure with its own code -2,
            // separate from task errors.
            if (idToken.isNullOrEmpty()) {
                finish(GoogleSignInResult(
                    idToken = null,
                    error = "Google did not return an ID token. Check the Web OAuth client ID.",
                    code = -2
                ))
                return@onAppActivityResult
            }
            finish(GoogleSignInResult(idToken = idToken, error = null, code = null))
        } catch (e: Exception) {
            // Any exception while reading the task still settles the callback, so pendingCallback
            // is cleared on this path too.
            finish(GoogleSignInResult(
                idToken = null,
                error = e.message ?: "Google sign-in failed.",
                code = -1
            ))
        }
    }
}

fun signIn(
    serverClientId: String,
    callback: (GoogleSignInResult) -> Unit
) {
    if (pendingCallback != null) {
        callback(GoogleSignInResult(
            idToken = null,
            error = "Google sign-in is already in progress.",
            code = -3
        ))
        return
    }
    // The busy check runs first, so a busy module reports -3 even when the client ID is also
    // empty.
    if (serverClientId.isEmpty()) {
        callback(GoogleSignInResult(
            idToken = null,
            error = "Google Web OAuth client ID is missing.",
            code = -4
        ))
        return
    }

    try {
        val activity = UTSAndroid.uniActivity
        if (activity == null) {
            callback(GoogleSignInResult(
                idToken = null,
                error = "Android activity is unavailable.",
                code = -1
            ))
            return
        }

        registerActivityResultListener()
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(serverClientId)
            .requestEmail()
            .build()
        val client = GoogleSignIn.getClient(activity, options)
        // Stored only after the client is built, so a failure while building options leaves
        // nothing pending; if the launch throws, the catch below clears it so later sign-ins are
        // not blocked.
        pendingCallback = callback
        activity.startActivityForResult(client.signInIntent, REQUEST_CODE)
    } catch (e: Exception) {
        pendingCallback = null
        callback(GoogleSignInResult(
            idToken = null,
            error = e.message ?: "Unable to start Google sign-in.",
            code = -1
        ))
    }
}

/**
 * Entry point for JS callers; results reach the JS function through UTSCallback.invoke.
 */
fun signInByJs(
    serverClientId: String,
    callback: UTSCallback
) {
    // Reuse the wrapper cached on the JS callback, creating it on first use.
    val callBackUts: (GoogleSignInResult) -> Unit = if (callback.fnJS != null) {
        callback.fnJS as (GoogleSignInResult) -> Unit
    } else {
        val call: (GoogleSignInResult) -> Unit = { result: GoogleSignInResult -> callback.invoke(result) }
        callback.fnJS = call
        call
    }
    signIn(serverClientId, callBackUts)
}
