/*
 * Checks, under Robolectric, the app's own activity-result contracts and its loading dialog. Each
 * contract test registers on a ComponentActivity that has only been created, moves it to resumed,
 * then launches. It reads whatever the callback stored in result; the answers are fed back through
 * Robolectric's shadows.
 */
package app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import app.activity.contract.RequestMultiplePermissions
import app.activity.contract.StartActivityForResult
import app.ui.LoadingDialog
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import resources.R

@RunWith(RobolectricTestRunner::class)
class ContractsTest {
    /**
     * The activity is created but not started, because AndroidX refuses registerForActivityResult
     * once the owner is STARTED.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    private val activity get() = controller.get()
    /**
     * Holds the last value given to a registered callback; it is null until one fires.
     */
    private var result: Any? = null

    private fun <I, O> register(contract: ActivityResultContract<I, O>) =
        activity.registerForActivityResult(contract) { result = it }.also { controller.start().resume() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With every requested permission already granted, and with an empty array, the contract
     * answers at once and never asks the system, as the null lastRequestedPermission shows.
     */
    @Test fun grantedOrNoPermissionsAnswerWithoutARequest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO)
        val launcher = register(RequestMultiplePermissions())
        launcher.launch(arrayOf(CAMERA, RECORD_AUDIO))
        idle()
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to true), result)
        launcher.launch(emptyArray())
        idle()
        assertEquals(emptyMap<String, Boolean>(), result)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    /**
     * Only RECORD_AUDIO is missing, yet the request lists both permissions; answers are then
     * paired with names by position, GRANTED giving true and DENIED false.
     */
    @Test fun aMissingPermissionIsRequestedAndItsAnswerMapped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
        register(RequestMultiplePermissions()).launch(arrayOf(CAMERA, RECORD_AUDIO))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to false), result)
    }

    /**
     * parseResult builds a map only for RESULT_OK with a grant-results extra; a cancelled result,
     * or an intent without that extra, gives an empty map.
     */
    @Test fun cancelledOrIncompletePermissionResultsAreEmpty() {
        val answered = RequestMultiplePermissions.createIntent(arrayOf(CAMERA))
            .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(PERMISSION_GRANTED))
        assertEquals(mapOf(CAMERA to true), RequestMultiplePermissions().parseResult(Activity.RESULT_OK, answered))
        assertEquals(emptyMap<String, Boolean>(), RequestMultiplePermissions().parseResult(Activity.RESULT_CANCELED, answered))
        assertEquals(emptyMap<String, Boolean>(), RequestMultiplePermissions().parseResult(Activity.RESULT_OK, Intent()))
    }

    /**
     * The intent is started as given, and the result comes back holding the very same data Intent
     * object.
     */
    @Test fun startActivityForResultStartsTheIntentAndHandsBackTheResult() {
        val intent = Intent("com.example.PICK").putExtra("what", "photo")
        register(StartActivityForResult()).launch(intent)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("photo", started.intent.getStringExtra("what"))
        val data = Intent().putExtra("picked", "1.jpg")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        assertEquals(Activity.RESULT_OK, (result as ActivityResult).resultCode)
        assertSame(data, (result as ActivityResult).data)
    }

    /**
     * show() called from a worker thread is posted to the main looper rather than run at once.
     * Once showing, the logo's drawable level keeps changing as the clock moves, holds still while
     * the dialog is dismissed, and changes again after a new show.
     */
    @Test fun loadingDialogShownFromAnotherThreadShowsOnTheMainThread() {
        ShadowChoreographer.setPaused(true) // frames come only as the clock moves
        val dialog = LoadingDialog(activity)
        // join ensures show() has returned on the worker thread before the check.
        Thread { dialog.show() }.apply { start(); join() }
        assertFalse(dialog.isShowing)
        idle()
        assertTrue(dialog.isShowing)
        assertEquals("加载中…", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        val logo = dialog.findViewById<ImageView>(R.id.iv_logo).background
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // Two samples taken 500 ms apart must differ, which shows the logo is animated.
        val level = logo.level
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertNotEquals(level, logo.level)
        dialog.dismiss()
        // This level must not move while the dialog is dismissed.
        val stopped = logo.level
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(stopped, logo.level)
        dialog.show()
        idle()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertNotEquals(stopped, logo.level)
    }
}
