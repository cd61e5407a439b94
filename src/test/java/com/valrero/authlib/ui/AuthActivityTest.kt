/*
 * Drives AuthActivity end to end under Robolectric against a local AccountService that knows one
 * account. The net.redirect property points the app's requests at that service. Helpers open the
 * activity, optionally with a saved token, and wait for its loading dialog to close. Tokens are
 * taken from the service directly with plain OkHttp, which opens a server-side session of its own.
 */
package com.valrero.authlib.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.LoadingDialog
import common.AuthStore
import java.net.ServerSocket
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.R
import service.AccountService

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    /**
     * The only account the service knows; tokenOf always signs in with password secret.
     */
    private val service = AccountService("amy@example.com" to "secret")
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun pointAtService() { System.setProperty("net.redirect", service.baseUrl) }

    /**
     * Binds a free port and closes it at once, so requests sent there find no listener, as when no
     * host answers.
     */
    private fun nothingAnswers() = System.setProperty("net.redirect", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })

    @After fun stop() { System.clearProperty("net.redirect"); service.close() }

    /**
     * Runs up to 1000 rounds, 10 ms apart (about 10 s). Each round runs the main looper's pending
     * tasks, where network results arrive, then checks the condition.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * True when no dialog was ever shown or the latest one has closed.
     */
    private fun settled() = ShadowDialog.getLatestDialog()?.isShowing != true

    /**
     * The token is saved before the activity is built, so its startup already sees a session.
     */
    private fun open(token: String? = null): AuthActivity {
        token?.let { AuthStore.saveToken(app, it) }
        return Robolectric.buildActivity(AuthActivity::class.java).setup().get().also { waitFor(::settled) }
    }

    /**
     * Calls the service with a fresh OkHttpClient, bypassing the app's converter and interceptor.
     * No Authorization header is sent unless build adds one.
     */
    private fun call(path: String, build: Request.Builder.() -> Unit) =
        OkHttpClient().newCall(Request.Builder().url(service.baseUrl + path).apply(build).build()).execute().body!!.string()

    /**
     * Signs in at the service itself, leaving a session open for that user outside the app.
     */
    private fun tokenOf(user: String) = JSONObject(call("/token/login") {
        post(FormBody.Builder().add("username", user).add("password", "secret").build())
    }).getString("token")

    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun AuthActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun AuthActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each click waits for the loading dialog to go, so the assertions see the finished result.
     */
    private fun AuthActivity.click(id: Int) { findViewById<View>(id).performClick(); waitFor(::settled) }
    private fun AuthActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /**
     * With no host reachable, both the retry row and the login panel are visible.
     */
    @Test fun noMirrorAnsweringShowsTheRetryRow() {
        nothingAnswers()
        val activity = open()
        assertTrue(activity.shown(R.id.retry_ll))
        assertTrue(activity.shown(R.id.login_ll))
    }

    /**
     * After startup the saved base URL equals the service's, so the host was taken from the
     * service's answer; the saved token then brings up the user panel for a non-VIP account.
     */
    @Test fun openTakesTheHostFromDomainsAndShowsTheSavedUser() {
        val activity = open(tokenOf("amy@example.com"))
        assertEquals(service.baseUrl, AuthStore.getBaseUrl(app))
        assertTrue(activity.shown(R.id.user_ll))
        assertEquals("amy@example.com", activity.text(R.id.user_name))
        assertEquals("您尚未开通VIP", activity.text(R.id.vip_info))
        assertFalse(activity.findViewById<View>(R.id.vip_badge).isSelected)
    }

    @Test fun openWithoutTokenShowsTheLoginPanel() {
        val activity = open()
        assertTrue(activity.shown(R.id.login_ll))
        assertFalse(activity.shown(R.id.user_ll) || activity.shown(R.id.retry_ll))
    }

    /**
     * Checks run in order: empty email, then empty password, then the credentials at the service.
     * Each failure leaves a toast; success stores a token and shows the user panel.
     */
    @Test fun signInChecksTheFieldsAndTheCredentials() {
        val activity = open()
        activity.click(R.id.submit)
        assertEquals("请输入邮箱", toast())
        activity.type(R.id.et_email, "amy@example.com")
        activity.click(R.id.submit)
        assertEquals("请输入密码", toast())
        activity.type(R.id.et_password, "wrong")
        activity.click(R.id.submit)
        assertEquals("用户名或密码错误", toast())
        activity.type(R.id.et_password, "secret")
        activity.click(R.id.submit)
        assertTrue(AuthStore.getToken(app).isNotEmpty())
        assertTrue(activity.shown(R.id.user_ll))
        assertEquals("amy@example.com", activity.text(R.id.user_name))
    }

    /**
     * tokenOf has already opened a session, so the sign-in first reveals the code field and mails
     * a code; submitting again with that code completes it.
     */
    @Test fun signInWhileAnotherSessionIsOpenNeedsTheMailedCode() {
        tokenOf("amy@example.com")
        val activity = open()
        activity.type(R.id.et_email, "amy@example.com")
        activity.type(R.id.et_password, "secret")
        activity.click(R.id.submit)
        assertTrue(activity.shown(R.id.et_code) && activity.shown(R.id.sentaemail))
        assertEquals("验证码已发送到您的邮箱", toast())
        activity.type(R.id.et_code, service.lastCode("amy@example.com")!!)
        activity.click(R.id.submit)
        assertTrue(activity.shown(R.id.user_ll))
    }

    /**
     * A token the service rejects counts as a session failure, not a network one: it is cleared, a
     * toast says the login has expired, and no retry row shows.
     */
    @Test fun unknownTokenEndsTheSession() {
        val activity = open("expired")
        assertEquals("", AuthStore.getToken(app))
        assertEquals("登陆已过期,请重新登陆账号", toast())
        assertTrue(activity.shown(R.id.login_ll))
        assertFalse(activity.shown(R.id.retry_ll))
    }

    /**
     * Startup fails with a token saved; once the service is reachable, account_action fetches the
     * host and user info anew.
     */
    @Test fun retryReloadsHostAndUserInfo() {
        nothingAnswers()
        val activity = open(tokenOf("amy@example.com"))
        assertTrue(activity.shown(R.id.retry_ll))
        System.setProperty("net.redirect", service.baseUrl)
        activity.click(R.id.account_action)
        assertEquals(service.baseUrl, AuthStore.getBaseUrl(app))
        assertTrue(activity.shown(R.id.user_ll))
    }

    /**
     * Enter closes at once when signed out; with a token but nothing loaded, the first press
     * reloads and the second closes.
     */
    @Test fun enterReloadsUntilLoadedThenCloses() {
        val signedOut = open()
        signedOut.click(R.id.enter)
        assertTrue(signedOut.isFinishing)

        nothingAnswers()
        val notLoaded = open(tokenOf("amy@example.com"))
        System.setProperty("net.redirect", service.baseUrl)
        notLoaded.click(R.id.enter)
        assertFalse(notLoaded.isFinishing)
        assertTrue(notLoaded.shown(R.id.user_ll))
        notLoaded.click(R.id.enter)
        assertTrue(notLoaded.isFinishing)
    }

    /**
     * alt_login ends the session at the service as well as locally.
     */
    @Test fun logOutClosesTheSession() {
        val activity = open(tokenOf("amy@example.com"))
        activity.click(R.id.alt_login)
        assertFalse(service.sessionOpen("amy@example.com"))
        assertEquals("", AuthStore.getToken(app))
        assertTrue(activity.shown(R.id.login_ll))
    }

    /**
     * The option sends one order with these four fields and opens the returned pay URL. After the
     * service marks the account paid, a pause and resume reload the user, updating the expiry text
     * and the badge.
     */
    @Test fun buyVipOpensThePayUrlAndReloadsOnResume() {
        AuthStore.saveToken(app, tokenOf("amy@example.com"))
        // Kept as a controller so the same activity can be paused and resumed later.
        val controller = Robolectric.buildActivity(AuthActivity::class.java).setup()
        val activity = controller.get().also { waitFor(::settled) }
        activity.findViewById<View>(R.id.show_options).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.option).performClick()
        waitFor(::settled)
        assertEquals(listOf(mapOf("comboId" to "1", "type" to "alipay", "application" to "elven", "user" to "amy@example.com")), service.orders)
        val pay = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals("${service.baseUrl}/pay?order=1", pay.dataString)

        service.markPaid("amy@example.com", "2027-12-15")
        controller.pause().resume()
        // Waits on the text itself, so the test passes only once the reloaded data is shown.
        waitFor { activity.text(R.id.vip_info) == "VIP到期时间：2027-12-15" }
        assertTrue(activity.findViewById<View>(R.id.vip_badge).isSelected)
    }

    /**
     * The session is closed at the service without the app knowing; the order attempt then clears
     * the saved token.
     */
    @Test fun buyVipWithAClosedSessionClearsIt() {
        val token = tokenOf("amy@example.com")
        val activity = open(token)
        call("/sys/device/logout") { header("Authorization", token) }
        activity.findViewById<View>(R.id.show_options).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.option).performClick()
        waitFor(::settled)
        assertEquals("", AuthStore.getToken(app))
        assertTrue(activity.shown(R.id.login_ll))
    }

    /**
     * Both links open the same account page under the current base URL.
     */
    @Test fun accountPagesOpenInTheBrowser() {
        val activity = open()
        for (page in listOf(R.id.open_account_page, R.id.open_user_page)) {
            activity.click(page)
            assertEquals("${service.baseUrl}/account.html", shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    /**
     * Only one of the two installed packages has a launcher activity; one row is listed, and
     * clicking it starts that activity.
     */
    @Test fun siblingAppsAreListedAndLaunched() {
        val packages = shadowOf(app.packageManager)
        for (name in listOf("com.elven.notes", "com.other.app")) {
            packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } })
        }
        val main = ComponentName("com.elven.notes", "com.elven.notes.Main")
        packages.addActivityIfNotPresent(main)
        packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(activity.shown(R.id.other_ll))
        assertEquals(1, list.adapter!!.itemCount)
        list.getChildAt(0).performClick()
        assertEquals(main, shadowOf(activity).nextStartedActivity.component)
    }

    /**
     * While the request hangs, the loading dialog is up right after setup. Closing the socket lets
     * the request fail so the dialog can close.
     */
    @Test fun theLoadingDialogShowsWhileTheScopeRuns() {
        ServerSocket(0).use { silent -> // takes connections and never answers
            System.setProperty("net.redirect", "http://127.0.0.1:${silent.localPort}")
            Robolectric.buildActivity(AuthActivity::class.java).setup()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is LoadingDialog && dialog.isShowing)
            assertEquals("加载中…", dialog.findViewById<TextView>(resources.R.id.tv_title).text.toString())
        }
        waitFor(::settled)
    }

    /**
     * The system back press leaves the activity open; the back view finishes it.
     */
    @Test fun onlyTheBackViewCloses() {
        val activity = open()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.click(R.id.back)
        assertTrue(activity.isFinishing)
    }
}
