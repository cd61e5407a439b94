/*
 * Performs a blocking form POST and converts the reply to a String, following the same build,
 * intercept, execute and convert steps as the GET helpers. The caller's config fills the body
 * before the global interceptor runs, so the interceptor sees every parameter the config added.
 */
package com.valrero.authlib.ui

import com.drake.net.NetConfig
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.request.BodyRequest
import com.drake.net.request.Method
import com.drake.net.request.converter
import com.drake.net.request.setKType
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

@OptIn(ExperimentalStdlibApi::class)
internal suspend fun CoroutineScope.postStringD(
    url: String,
    body: Any? = null,
    config: (BodyRequest.() -> Unit)? = null,
): String {
    // Checks for cancellation up front, so a cancelled scope never opens a connection.
    coroutineContext.ensureActive()
    val netRequest = BodyRequest().apply {
        setPath(url)
        method = Method.POST
        setGroup(this@postStringD.coroutineContext[CoroutineExceptionHandler])

        tag(body)

        config?.invoke(this)
        NetConfig.requestInterceptor?.interceptor(this)
        okHttpRequest.setKType(typeOf<String>())

    }
    val request = netRequest.buildRequest()
    // execute() is synchronous and returns once the response headers are available; the conversion
    // below then reads the body.
    val response = netRequest.okHttpClient.newCall(request).execute()
    try {
        return response.request.converter().onConvert(typeOf<String>().javaType, response) as String
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
