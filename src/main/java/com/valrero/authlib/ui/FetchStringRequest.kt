/*
 * Runs a blocking GET through Net's request pipeline and returns the response body as a String. It
 * builds a UrlRequest, applies the caller's config and then the global interceptor, and executes
 * the OkHttp call on the current thread. Because of that blocking call, callers run it on an IO
 * dispatcher.
 */
package com.valrero.authlib.ui

import com.drake.net.NetConfig
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.request.BaseRequest
import com.drake.net.request.Method
import com.drake.net.request.UrlRequest
import com.drake.net.request.converter
import com.drake.net.request.setKType
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

@OptIn(ExperimentalStdlibApi::class)
internal suspend fun CoroutineScope.fetchString(
    url: String,
    body: Any? = null,
    config: (BaseRequest.() -> Unit)? = null,
): String {
    // Fails fast with a cancellation if the scope is already cancelled, before any request is
    // built.
    coroutineContext.ensureActive()
    val netRequest = UrlRequest().apply {
        setPath(url)
        method = Method.GET
        setGroup(this@fetchString.coroutineContext[CoroutineExceptionHandler])
        tag(body)
        config?.invoke(this)
        NetConfig.requestInterceptor?.interceptor(this)
        okHttpRequest.setKType(typeOf<String>())
    }
    val request = netRequest.buildRequest()
    val response = netRequest.okHttpClient.newCall(request).execute()
    try {
        return response.request.converter().onConvert(typeOf<String>().javaType, response) as String
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        // Cancellation and Net's own exceptions pass through unchanged, while any other converter
        // failure is wrapped together with the response.
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
