package com.evmenix

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.evmenix.service.ScreenTimeService

/**
 * Asks for notification permission on Android 13 and above, then overlay permission, then starts
 * ScreenTimeService. Refusing the overlay still starts the service.
 */
class MainActivity : ComponentActivity() {
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            showOverlayPermissionDialog()
        } else {
            // Réafficher la demande si l'utilisateur a refusé la notification
            showNotificationPermissionDialog()
        }
    }

    private val requestOverlayPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { 
        // The result code is not used. The service starts whether or not overlay access was
        // granted; the bubble checks the permission before each show.
        startScreenTimeService()
    }

    private var shouldShowOverlayDialog = false
    private var notificationPermissionRequested = false

    private fun checkPermissions() {
        // The order matters: notifications first, then overlay. Each dialog leads on to the next
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasNotificationPermission()) {
                showNotificationPermissionDialog()
            } else if (!Settings.canDrawOverlays(this)) {
                showOverlayPermissionDialog()
            } else {
                startScreenTimeService()
            }
        } else if (!Settings.canDrawOverlays(this)) {
            showOverlayPermissionDialog()
        } else {
            startScreenTimeService()
        }
    }

    private fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below Android 13, posting notifications needs no runtime permission.
            true
        }
    }

    private fun showNotificationPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_message)
            .setPositiveButton(R.string.notification_permission_next) { dialog, _ ->
                dialog.dismiss()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // This check is false on a first request and also after a permanent refusal:
                    // the first request shows the system prompt, a permanent refusal opens the
                    // app settings screen.
                    if (!notificationPermissionRequested ||
                        shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        // Première demande, ou l'utilisateur a déjà refusé une fois : demander la
                        // permission
                        notificationPermissionRequested = true
                        requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Sinon, rediriger vers les paramètres de l'application
                        shouldShowOverlayDialog = true
                        // The flag is set before leaving so that onResume can show the overlay
                        // dialog once the user returns.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", packageName, null)
                        }
                        startActivity(intent)
                    }
                }
            }
            .setCancelable(false)
            .show()
    }

    private fun showOverlayPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.overlay_permission_title)
            .setMessage(R.string.overlay_permission_message)
            .setPositiveButton(R.string.overlay_permission_allow) { _, _ ->
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                requestOverlayPermission.launch(intent)
            }
            .setNegativeButton(R.string.overlay_permission_deny) { _, _ ->
                // L'utilisateur a refusé, mais on peut continuer sans l'overlay
                startScreenTimeService()
            }
            .setCancelable(false)
            .show()
    }

    private fun startScreenTimeService() {
        val serviceIntent = Intent(this, ScreenTimeService::class.java)
        // The service must call startForeground soon after this, or the system stops it.
        startForegroundService(serviceIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            Thread.sleep(1500) // Attendre 1.5 secondes
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        checkPermissions()
    }

    override fun onResume() {
        super.onResume()
        // The flag stays set until notification permission is granted. It is then cleared so later
        // resumes do not show the dialog again or start the service twice.
        if (shouldShowOverlayDialog && hasNotificationPermission()) {
            shouldShowOverlayDialog = false
            if (!Settings.canDrawOverlays(this)) {
                showOverlayPermissionDialog()
            } else {
                startScreenTimeService()
            }
        }
    }
}
