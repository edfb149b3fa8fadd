package uts.sdk.modules.labUtsGoogleSignin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.selmevan.app.PageCallback
import com.selmevan.app.startHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSigninTest {
    private val host = startHost()

    /** Signs in, and lets the sign-in screen answer with the given data. */
    private fun signIn(data: Intent?): GoogleSignInResult {
        val page = PageCallback()
        signInByJs("web-client.apps.googleusercontent.com", page)
        assertEquals(39172, shadowOf(host).peekNextStartedActivityForResult().requestCode)
        host.answer(Activity.RESULT_OK, data)
        return page.await() as GoogleSignInResult
    }

    private fun account(idToken: String?) = GoogleSignInAccount.zaa("1", idToken, "ada@example.com", "Ada", "Ada", "L",
        null, Long.MAX_VALUE / 2000, "1", emptySet<Scope>())

    private fun answer(account: GoogleSignInAccount?, status: Status) =
        Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", status)

    private fun GoogleSignInResult.summary() = Triple(idToken, code, error)

    @Test
    fun anAccountWithAnIdTokenGivesTheToken() {
        assertEquals(Triple("id-token", null, null), signIn(answer(account("id-token"), Status.RESULT_SUCCESS)).summary())
    }

    @Test
    fun anAccountWithoutATokenAFailedStatusAndNoDataGiveTheirCodes() {
        assertEquals(-2, signIn(answer(account(null), Status.RESULT_SUCCESS)).code)
        assertEquals(Triple(null, -1, "12501: Sign in cancelled"), signIn(answer(null, Status(12501, "Sign in cancelled"))).summary())
        assertEquals(Triple(null, -1, "Google sign-in returned no result."), signIn(null).summary())
    }

    @Test
    fun aSecondSignInWhileOneIsOpenAndAnEmptyClientIdAreRefused() {
        val empty = PageCallback().also { signInByJs("", it) }
        assertEquals(-4, (empty.results.single() as GoogleSignInResult).code)
        val first = PageCallback().also { signInByJs("web-client", it) }
        val second = PageCallback().also { signInByJs("web-client", it) }
        assertEquals(-3, (second.results.single() as GoogleSignInResult).code)
        host.answer(Activity.RESULT_OK, answer(account("later"), Status.RESULT_SUCCESS))
        assertEquals("later", (first.await() as GoogleSignInResult).idToken)
    }
}
