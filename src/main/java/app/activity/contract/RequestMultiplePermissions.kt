/*
 * Builds a permission request intent carrying the permission names, answers at once without
 * launching anything when nothing needs asking, and otherwise maps the returned grant results back
 * to each name. The permissions extra key written here is the one parseResult reads back.
 */
package app.activity.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>() {

    companion object {
        fun createIntent(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }

    /**
     * The context is ignored; the intent depends only on the permission names.
     */
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return buildIntent(context, input)
    }

    fun buildIntent(context: Context, input: Array<String>): Intent {
        return Companion.createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): ActivityResultContract.SynchronousResult<Map<String, Boolean>>? {
        return resultIfAllGranted(context, input)
    }

    /**
     * A non-null result lets the caller skip launching the request; null means at least one
     * permission is not yet granted.
     */
    fun resultIfAllGranted(context: Context, permissions: Array<String>): ActivityResultContract.SynchronousResult<Map<String, Boolean>>? {
        if (permissions.isEmpty()) {
            return ActivityResultContract.SynchronousResult(emptyMap())
        }
        if (permissions.all { permission ->
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            val result = permissions.associateWith { true }
            return ActivityResultContract.SynchronousResult(result)
        }
        return null
    }

    override fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): Map<String, @JvmSuppressWildcards Boolean> {
        // A failed or cancelled result, a missing intent or a missing array all give an empty map
        // rather than denials.
        if (resultCode != Activity.RESULT_OK) {
            return emptyMap()
        }
        if (intent == null) {
            return emptyMap()
        }
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent
            .getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        if (grantResults == null || permissions == null) {
            return emptyMap()
        }

        val result = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
        // zip stops at the shorter array and toMap keeps the last value for a repeated name, so
        // names [A, B] with results [granted, denied] give {A=true, B=false}.
        return permissions.toList().zip(result).toMap()
    }

}
