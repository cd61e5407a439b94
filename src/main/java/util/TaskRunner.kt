/*
 * Lets code on any thread run UI work on the main thread.
 */
package util

import com.blankj.utilcode.util.ThreadUtils

object TaskRunner {
    /** Runs block on the main thread: at once when called there, else posted to it. */
    fun execute(block: () -> Unit) = ThreadUtils.runOnUiThread(block)
}
