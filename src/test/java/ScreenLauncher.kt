/*
 * Runs the auth screen under Robolectric against a local account service, waits for its startup
 * loading to end, then prints the saved host and the visible text as an indented view tree.
 */
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valrero.authlib.ui.AuthActivity
import common.AuthStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import service.AccountService

/** The start command's launcher (see README): opens AuthActivity as its host would, against the stand-in account service, and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class ScreenLauncher {
    @Test fun start() {
        val service = AccountService("demo@example.com" to "demo")
        // Sends every request meant for another host to the local service instead.
        System.setProperty("net.redirect", service.baseUrl)
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // Idles the main looper up to 500 times, 10 ms apart (about 5 s), and stops as soon as no
        // dialog is showing.
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowDialog.getLatestDialog()?.isShowing != true) break
            Thread.sleep(10)
        }
        println("API host (from the DOMAINS answer): " + AuthStore.getBaseUrl(activity))
        show(activity.window.decorView, "")
        service.close()
    }

    private fun show(view: View, indent: String) {
        // A hidden view skips its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // An empty text field prints its hint instead.
        if (view is TextView) println("$indent${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
