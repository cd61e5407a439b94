// Stand-in for the HTTP library's request classes, inlined in our files under their shrunk names:
// a_2 a request, g_2 a GET request with query parameters, b_2 a request with a form or JSON body,
// d_2 the methods, e_2 puts the expected type on the OkHttp builder, f_2 finds the request's converter.
package w4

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

enum class d_2 { GET, POST }

open class a_2 {
    private var path = ""
    private var method = d_2.GET
    private val builder = Request.Builder()
    var group: Any? = null
        private set

    fun l(path: String) { this.path = path }
    fun k(method: d_2) { this.method = method }
    fun h(group: Any?) { this.group = group }
    fun setGroup(group: Any?) = h(group)
    fun o(tag: Any?) { builder.tag(tag) }
    fun g(): Request.Builder = builder
    fun f(): OkHttpClient = NetConfig.okHttpClient

    /** A path without a scheme is taken relative to NetConfig.host. */
    fun b(): Request {
        val url = (if (path.startsWith("http")) path else NetConfig.host + path).toHttpUrl().newBuilder()
        return builder.url(url(url)).method(method.name, body()).tag(a_2::class.java, this).build()
    }

    protected open fun url(url: HttpUrl.Builder) = url.build()
    protected open fun body(): RequestBody? = null
}

class g_2 : a_2() {
    private val query = mutableListOf<Pair<String, String?>>()
    fun n(name: String, value: Any?) { query += name to value?.toString() }
    override fun url(url: HttpUrl.Builder) = url.apply { query.forEach { addQueryParameter(it.first, it.second) } }.build()
}

class b_2 : a_2() {
    private val form = FormBody.Builder()
    private var json: String? = null
    fun u(name: String, value: String?) { if (value != null) form.add(name, value) }
    fun a(name: String, value: String?) = u(name, value)
    fun n(name: String, value: String?) = u(name, value)
    fun t(vararg body: Pair<String, Any?>) { json = Gson().toJson(body.toMap()) }
    override fun body() = json?.toRequestBody("application/json; charset=utf-8".toMediaType()) ?: form.build()
}

object e_2 {
    fun c(builder: Request.Builder, type: KType): Request.Builder = builder.tag(KType::class.java, type)
}

object f_2 {
    fun a(request: Request): NetConverter = NetConfig.converter
}
