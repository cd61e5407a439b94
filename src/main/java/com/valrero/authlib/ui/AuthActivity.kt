/*
 * Drives a sign-in screen. On creation it races several mirrors for an API host and, if a token is
 * stored, fetches the user profile and switches the layout between a login form and a user panel.
 * The steps share two flags and the values persisted in AuthStore: userInfoLoaded decides what the
 * enter button does, and needsRefresh, set before an external payment page opens, makes onResume
 * refetch the profile. Login, logout and order creation run as suspend extensions inside dialog
 * scopes and call three file-private helpers that build and execute Net requests on the IO
 * dispatcher. Relative paths such as /sys/user/sysInfo are resolved against NetConfig.host, which
 * the mirror race sets when it succeeds.
 */
package com.valrero.authlib.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.drake.net.Get
import com.drake.net.NetConfig
import com.drake.net.exception.ResponseException
import com.drake.net.utils.fastest
import com.drake.net.utils.scopeDialog
import com.drake.net.utils.scopeNetLife
import com.valrero.authlib.response.UserInfoResponse
import common.AuthStore
import common.OptionsDialog
import databinding.ActivityAuthBinding
import databinding.DialogOptionsBinding
import res.R
import util.UrlUtils
import android.net.Uri
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.valrero.authlib.response.CreateOrderResponse
import com.valrero.authlib.response.LoginResponse
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlin.reflect.jvm.javaType
import kotlin.reflect.typeOf
import java.util.concurrent.CancellationException
import com.drake.net.request.BodyRequest
import com.drake.net.request.Method
import com.drake.net.request.UrlRequest
import com.drake.net.request.converter
import com.drake.net.request.setKType
import com.drake.net.transform.NetDeferred

class AuthActivity : AppCompatActivity() {

