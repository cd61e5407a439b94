// Stand-in for the HTTP library's requests (com.drake.net.request): BaseRequest, UrlRequest with query
// parameters, BodyRequest with a form or JSON body, the methods, and the OkHttp extensions setKType (the
// expected type on the builder) and converter (the request's converter).
package com.drake.net.request

import com.drake.net.NetConfig
import com.drake.net.NetConverter
import com.google.gson.Gson
import kotlin.reflect.KType
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Net also has HEAD, PUT, DELETE, PATCH and other methods; this stub has only these two.
 */
enum class Method { GET, POST }

open class BaseRequest {
    private var path = ""
    var method = Method.GET
    val okHttpRequest = Request.Builder()
    val okHttpClient: OkHttpClient get() = NetConfig.okHttpClient
    var group: Any? = null
        private set

    fun setPath(path: String) { this.path = path }
    fun setGroup(group: Any?) { this.group = group }
    fun tag(tag: Any?) { okHttpRequest.tag(tag) }

    /** A path without a scheme is taken relative to NetConfig.host. */
    fun buildRequest(): Request {
        val url = (if (path.startsWith("http")) path else NetConfig.host + path).toHttpUrl().newBuilder()
        return okHttpRequest.url(url(url)).method(method.name, body()).tag(BaseRequest::class.java, this).build()
    }

    protected open fun url(url: HttpUrl.Builder) = url.build()
    protected open fun body(): RequestBody? = null
}

class UrlRequest : BaseRequest() {
    private val query = mutableListOf<Pair<String, String?>>()
    fun param(name: String, value: Any?) { query += name to value?.toString() }
    override fun url(url: HttpUrl.Builder) = url.apply { query.forEach { addQueryParameter(it.first, it.second) } }.build()
}

class BodyRequest : BaseRequest() {
    private val form = FormBody.Builder()
    private var json: String? = null
    fun param(name: String, value: String?) { if (value != null) form.add(name, value) }
    fun json(vararg body: Pair<String, Any?>) { json = Gson().toJson(body.toMap()) }
    override fun body() = json?.toRequestBody("application/json; charset=utf-8".toMediaType()) ?: form.build()
}

fun Request.Builder.setKType(type: KType): Request.Builder = tag(KType::class.java, type)

/**
 * This stub always returns the global converter, whereas Net first uses a converter set on the
 * request itself.
 */
fun Request.converter(): NetConverter = NetConfig.converter
