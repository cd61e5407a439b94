/*
 * Launches the caller's own Intent unchanged and wraps whatever result code and data come back
 * into an ActivityResult, with no synchronous shortcut.
 */
package app.activity.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {

    override fun createIntent(context: Context, input: Intent): Intent = buildIntent(context, input)

    fun buildIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)

}
