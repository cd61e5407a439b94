package common

import android.app.Dialog
import android.content.Context

/** The VIP options sheet; its content is set by the caller. */
class OptionsDialog(context: Context) : Dialog(context)
