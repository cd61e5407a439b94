/*
 * Hands a URL to whatever activity handles ACTION_VIEW for it.
 */
package util

import android.content.Context
import android.content.Intent
import android.net.Uri

object UrlUtils {
    /** Opens url in the browser. */
    fun open(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
