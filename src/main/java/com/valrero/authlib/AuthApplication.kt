/*
 * Sets up the app's shared services once at process start, before any activity runs. It
 * initialises utilcode's context, then gives the HTTP client its base host, body converter, token
 * header and loading dialog. Every request sent through Net afterwards passes through the
 * converter and interceptor set here.
 */
package com.valrero.authlib

import android.app.Application
import app.ui.LoadingDialog
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.drake.net.NetConfig
import com.drake.net.NetConverter
import com.drake.net.RequestInterceptor
import com.drake.net.exception.ResponseException
import common.AuthStore
import org.json.JSONObject

/** Joins the parts: utilcode, the API host saved last, the JSON converter, the token and the loading dialog. */
class AuthApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // GsonUtils, used by the converter below, comes from utilcode, so utilcode is initialised
        // first.
        Utils.init(this)
        // The host is read only here; on a first run the saved URL is empty, so host stays empty
        // until other code assigns it.
        NetConfig.host = AuthStore.getBaseUrl(this)
        // String bodies as they are; other types from JSON whose code is 0, else a ResponseException tagged with it
        NetConfig.converter = NetConverter { type, response ->
            val body = response.body!!.string()
            // The String check comes before JSON parsing, so a caller asking for String also gets
            // bodies that are not JSON.
            if (type == String::class.java) return@NetConverter body
            val json = JSONObject(body)
            // optInt gives 0 for a missing code, so {"data":1} passes as success, while
            // {"code":401,"msg":"x"} throws with message x and tag "401".
            if (json.optInt("code") != 0) throw ResponseException(response, json.optString("msg"), json.optInt("code").toString())
            // The whole body, envelope included, is parsed into the requested type.
            GsonUtils.fromJson<Any>(body, type)
        }
        // No header is added while the token is empty; otherwise the stored token, with nothing
        // added, becomes the whole Authorization value.
        NetConfig.requestInterceptor = RequestInterceptor { request ->
            AuthStore.getToken(this).takeIf { it.isNotEmpty() }?.let { request.okHttpRequest.header("Authorization", it) }
        }
        NetConfig.dialogFactory = { LoadingDialog(it) }
    }
}
