// Stand-in for the HTTP library's configuration under its shrunk name: a is its instance, i() the request
// interceptor or null, q(host) sets the host. It hands on to com.drake.net.NetConfig.
package n4

import com.drake.net.NetConfig

object b_2 {
    val a = this
    fun i() = NetConfig.requestInterceptor
    fun q(host: String) { NetConfig.host = host }
}
