// Stand-in for the HTTP library's Deferred under its shrunk name: the coroutine's Deferred, as it is.
package u4

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi

@OptIn(InternalForInheritanceCoroutinesApi::class)
class a_2<M>(deferred: Deferred<M>) : Deferred<M> by deferred
