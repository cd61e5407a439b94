// Stand-in for the HTTP library's scopes and fastest() (com.drake.net.utils).
package com.drake.net.utils

import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.drake.net.NetConfig
import com.drake.net.request.BaseRequest
import com.drake.net.transform.NetDeferred
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Failures are only logged here; Net's scopes pass them to NetConfig's error handler, which shows
 * a toast by default.
 */
private val logErrors = CoroutineExceptionHandler { _, e -> Log.e("Net", "scope failed", e) }

/** Runs block in the activity's lifecycle while NetConfig's dialog shows; cancelling the dialog cancels it. */
fun FragmentActivity.scopeDialog(cancelable: Boolean = true, block: suspend CoroutineScope.() -> Unit): Job {
    // Net's scopeDialog also accepts the dialog to show; this stub always builds one from
    // dialogFactory.
    val dialog = NetConfig.dialogFactory(this).apply { setCancelable(cancelable); show() }
    val job = lifecycleScope.launch(logErrors) {
        try { block() } finally { dialog.dismiss() }
    }
    dialog.setOnCancelListener { job.cancel() }
    return job
}

fun LifecycleOwner.scopeNetLife(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launch(logErrors) { block() }

/** The first result to arrive; the rest, and the calls of group, are cancelled. Fails when all fail. */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun <T> fastest(listDeferred: List<NetDeferred<T>>, group: Any? = null): T {
    val first = CompletableDeferred<T>()
    val failed = AtomicInteger()
    listDeferred.forEach { deferred ->
        deferred.invokeOnCompletion { e ->
            if (e == null) first.complete(deferred.getCompleted())
            else if (failed.incrementAndGet() == listDeferred.size) first.completeExceptionally(e)
        }
    }
    try {
        return first.await()
    } finally {
        listDeferred.forEach { it.cancel() }
        NetConfig.okHttpClient.dispatcher.runningCalls()
            .filter { group != null && it.request().tag(BaseRequest::class.java)?.group == group }.forEach { it.cancel() }
    }
}
