/*
 * Shows, refreshes and removes a floating bubble, drawn over other apps, that reports continuous
 * screen time in minutes. Every view operation is posted to a main-looper Handler, so the view,
 * its layout params and the visible flag are touched only on the main thread, in posting order.
 * showOverlay inflates the view once and on later calls only refreshes its text and size. A tap
 * invokes the registered dismiss callback first and then queues removal.
 */
package com.evmenix.service

import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.evmenix.R

class ScreenTimeOverlayManager(
    private val context: Context,
    private val windowManager: WindowManager
) {
    private var overlayView: View? = null
    private var currentParams: WindowManager.LayoutParams? = null
    private var isOverlayVisible = false
    private var onDismissListener: (() -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "ScreenTimeOverlay"
        private const val PORTRAIT_WIDTH_PERCENT = 0.7f  // 70% de la largeur en mode portrait
        private const val LANDSCAPE_WIDTH_PERCENT = 0.5f // 50% de la largeur en mode paysage
        private const val PORTRAIT_TOP_MARGIN_DP = 20
        private const val LANDSCAPE_TOP_MARGIN_DP = 20
    }

    /**
     * Truncates toward zero: 20 dp at density 2.75 gives 55 px, and at density 1.5 gives 30 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    private fun getScreenWidth(): Int {
        return context.resources.displayMetrics.widthPixels
    }

    /**
     * Recomputed on every call so the width follows the current orientation: a 1080 px wide
     * portrait screen gets a 756 px bubble (70%), and a 2400 px landscape screen gets 1200 px
     * (50%).
     */
    private fun createWindowParams(): WindowManager.LayoutParams {
        val screenWidth = getScreenWidth()
        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        
        val widthPercent = if (isPortrait) PORTRAIT_WIDTH_PERCENT else LANDSCAPE_WIDTH_PERCENT
        val topMargin = if (isPortrait) PORTRAIT_TOP_MARGIN_DP else LANDSCAPE_TOP_MARGIN_DP
        
        val bubbleWidth = (screenWidth * widthPercent).toInt()
        
        return WindowManager.LayoutParams().apply {
            width = bubbleWidth
            height = WindowManager.LayoutParams.WRAP_CONTENT
            
            // This window type draws over other apps and needs the permission that showOverlay
            // checks.
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            
            // Not focusable, so keystrokes keep going to the app underneath; not touch-modal, so
            // touches outside the bubble pass through to the windows behind it.
            flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            
            format = PixelFormat.TRANSLUCENT
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = dpToPx(topMargin)
        }
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    fun showOverlay(continuousScreenTimeSeconds: Int) {
        Log.d(TAG, "Tentative d'affichage de l'overlay - Temps continu: $continuousScreenTimeSeconds secondes")
        
        // Checked on the calling thread before anything is posted; without the permission, nothing
        // is queued.
        if (!Settings.canDrawOverlays(context)) {
            Log.e(TAG, "Permission SYSTEM_ALERT_WINDOW non accordée")
            return
        }

        mainHandler.post {
            try {
                // A repeat call while visible never inflates a second view; it only refreshes the
                // text and recomputes the layout, each through its own post that runs after this
                // one.
                if (isOverlayVisible) {
                    updateOverlayText(continuousScreenTimeSeconds)
                    updateOverlayPosition()
                    return@post
                }

                Log.d(TAG, "Début de la création de l'overlay")
                // Crée la vue
                overlayView = LayoutInflater.from(context).inflate(R.layout.overlay_bubble, null)
                // This posts rather than runs, so the text is set after this block finishes, by
                // which time overlayView already refers to the new view.
                updateOverlayText(continuousScreenTimeSeconds)
                
                // Crée les paramètres de la vue
                currentParams = createWindowParams()

                // Un clic sur la bulle la ferme
                overlayView?.setOnClickListener {
                    Log.d(TAG, "Clic sur l'overlay - Fermeture")
                    // The callback runs before removal is queued, so the tracker records the
                    // dismissal while the view disappears on a later post.
                    onDismissListener?.invoke()
                    removeOverlay()
                }

                // Ajoute la vue
                windowManager.addView(overlayView, currentParams)
                isOverlayVisible = true
                Log.d(TAG, "Overlay ajouté avec succès")
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de l'affichage de l'overlay", e)
                e.printStackTrace()
                // Any failure while inflating or adding is logged and followed by a queued removal
                // attempt.
                removeOverlay()
            }
        }
    }

    private fun updateOverlayText(continuousScreenTimeSeconds: Int) {
        mainHandler.post {
            try {
                overlayView?.let { view ->
                    val textView = view.findViewById<TextView>(R.id.overlay_text)
                    textView?.let {
                        // Integer division drops the seconds: 330 s and 359 s both show 5 minutes.
                        val minutes = continuousScreenTimeSeconds / 60
                        it.text = context.getString(R.string.continuous_screen_time_format, minutes)
                        Log.d(TAG, "Texte de l'overlay mis à jour")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de la mise à jour du texte de l'overlay", e)
                e.printStackTrace()
            }
        }
    }

    private fun updateOverlayPosition() {
        mainHandler.post {
            try {
                overlayView?.let { view ->
                    val params = createWindowParams()
                    currentParams = params
                    // Applies freshly computed params to the attached view, so a rotation since
                    // the bubble appeared is picked up on the next per-minute refresh.
                    windowManager.updateViewLayout(view, params)
                    Log.d(TAG, "Position de l'overlay mise à jour")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de la mise à jour de la position de l'overlay", e)
                e.printStackTrace()
            }
        }
    }

    fun removeOverlay() {
        mainHandler.post {
            try {
                // Does nothing when no view exists, so calls after the first removal have no
                // effect.
                overlayView?.let {
                    Log.d(TAG, "Suppression de l'overlay")
                    windowManager.removeView(it)
                    overlayView = null
                    isOverlayVisible = false
                    currentParams = null
                    Log.d(TAG, "Overlay supprimé avec succès")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de la suppression de l'overlay", e)
                e.printStackTrace()
            }
        }
    }
}
