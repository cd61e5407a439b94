package com.valrero.authlib.ui

import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import w4.b_2
import w4.d_2
import w4.e_2
import w4.f_2

@OptIn(ExperimentalStdlibApi::class)
internal suspend fun CoroutineScope.postStringD(
    url: String,
    body: Any? = null,
    config: (b_2.() -> Unit)? = null,
): String {
    coroutineContext.ensureActive()
    val netRequest = b_2().apply {
        l(url)
        k(d_2.POST)
        h(this@postStringD.coroutineContext[CoroutineExceptionHandler])

        o(body)

        config?.invoke(this)
        n4.b_2.a.i()?.a(this)
        e_2.c(g(), typeOf<String>())

    }
    val request = netRequest.b()
    val response = netRequest.f().newCall(request).execute()
    try {
        return f_2.a(response.request).a(typeOf<String>().javaType, response) as String
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
