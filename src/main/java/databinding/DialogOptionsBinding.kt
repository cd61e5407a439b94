/*
 * Wraps an inflated dialog_options layout and its single option button, found by id when the
 * binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import res.R

/** What view binding would generate from dialog_options.xml. */
class DialogOptionsBinding(val root: View) {
    val option: Button = root.findViewById(R.id.option)

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogOptionsBinding(inflater.inflate(R.layout.dialog_options, null))
    }
}
