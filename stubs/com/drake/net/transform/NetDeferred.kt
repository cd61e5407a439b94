// Stand-in for the HTTP library's Deferred (com.drake.net.transform): the coroutine's Deferred, as it is.
package com.drake.net.transform

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi

@OptIn(InternalForInheritanceCoroutinesApi::class)
class NetDeferred<M>(deferred: Deferred<M>) : Deferred<M> by deferred
