/*
 * Checks MainActivity's permission flow under Robolectric: each launch goes through the package's
 * launch intent, dialogs are answered by clicking their buttons, and the test then asks whether
 * ScreenTimeService was started. The second test walks four paths one after another on the same
 * application, so permissions and the overlay flag set for one path carry into the next. Each
 * startedService() call takes the next queued service start, so an assertion sees only starts made
 * since the previous check.
 */
package com.evmenix

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.evmenix.service.ScreenTimeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so any dialog the activity
     * shows on launch already exists when this returns.
     */
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()

    /**
     * Acts on whichever alert dialog was shown last; with no dialog this throws. Idling the main
     * looper runs what the click posted, such as the next dialog or the service start, before the
     * caller asserts.
     */
    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Yields null when nothing was started, and a class name otherwise, so it can be compared
     * directly with ScreenTimeService's name.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun freshLaunchAsksForNotifications() {
        launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.notification_permission_title), shadowOf(dialog).title)
        assertEquals(app.getString(R.string.notification_permission_next),
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // On a fresh launch nothing is granted, and the service must wait until the user has
        // answered the first dialog.
        assertNull(startedService())
    }

    @Test
    fun everyPermissionPathStartsTheService() {
        val service = ScreenTimeService::class.java.name
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        // With both notifications and overlays allowed, the launch starts the service without any
        // click.
        launch()
        assertEquals("all granted", service, startedService())

        ShadowSettings.setCanDrawOverlays(false)
        launch()
        // Notifications are still granted from the path above, so the only dialog left is the
        // overlay one, and declining it still starts the service.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("overlay denied", service, startedService())

        val activity = launch().get()
        click(AlertDialog.BUTTON_POSITIVE)
        // Overlay settings are opened for a result; the service stays off until that result
        // arrives, and a cancelled result is enough to start it.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        assertNull(startedService())
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("back from overlay settings without it", service, startedService())

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        val controller = launch()
        click(AlertDialog.BUTTON_POSITIVE)
        val prompt = shadowOf(controller.get()).lastRequestedPermission
        assertEquals("first request: system prompt", Manifest.permission.POST_NOTIFICATIONS,
            prompt.requestedPermissions.single())
        // Fakes the system prompt's answer as a denial, which leads to a second dialog whose
        // positive button opens the app's details page.
        controller.get().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(controller.get()).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Granting the permission and then pausing and resuming stands in for coming back from
        // settings; the resume is what starts the service.
        controller.pause().resume()
        assertEquals("back from app settings with notifications", service, startedService())
    }
}
