// Stand-in for the HTTP library's fastest() under its shrunk name.
package a5

import com.drake.net.utils.fastest

object a_2 {
    suspend fun <T> a(listDeferred: List<u4.a_2<T>>, group: Any?): T = fastest(listDeferred, group)
}
