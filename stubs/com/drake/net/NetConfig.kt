// Stand-in for the HTTP library (com.drake.net): its configuration, interceptor and converter types, and Get.
// The system property net.redirect, when set to a base URL on this machine, sends every request for another
// host there, so that no run or test reaches the mirror hosts that the code names.
package com.drake.net

import android.app.Dialog
import androidx.fragment.app.FragmentActivity
import com.drake.net.request.BaseRequest
import com.drake.net.request.UrlRequest
import com.drake.net.request.converter
import com.drake.net.request.setKType
import com.drake.net.transform.NetDeferred
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response

object NetConfig {
    var host = ""
    var requestInterceptor: RequestInterceptor? = null
    lateinit var converter: NetConverter
    lateinit var dialogFactory: (FragmentActivity) -> Dialog

    val okHttpClient: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val to = System.getProperty("net.redirect")?.toHttpUrl()
        chain.proceed(
            if (to == null || request.url.host == to.host) request
            else request.newBuilder().url(request.url.newBuilder().scheme(to.scheme).host(to.host).port(to.port).build()).build()
        )
    }.build()
}

fun interface RequestInterceptor { fun interceptor(request: BaseRequest) }

fun interface NetConverter { fun onConvert(succeed: Type, response: Response): Any? }

/**
 * Net's Get also takes a tag argument; this stub has only path and block.
 */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified M> CoroutineScope.Get(path: String, noinline block: (UrlRequest.() -> Unit)? = null): NetDeferred<M> =
    NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
        val request = UrlRequest().apply {
            setPath(path)
            setGroup(coroutineContext[CoroutineExceptionHandler])
            block?.invoke(this)
            NetConfig.requestInterceptor?.interceptor(this)
            okHttpRequest.setKType(typeOf<M>())
        }
        val response = request.okHttpClient.newCall(request.buildRequest()).execute()
        // Converter failures other than a NetException pass through as thrown; Net itself wraps
        // them in ConvertException.
        response.request.converter().onConvert(typeOf<M>().javaType, response) as M
    })
