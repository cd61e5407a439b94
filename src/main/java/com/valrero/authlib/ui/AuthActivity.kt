package com.valrero.authlib.ui

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.ToastUtils
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.valrero.authlib.response.CreateOrderResponse
import com.valrero.authlib.response.LoginResponse
import com.valrero.authlib.response.UserInfoResponse
import session.SessionStore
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
import u4.a_2
import w4.b_2
import w4.d_2
import w4.e_2
import w4.f_2
import w4.g_2

class AuthActivity : AppCompatActivity(){


    private suspend fun CoroutineScope.createOrder() {
        // ------------------ 创建订单 ------------------
        val responseBody = postStringRequest("/order/orders/save") { t("comboId" to "1", "type" to "alipay", "application" to "elven") }.await()
        val response: CreateOrderResponse = i3.e_2.c(responseBody, CreateOrderResponse::class.java)
        if (response.code == 0) {
            ToastUtils.t("订单创建成功！请付款")
            // Only payurl starts a payment. A response carrying just qrcode or urlscheme is
            // reported as a failure.
            if (!i3.p_2.b(response.payurl)) {
                // ------------------ 启动支付宝支付 ------------------
                needsRefresh = true
                // needsRefresh is already true before the payment page opens.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.payurl))
                startActivity(intent)
            } else if (!i3.p_2.b(response.qrcode)) {
                ToastUtils.t("订单创建失败！请重试")
            } else if (!i3.p_2.b(response.urlscheme)) {
                ToastUtils.t("订单创建失败！请重试")
            }
        } else if (response.code == 401) {
            SessionStore.clear(this@AuthActivity)
            ToastUtils.t("登录已过期，请重新登陆")
            refreshLoginState(false)
            return
        } else {
            ToastUtils.s(response.msg)
        }
    }

    // 注销
    private suspend fun CoroutineScope.logout() {
        // The finally block also runs on cancellation, so the local session is always cleared.
        try {
            // ------------------ 注销 ------------------
            val responseBody2 = getStringRequest("/sys/device/logout") { n("device", "Android"); n("application", "elven") }.await()
        } catch (e: Exception) {
            // Failures are ignored; the local session is cleared below either way
        }finally {
            // ------------------ 清理用户信息 ------------------
            SessionStore.clear(this@AuthActivity)
            // 清理 UI 状态
            refreshLoginState(false)
        }
    }

    private suspend fun CoroutineScope.login(username:String, password:String, accountType:String) {
        // ------------------ 登录请求 ------------------
        val responseBody = postStringRequest("/token/login") { applyCredentials(username, password, accountType) }.await()
        val response: LoginResponse = i3.e_2.c(responseBody, LoginResponse::class.java)
        // Only code 0 counts as success.
        if (response.code == 0) {
            // The token is stored before the sysInfo request is sent.
            SessionStore.saveToken(this@AuthActivity, response.token)
            // ------------------ 获取用户信息 ------------------
            val response: UserInfoResponse = getUserInfoRequest("/sys/user/sysInfo").await()
            SessionStore.saveUserName(this@AuthActivity, response.userInfo.userName)
            SessionStore.saveExpiredTime(this@AuthActivity, response.userInfo.expiredTime)
            SessionStore.saveVip(this@AuthActivity, response.userInfo.vip)
            // userInfoloaded is set before refreshLoginState(true) runs.
            userInfoloaded = true
            refreshLoginState(true)
        } else if (response.msg == "Bad credentials") {
            // ------------------ 用户名或密码错误 ------------------
            ToastUtils.t("用户名或密码错误")
        } else if ("账号已在其他设备登录，请先注销该设备" == response.msg) {
            // ------------------ 账号已在其他设备登录，请先注销该设备 ------------------
            // ------------------ 发送验证码 ------------------
            val responseBody = postStringRequest("/verification/mail/sendCodeByUserName") { applyUsername(username) }.await()
            showCodeSent()
        } else {
            ToastUtils.t(response.msg)
        }
    }
}

