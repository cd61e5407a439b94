/*
 * Holds the auth screen's views, each looked up by id from an inflated activity_auth layout.
 * Callers switch the screen's panels (the retry row, the login form, the signed-in user panel and
 * the sibling-app list) through these fields.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import res.R

/** What view binding would generate from activity_auth.xml, for the views that AuthActivity uses. */
class ActivityAuthBinding(val root: View) {
    /**
     * Each lookup runs when the binding is built. An id missing from the layout makes construction
     * throw, because the result goes into a non-null property.
     */
    val back: View = root.findViewById(R.id.back)
    val title: TextView = root.findViewById(R.id.title)
    val retryLl: View = root.findViewById(R.id.retry_ll)
    val accountAction: Button = root.findViewById(R.id.account_action)
    val loginLl: View = root.findViewById(R.id.login_ll)
    val etEmail: EditText = root.findViewById(R.id.et_email)
    val etPassword: EditText = root.findViewById(R.id.et_password)
    /**
     * The mailed-code field, which the tests see appear when someone signs in while another
     * session of the account is open.
     */
    val etCode: EditText = root.findViewById(R.id.et_code)
    val sentaemail: TextView = root.findViewById(R.id.sentaemail)
    val submit: Button = root.findViewById(R.id.submit)
    val openAccountPage: TextView = root.findViewById(R.id.open_account_page)
    val userLl: View = root.findViewById(R.id.user_ll)
    val vipBadge: TextView = root.findViewById(R.id.vip_badge)
    val userName: TextView = root.findViewById(R.id.user_name)
    val vipInfo: TextView = root.findViewById(R.id.vip_info)
    val showOptions: Button = root.findViewById(R.id.show_options)
    val openUserPage: TextView = root.findViewById(R.id.open_user_page)
    val altLogin: Button = root.findViewById(R.id.alt_login)
    val otherLl: View = root.findViewById(R.id.other_ll)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val enter: Button = root.findViewById(R.id.enter)

    companion object {
        // Inflated with no parent, so the layout_ attributes on the root are ignored.
        fun inflate(inflater: LayoutInflater) = ActivityAuthBinding(inflater.inflate(R.layout.activity_auth, null))
    }
}
