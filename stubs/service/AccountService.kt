// Stand-in for the account service that AuthActivity talks to: sign-in, mail code, user info, logout and VIP
// orders, on 127.0.0.1, with users, tokens, codes and orders in memory. Every reply is computed from the request
// and that state. Orders stay unpaid; only markPaid, a test's own call, makes a user VIP.
package service

import com.google.gson.Gson
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Every request goes through dispatch, which parses the body as a form and maps the Authorization
 * header to a user through sessions; the DOMAINS, login and sendCode paths are answered before the
 * 401 check, so they alone need no token. Login refuses a second session unless the caller sends
 * the code last mailed to that user; on success it then drops the old token and that code.
 */
class AccountService(vararg users: Pair<String, String>) : Dispatcher() {
    private val passwords = mapOf(*users)
    private val sessions = ConcurrentHashMap<String, String>() // token -> user
    private val codes = ConcurrentHashMap<String, String>() // user -> code last sent
    private val paidUntil = ConcurrentHashMap<String, String>()
    val orders = CopyOnWriteArrayList<Map<*, *>>()
    private val server = MockWebServer().apply { dispatcher = this@AccountService; start(InetAddress.getByName("127.0.0.1"), 0) }
    val baseUrl = server.url("/").toString().trimEnd('/')

    fun markPaid(user: String, until: String) { paidUntil[user] = until }
    fun sessionOpen(user: String) = user in sessions.values
    /** The code last mailed to user: the service's mail is its log. */
    fun lastCode(user: String) = codes[user]
    fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val body = request.body.readUtf8()
        val form = "http://form/?$body".toHttpUrl()
        val token = request.getHeader("Authorization")
        val user = token?.let { sessions[it] }
        val reply: Map<String, Any?> = when {
            path.endsWith("/DOMAINS") -> return MockResponse().setBody(baseUrl)
            path == "/token/login" ->
                login(form.queryParameter("username"), form.queryParameter("password"), form.queryParameter("vcode"))
            path == "/verification/mail/sendCodeByUserName" -> sendCode(form.queryParameter("username"))
            user == null -> mapOf("code" to 401, "msg" to "Unauthorized")
            path == "/sys/user/sysInfo" -> mapOf("code" to 0, "msg" to "ok", "userInfo" to mapOf(
                "userName" to user, "name" to user, "vip" to paidUntil.containsKey(user), "expiredTime" to paidUntil[user].orEmpty()))
            path == "/sys/device/logout" -> { sessions.remove(token); mapOf("code" to 0, "msg" to "ok") }
            path == "/order/orders/save" -> {
                orders += Gson().fromJson(body, Map::class.java) + ("user" to user)
                mapOf("code" to 0, "msg" to "ok", "payurl" to "$baseUrl/pay?order=${orders.size}")
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(Gson().toJson(reply))
    }

    private fun login(user: String?, password: String?, vcode: String?): Map<String, Any?> = when {
        user == null || passwords[user] != password -> mapOf("code" to 500, "msg" to "Bad credentials")
        sessionOpen(user) && (codes[user] == null || vcode != codes[user]) ->
            mapOf("code" to 500, "msg" to "账号已在其他设备登录，请先注销该设备")
        else -> {
            sessions.values.remove(user)
            codes.remove(user)
            val token = UUID.randomUUID().toString()
            sessions[token] = user
            mapOf("code" to 0, "msg" to "ok", "token" to token)
        }
    }

    private fun sendCode(user: String?): Map<String, Any?> {
        if (user == null || user !in passwords) return mapOf("code" to 500, "msg" to "No such user")
        val code = (100000..999999).random().toString()
        codes[user] = code
        println("[account service] mail to $user: your code is $code")
        return mapOf("code" to 0, "msg" to "ok")
    }
}