// Runs the request on the IO dispatcher and converts the response body to the target type
private fun CoroutineScope.getUserInfoRequest(  url: String, params: Any? = null, configs: (g_2.() -> Unit)? = null): Deferred<UserInfoResponse>
= a_2(async(Dispatchers.IO + SupervisorJob()) {
            coroutineContext.ensureActive()
                val request = g_2()
                        request.l(url)
                        request.k(d_2.GET)
                        // The scope's CoroutineExceptionHandler, or null if there is none, goes to
                        // the request.
                        request.h(coroutineContext[CoroutineExceptionHandler])
                        request.o(params)
            configs?.invoke(request)

            n4.b_2.a.i()?.a(request)
            e_2.c(request.g(), typeOf<UserInfoResponse>())

            val okNet_request = request.b()
            val okNet_Client = request.f()
            val okNet_call = okNet_Client.newCall(okNet_request)
            // execute() blocks the thread, which is why the async block runs on Dispatchers.IO.
            val response = okNet_call.execute()
                try {
            // CancellationException and NetException are rethrown unchanged so callers still see
            // cancellation and network errors by type; any other converter failure is wrapped in
            // ConvertException with the response attached.
            f_2.a(response.request).a(typeOf<UserInfoResponse>().javaType, response) as UserInfoResponse
                } catch (e: CancellationException) {
            throw e
                } catch (e: NetException) {
            throw e
                } catch (e: Throwable) {
            throw ConvertException(response, "An unexpected error occurred in the converter", e)
                }
})

private fun CoroutineScope.getStringRequest(  url: String, params: Any? = null, configs: (g_2.() -> Unit)? = null): Deferred<String>

= a_2(async(Dispatchers.IO + SupervisorJob()) {
            coroutineContext.ensureActive()
                val request = g_2()
                        request.l(url)
                        request.k(d_2.GET)
                        request.h(coroutineContext[CoroutineExceptionHandler])
                        request.o(params)
            configs?.invoke(request)

            n4.b_2.a.i()?.a(request)
            e_2.c(request.g(), typeOf<String>())

            val okNet_request = request.b()
            val okNet_Client = request.f()
            val okNet_call = okNet_Client.newCall(okNet_request)
            val response = okNet_call.execute()
                try {
            // Rethrow order matters here: cancellation and NetException pass through as they are,
            // and only the remaining converter errors become ConvertException.
            f_2.a(response.request).a(typeOf<String>().javaType, response) as String
                } catch (e: CancellationException) {
            throw e
                } catch (e: NetException) {
            throw e
                } catch (e: Throwable) {
            throw ConvertException(response, "An unexpected error occurred in the converter", e)
                }
})

private fun CoroutineScope.postStringRequest(  url: String, params: Any? = null, configs: (b_2.() -> Unit)? = null): Deferred<String>
 = a_2(async(Dispatchers.IO + SupervisorJob()) {
            // Checked before anything is built so a coroutine already cancelled never sends the
            // request.
            coroutineContext.ensureActive()
                val request = b_2()
                        request.l(url)
                        request.k(d_2.POST)
                        request.h(coroutineContext[CoroutineExceptionHandler])
                        request.o(params)
            configs?.invoke(request)

            // This hook runs after configs, so it sees the fully configured request; it is skipped
            // when null.
            n4.b_2.a.i()?.a(request) //intercept start
            e_2.c(request.g(), typeOf<String>())

            val okNet_request = request.b()
            val okNet_Client = request.f()
            val okNet_call = okNet_Client.newCall(okNet_request)
            val response = okNet_call.execute()
                try {
            // Cancellation and NetException are rethrown as they are; other converter errors are
            // wrapped in ConvertException.
            f_2.a(response.request).a(typeOf<String>().javaType, response) as String
                } catch (e: CancellationException) {
            throw e
                } catch (e: NetException) {
            throw e
                } catch (e: Throwable) {
            throw ConvertException(response, "An unexpected error occurred in the converter", e)
                }
            })
