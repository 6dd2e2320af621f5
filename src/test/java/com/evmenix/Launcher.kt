package com.evmenix

import android.app.AlertDialog
import android.app.Notification
import android.view.View
import com.evmenix.service.ScreenTimeService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start, with Robolectric standing in for the device: launches the launcher activity as
 * the home screen would, prints what the screen then shows and, if the activity asked for
 * ScreenTimeService, starts it and prints its notification's title. Run by the README's start
 * command; Surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Lancement de ${intent.component!!.className}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowAlertDialog.getLatestAlertDialog()?.let { dialog ->
            println("Dialogue : ${shadowOf(dialog).title}")
            println("  ${shadowOf(dialog).message}")
            for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
                dialog.getButton(button)?.takeIf { it.visibility == View.VISIBLE }
                    ?.let { println("  [${it.text}]") }
            }
        }
        val serviceIntent = shadowOf(activity).nextStartedService ?: return
        val service = Robolectric.buildService(ScreenTimeService::class.java, serviceIntent)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("Service ${service.javaClass.simpleName} démarré, notification : " +
            notification.extras.getCharSequence(Notification.EXTRA_TITLE))
    }
}
