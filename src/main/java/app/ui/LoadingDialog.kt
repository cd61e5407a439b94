/*
 * Shows a full-screen dialog with a title and a spinning logo. The spin comes from an endless
 * animator started in onCreate. It is cancelled in onStop and started again in onStart, so it runs
 * only while the dialog is visible.
 */
package app.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.RotateDrawable
import android.os.Bundle
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import resources.R
import util.TaskRunner

/**
 * Without a title, the dialog uses the loading string resource and the full-screen dialog theme.
 */
class LoadingDialog @JvmOverloads constructor(
    context: Context,
    private val title: String = context.getString(R.string.bubble_loading_title),
    themeResId: Int = R.style.Theme_Dialog_Fullscreen
) : Dialog(context, themeResId) {

    private var titleView: TextView? = null
    private var animator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
        titleView = findViewById(R.id.tv_title)
        titleView?.text = title

        val progressBar = findViewById<ImageView>(R.id.iv_logo)
        // The logo's background must be a RotateDrawable, or this cast throws while the dialog is
        // being created.
        val background = progressBar.background as RotateDrawable
        // RotateDrawable spreads levels 0..10000 across its from and to angles, so each 2-second
        // loop sweeps the full range at constant speed, repeating while the dialog is shown.
        animator = ObjectAnimator.ofInt(background, "level", 0, 10000).apply {
            duration = 2000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    override fun onStart() {
        super.onStart()
        animator?.start()
    }

    override fun onStop() {
        super.onStop()
        animator?.cancel()
    }

    /**
     * Showing is passed to TaskRunner.execute instead of being done directly inside this call.
     */
    override fun show() {
        TaskRunner.execute { super.show() }
    }

}
