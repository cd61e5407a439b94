/*
 * Resolves the service host, then loads the signed-in user's profile for the auth screen. Four
 * downloads of a domain list from different mirrors race in parallel on the IO dispatcher. The
 * first answer, once trimmed, is stored as the base URL and set as NetConfig.host. Only after that
 * is the relative profile path fetched. On success the name, expiry and VIP flag are copied into
 * AuthStore and the logged-in state is shown; on failure the logged-out state is shown and the
 * code either clears the session or offers a retry.
 */
package com.valrero.authlib.ui

import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.drake.net.NetConfig
import com.drake.net.exception.ResponseException
import com.drake.net.utils.fastest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import common.AuthStore
import com.drake.net.transform.NetDeferred

internal suspend fun AuthActivity.loadUserInfo(): Unit = coroutineScope {
    val baseUrla = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
        fetchString("https://cdn05042023.gitlink.org.cn/api/v1/repos/demoowner/demorepo/raw/DOMAINS") { }
    })
    val baseUrlb = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
        fetchString("https://bitbucket.org/api/2.0/repositories/testowner/samplerepo/src/main/DOMAINS") { }
    })
    val baseUrlc = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
        fetchString("https://gh-proxy.example/https://raw.githubusercontent.com/sampleowner/samplerepo/main/DOMAINS") { }
    })

    val baseUrld = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
        fetchString("https://jsd.onmicrosoft.cn/gh/sampleowner/samplerepo/DOMAINS") { }
    })

    val array = listOf(baseUrla, baseUrlb, baseUrlc, baseUrld)
    // Uses whichever mirror answers first with the domain list
    val baseUrl = fastest(array, "baseUrl")
    // Drops line breaks and outer spaces, so a body of "  host\n" becomes "host".
    val host = baseUrl.replace("\n", "").trim()
    // An empty list leaves the host that was already configured in place.
    if (host.isNotEmpty()) {
        AuthStore.setBaseUrl(this@loadUserInfo, host)
        NetConfig.host = host
    }

    try {
        val userInfoResponse = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
            fetchUserInfo("/sys/user/sysInfo")
        }).await()

        AuthStore.setUserName(this@loadUserInfo, userInfoResponse.userInfo.userName)
        AuthStore.setExpiredTime(this@loadUserInfo, userInfoResponse.userInfo.expiredTime)
        AuthStore.setVip(this@loadUserInfo, userInfoResponse.userInfo.vip)
        userInfoLoaded = true
        showLoggedInState(true)

    } catch (e: Exception) {
        showLoggedInState(false)
        // A 401 tag means the session is no longer accepted, so the stored credentials are wiped
        // and the retry row is hidden.
        if (e is ResponseException && e.tag == "401") {
            AuthStore.clear(this@loadUserInfo)

            ToastUtils.showShort("登陆已过期,请重新登陆账号")
            binding.retryLl.visibility = View.GONE

        } else if (e.message != null && !e.message!!.contains("cancelled")) {
            ToastUtils.showLong("请重试" + e.message)
            binding.retryLl.visibility = View.VISIBLE
        }
    }
}