    /**
     * Set only when createOrder opens a payment URL. onResume clears it before refetching, so a
     * second resume does not fetch again.
     */
    private var needsRefresh = false
    /**
     * Becomes true only after a profile fetch succeeds, and onEnterClicked reads it to decide
     * whether to leave or reload. Nothing in this class sets it back to false, logout included.
     */
    internal var userInfoLoaded = false
    /**
     * Assigned in onCreate before any listener or coroutine uses it. All view access goes through
     * it.
     */
    internal lateinit var binding: ActivityAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces light mode and a transparent status bar with dark icons, so the layout colours
        // stay the same whatever the system theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)
        BarUtils.setStatusBarLightMode(this, true)
        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { onBackClicked(it) }
        binding.title.text = getString(R.string.auth_title)
        binding.etEmail.setText(AuthStore.getUserName(this))
        binding.enter.setOnClickListener { onEnterClicked(it) }
        setupOtherAppsList()
        // The dialog cannot be dismissed, so the host race and the profile check finish or fail
        // before the user can interact. Both steps run one after the other in one coroutine,
        // because the profile request uses the host set by the first block.
        scopeDialog(cancelable = false) {
            // Whichever mirror answers first supplies the API host
            try {
                // fastest returns the first successful body. Giving all four requests the same
                // group "baseUrl" is what lets the remaining ones be cancelled together.
                val domains = fastest(
                    listOf(
                        Get<String>("https://cdn05042023.gitlink.org.cn/api/v1/repos/example-owner/example-repo/raw/DOMAINS") {
                            setGroup("baseUrl")
                        },
                        Get<String>("https://bitbucket.org/api/2.0/repositories/example-owner/example-repo/src/main/DOMAINS") {
                            setGroup("baseUrl")
                        },
                        Get<String>("https://proxy.example/https://raw.githubusercontent.com/example-owner/example-repo/main/DOMAINS") {
                            setGroup("baseUrl")
                        },
                        Get<String>("https://jsd.onmicrosoft.cn/gh/example-owner/example-repo/DOMAINS") {
                            setGroup("baseUrl")
                        }
                    ), "baseUrl"
                )
                // Newlines are removed and the ends trimmed, so a body of "x\n" becomes "x". An
                // empty result leaves the previously configured host in place.
                val host = domains.replace("\n", "").trim()
                if (host.isNotEmpty()) {
                    // The host is saved for building page URLs later and set on NetConfig so
                    // relative request paths use it.
                    AuthStore.setBaseUrl(this@AuthActivity, host)
                    NetConfig.host = host
                }
            } catch (e: Exception) {
                // Cancellations of the slower requests are not failures
                if (e.message?.contains("cancelled") == false) {
                    // Reached only when the message exists and does not contain "cancelled". A
                    // null message shows nothing. The retry row appears, but the profile step
                    // below still runs.
                    showLoggedInState(false)
                    binding.retryLl.visibility = View.VISIBLE
                }
            }
            // Runs even if the host race failed, using whatever host NetConfig already held.
            try {
                // With no stored token there is no session, so stored data is cleared and the
                // login form shown without a network call.
                if (AuthStore.getToken(this@AuthActivity).isEmpty()) {
                    AuthStore.clear(this@AuthActivity)
                    showLoggedInState(false)
                    return@scopeDialog
                }
                // Refreshes the cached name, expiry and VIP flag. showLoggedInState reads these
                // back from AuthStore, so they must be saved before it is called.
                val response = Get<UserInfoResponse>("/sys/user/sysInfo").await()
                AuthStore.setUserName(this@AuthActivity, response.userInfo.userName)
                AuthStore.setExpiredTime(this@AuthActivity, response.userInfo.expiredTime)
                AuthStore.setVip(this@AuthActivity, response.userInfo.vip)
                userInfoLoaded = true
                showLoggedInState(true)
            } catch (e: Exception) {
                showLoggedInState(false)
                // A ResponseException tagged "401" means the token was rejected. The session is
                // wiped and retry is hidden. Other errors, except those whose message mentions
                // cancellation, show a toast and offer retry.
                if (e is ResponseException && e.tag == "401") {
                    AuthStore.clear(this@AuthActivity)
                    ToastUtils.showShort("登陆已过期,请重新登陆账号")
                    binding.retryLl.visibility = View.GONE
                } else if (e.message?.contains("cancelled") == false) {
                    ToastUtils.showLong("请重试" + e.message)
                    binding.retryLl.visibility = View.VISIBLE
                }
            }
        }
        // Enter is made visible here and again by every showLoggedInState call, whatever the login
        // state.
        binding.enter.visibility = View.VISIBLE
        binding.accountAction.setOnClickListener { onAccountActionClicked(it) }
        binding.submit.setOnClickListener { onSubmitClicked(it) }
        binding.showOptions.setOnClickListener { onShowOptionsClicked(it) }
        binding.altLogin.setOnClickListener { onAltLoginClicked(it) }
        binding.openAccountPage.setOnClickListener { onOpenAccountPageClicked(it) }
        binding.openUserPage.setOnClickListener { onOpenUserPageClicked(it) }
    }

    /**
     * Only the system back action is blocked. The toolbar back button still calls finish through
     * onBackClicked.
     */
    override fun onBackPressed() {
        // Block back press to prevent closing the auth page
    }

    override fun onResume() {
        super.onResume()
        // Refetches the profile once after the user returns from the payment page, so a VIP change
        // made there is shown.
        if (needsRefresh) {
            needsRefresh = false
            // Unlike onCreate, this runs without a dialog. Any non-401 error, cancellation
            // included, shows the retry row.
            scopeNetLife {
                try {
                    val response = Get<UserInfoResponse>("/sys/user/sysInfo").await()
                    AuthStore.setUserName(this@AuthActivity, response.userInfo.userName)
                    AuthStore.setExpiredTime(this@AuthActivity, response.userInfo.expiredTime)
                    AuthStore.setVip(this@AuthActivity, response.userInfo.vip)
                    userInfoLoaded = true
                    showLoggedInState(true)
                } catch (e: Exception) {
                    showLoggedInState(false)
                    if (e is ResponseException && e.tag == "401") {
                        AuthStore.clear(this@AuthActivity)
                        ToastUtils.showShort("登陆已过期,请重新登录账号")
                        binding.retryLl.visibility = View.GONE
                    } else {
                        binding.retryLl.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Lists installed apps whose package name starts with "com.elven", excluding this app. The row
     * stays hidden when none match.
     */
    private fun setupOtherAppsList() {
        val otherApps = AppUtils.getAppsInfo().filter {
            it.packageName.startsWith("com.elven") && it.packageName != packageName
        }
        if (otherApps.isNotEmpty()) {
            binding.otherLl.visibility = View.VISIBLE
            binding.recyclerView.linear(RecyclerView.HORIZONTAL).setup {
                addType<AppUtils.AppInfo>(R.layout.item_other_app)
                onCreate {
                    itemView.setOnClickListener {
                        // CLEAR_TASK together with NEW_TASK starts the tapped app in a fresh task
                        // and discards any existing task of that app. Packages without a launch
                        // intent do nothing.
                        packageManager.getLaunchIntentForPackage(getModel<AppUtils.AppInfo>().packageName)?.let {
                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(it)
                        }
                    }
                }
            }.models = otherApps
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * If no profile is loaded but a token exists, the tap reloads the profile and the page stays
     * open. With no token, stored data is cleared and every open instance of this activity is
     * closed.
     */
    private fun onEnterClicked(view: View) {
        if (!userInfoLoaded) {
            if (AuthStore.getToken(this).isNotEmpty()) {
                scopeDialog { loadUserInfo() }
                return
            }
            AuthStore.clear(this)
        }
        ActivityUtils.finishActivity(AuthActivity::class.java, true)
    }

    private fun onAccountActionClicked(view: View) {
        scopeDialog(cancelable = false) { loadUserInfo() }
    }

    /**
     * Email and password are required. The code field is sent even when empty, since it only
     * becomes visible through showCodeSentState.
     */
    private fun onSubmitClicked(view: View) {
        val email = binding.etEmail.text.toString()
        val password = binding.etPassword.text.toString()
        val captcha = binding.etCode.text.toString()
        if (email.isEmpty()) {
            ToastUtils.showShort(getString(R.string.email_empty))
        } else if (password.isEmpty()) {
            ToastUtils.showShort(getString(R.string.password_empty))
        } else {
            scopeDialog { login(email, password, captcha) }
        }
    }

    private fun onShowOptionsClicked(view: View) {
        // A new bottom sheet is built on each tap. Its option starts order creation, and that
        // handler does not dismiss the sheet.
        val bottomSheet = OptionsDialog(this)
        val dialogBinding = DialogOptionsBinding.inflate(layoutInflater)
        bottomSheet.setContentView(dialogBinding.root)
        dialogBinding.option.setOnClickListener { onOptionSelected(it) }
        bottomSheet.show()
    }

    private fun onOptionSelected(view: View) {
        scopeDialog { createOrder() }
    }

    private fun onAltLoginClicked(view: View) {
        // The local session is cleared whether or not the server call succeeds.
        scopeDialog { logout() }
    }

    private fun onOpenAccountPageClicked(view: View) {
        // The URL comes from the stored base URL, so it follows whichever host the mirror race
        // saved last.
        UrlUtils.open(this, "${AuthStore.getBaseUrl(this)}/account.html")
    }

    private fun onOpenUserPageClicked(view: View) {
        UrlUtils.open(this, "${AuthStore.getBaseUrl(this)}/account.html")
    }

    /**
     * Switches between the login form and the user panel. In the logged-in case all text comes
     * from AuthStore, so callers must store the profile first. The expiry is shown only when the
     * VIP flag is set.
     */
    internal fun showLoggedInState(loggedIn: Boolean) {
        binding.enter.visibility = View.VISIBLE
        if (loggedIn) {
            binding.loginLl.visibility = View.GONE
            binding.userLl.visibility = View.VISIBLE
            binding.vipBadge.isSelected = AuthStore.isVip(this)
            binding.userName.text = AuthStore.getUserName(this)
            binding.vipInfo.text = if (AuthStore.isVip(this)) {
                "VIP到期时间：" + AuthStore.getExpiredTime(this)
            } else {
                "您尚未开通VIP"
            }
        } else {
            binding.loginLl.visibility = View.VISIBLE
            binding.userLl.visibility = View.GONE
        }
    }

    /**
     * Shows the code input after the server has been asked to mail a code, so the next submit
     * carries it.
     */
    private fun showCodeSentState() {
        binding.sentaemail.visibility = View.VISIBLE
        binding.etCode.visibility = View.VISIBLE
        ToastUtils.showShort(getString(R.string.code_sent))
    }

    /**
     * Posts a fixed order body and parses the raw string with Gson. An error code therefore
     * arrives as an ordinary response field and is branched on here. Code 0 with a payurl opens
     * that URL, code 401 ends the session, and any other code shows msg.
     */
    private suspend fun CoroutineScope.createOrder() {
        // ------------------ 创建订单 ------------------
        val responseBody = postStringRequest("/order/orders/save") { json("comboId" to "1", "type" to "alipay", "application" to "elven") }.await()
        val response: CreateOrderResponse = GsonUtils.fromJson(responseBody, CreateOrderResponse::class.java)
        if (response.code == 0) {
            ToastUtils.showShort("订单创建成功！请付款")
            if (!StringUtils.isEmpty(response.payurl)) {
                // ------------------ 启动支付宝支付 ------------------
                needsRefresh = true
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.payurl))
                startActivity(intent)
            } else if (!StringUtils.isEmpty(response.qrcode)) {
                ToastUtils.showShort("订单创建失败！请重试")
            } else if (!StringUtils.isEmpty(response.urlscheme)) {
                ToastUtils.showShort("订单创建失败！请重试")
            }
        } else if (response.code == 401) {
            // Clearing the store and showing the login form mirrors how a 401 is handled at
            // startup.
            AuthStore.clear(this@AuthActivity)
            ToastUtils.showShort("登录已过期，请重新登陆")
            showLoggedInState(false)
            return
        } else {
            ToastUtils.showLong(response.msg)
        }
    }

    // 注销
    private suspend fun CoroutineScope.logout() {
        // The finally block clears the local session even if the request throws or the coroutine
        // is cancelled, because AuthStore.clear and showLoggedInState do not suspend.
        try {
            // ------------------ 注销 ------------------
            getStringRequest("/sys/device/logout") { param("device", "Android"); param("application", "elven") }.await()
        } catch (e: Exception) {
            // Failures are ignored; the local session is cleared below either way
        }finally {
            // ------------------ 清理用户信息 ------------------
            AuthStore.clear(this@AuthActivity)
            // 清理 UI 状态
            showLoggedInState(false)
        }
    }

    /**
     * On code 0 the token is saved before the profile request is made. Two msg values get special
     * handling: bad credentials, and the other-device message, which sends a verification mail and
     * reveals the code field. Any other msg is shown as a toast.
     */
    private suspend fun CoroutineScope.login(username:String, password:String, vcode:String) {
        // ------------------ 登录请求 ------------------
        val responseBody = postStringRequest("/token/login") { CredentialsPostBody(username, password, vcode)(this) }.await()
        val response: LoginResponse = GsonUtils.fromJson(responseBody, LoginResponse::class.java)
        if (response.code == 0) {
            AuthStore.saveToken(this@AuthActivity, response.token)
            // ------------------ 获取用户信息 ------------------
            val response: UserInfoResponse = getUserInfoRequest("/sys/user/sysInfo").await()
            AuthStore.setUserName(this@AuthActivity, response.userInfo.userName)
            AuthStore.setExpiredTime(this@AuthActivity, response.userInfo.expiredTime)
            AuthStore.setVip(this@AuthActivity, response.userInfo.vip)
            // userInfoLoaded is set before showLoggedInState(true) runs.
            userInfoLoaded = true
            showLoggedInState(true)
        } else if (response.msg == "Bad credentials") {
            // ------------------ 用户名或密码错误 ------------------
            ToastUtils.showShort("用户名或密码错误")
        } else if ("账号已在其他设备登录，请先注销该设备" == response.msg) {
            // ------------------ 账号已在其他设备登录，请先注销该设备 ------------------
            // ------------------ 发送验证码 ------------------
            postStringRequest("/verification/mail/sendCodeByUserName") { UsernamePostBody(username)(this) }.await()
            // Reached only if the mail request succeeded. A thrown error skips it and goes to the
            // dialog scope.
            showCodeSentState()
        } else {
            ToastUtils.showShort(response.msg)
        }
    }
}

// Runs the request on the IO dispatcher and converts the response body to the target type
private fun CoroutineScope.getUserInfoRequest(  url: String, params: Any? = null, configs: (UrlRequest.() -> Unit)? = null): Deferred<UserInfoResponse>
= NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
            // Checks for cancellation before doing any work, so a scope that is already cancelled
            // never sends the request.
            coroutineContext.ensureActive()
                val request = UrlRequest()
                        request.setPath(url)
                        request.method = Method.GET
                        // The scope's CoroutineExceptionHandler, which may be null, becomes the
                        // request group, and params becomes its tag.
                        request.setGroup(coroutineContext[CoroutineExceptionHandler])
                        request.tag(params)
            configs?.invoke(request)

            // The global interceptor runs after configs, so it sees and can change what the caller
            // set.
            NetConfig.requestInterceptor?.interceptor(request)
            // The expected type is attached before buildRequest, so it is carried on the built
            // request that the converter receives.
            request.okHttpRequest.setKType(typeOf<UserInfoResponse>())

            // execute() blocks, which is why the block runs on Dispatchers.IO. The fresh
            // SupervisorJob replaces the caller's job as parent, so cancelling or failing the
            // caller's scope does not reach this block, and the reverse is also true.
            val response = request.okHttpClient.newCall(request.buildRequest()).execute()
                try {
            // Cancellation and Net's own exceptions pass through unchanged. Any other converter
            // error is wrapped in a ConvertException that carries the response.
            response.request.converter().onConvert(typeOf<UserInfoResponse>().javaType, response) as UserInfoResponse
                } catch (e: CancellationException) {
            throw e
                } catch (e: NetException) {
            throw e
                } catch (e: Throwable) {
            throw ConvertException(response, "An unexpected error occurred in the converter", e)
                }
})

/**
 * Same pipeline as getUserInfoRequest, but it returns the body as a String. logout uses it and
 * adds query parameters through configs.
 */
private fun CoroutineScope.getStringRequest(  url: String, params: Any? = null, configs: (UrlRequest.() -> Unit)? = null): Deferred<String>

= NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
            coroutineContext.ensureActive()
                val request = UrlRequest()
                        request.setPath(url)
                        request.method = Method.GET
                        request.setGroup(coroutineContext[CoroutineExceptionHandler])
                        request.tag(params)
            configs?.invoke(request)

            NetConfig.requestInterceptor?.interceptor(request)
            request.okHttpRequest.setKType(typeOf<String>())

            val response = request.okHttpClient.newCall(request.buildRequest()).execute()
                try {
            response.request.converter().onConvert(typeOf<String>().javaType, response) as String
                } catch (e: CancellationException) {
            throw e
                } catch (e: NetException) {
            throw e
                } catch (e: Throwable) {
            throw ConvertException(response, "An unexpected error occurred in the converter", e)
                }
})

/**
 * POST variant built on a BodyRequest, so configs can set a body such as the JSON in createOrder.
 * Callers parse the returned String themselves.
 */
private fun CoroutineScope.postStringRequest(  url: String, params: Any? = null, configs: (BodyRequest.() -> Unit)? = null): Deferred<String>
 = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
            coroutineContext.ensureActive()
                val request = BodyRequest()
                        request.setPath(url)
                        request.method = Method.POST
                        request.setGroup(coroutineContext[CoroutineExceptionHandler])
                        request.tag(params)
            configs?.invoke(request)

            NetConfig.requestInterceptor?.interceptor(request)
            request.okHttpRequest.setKType(typeOf<String>())

            val response = request.okHttpClient.newCall(request.buildRequest()).execute()
                try {
            response.request.converter().onConvert(typeOf<String>().javaType, response) as String
                } catch (e: CancellationException) {
            throw e
                } catch (e: NetException) {
            throw e
                } catch (e: Throwable) {
            throw ConvertException(response, "An unexpected error occurred in the converter", e)
                }
            })
