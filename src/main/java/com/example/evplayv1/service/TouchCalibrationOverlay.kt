/*
 * Puts a white full-screen overlay window over other apps, draws a 3×3 grid of crosshair targets,
 * and pairs each touch-down with its nearest target. The companion starts or stops the service and
 * keeps a static isActive flag, so repeated show calls start it only once. onCreate builds the
 * window. A later start intent with action PROCESS_KEY and extra KEY "s" writes the recorded pairs
 * to a text file. The inner view owns the pairs and writes to the shared coordinates label.
 */
package com.example.evplayv1.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File

/**
 * Full-screen grid of calibration targets. Each touch is shown with its coordinates and kept with
 * the nearest target; the "s" key (intent action PROCESS_KEY) saves them to a file in filesDir.
 */
class TouchCalibrationOverlay : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var overlayView: View
    private lateinit var gridView: CalibrationGridView
    private lateinit var coordinatesText: TextView

    companion object {
        /**
         * This flag is static for the whole process. It is set true right after startService is
         * called, and cleared by hideCalibrationGrid and onDestroy.
         */
        private var isActive = false
        const val TAG = "TouchCalibration"
        const val POINTS_FILE = "touch_calibration.txt"
        private const val GRID_COLUMNS = 3
        private const val GRID_ROWS = 3

        /**
         * While isActive is true this does nothing, so a repeat call cannot create a second
         * overlay.
         */
        fun showCalibrationGrid(context: Context) {
            if (!isActive) {
                val intent = Intent(context, TouchCalibrationOverlay::class.java)
                context.startService(intent)
                isActive = true
            }
        }

        fun hideCalibrationGrid(context: Context) {
            val intent = Intent(context, TouchCalibrationOverlay::class.java)
            context.stopService(intent)
            isActive = false
        }

        fun isOverlayActive(): Boolean = isActive
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        setupOverlay()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // intent can be null, and the safe call then skips saving. Any other action or key is
        // ignored.
        if (intent?.action == "PROCESS_KEY" && intent.getStringExtra("KEY") == "s") {
            saveCalibrationPoints()
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun setupOverlay() {
        // The window fills the screen and takes touches, but FLAG_NOT_FOCUSABLE keeps key focus
        // away from it, so saving arrives as an intent rather than a key event.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )

        val container = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.WHITE)
        }

        // The grid is added first and the label second, so the label is drawn over the grid.
        gridView = CalibrationGridView(this)
        container.addView(gridView)

        coordinatesText = TextView(this).apply {
            text = "Touch each target, press S to save"
            textSize = 24f
            setTextColor(android.graphics.Color.RED)
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            )
        }
        container.addView(coordinatesText)

        overlayView = container
        windowManager.addView(overlayView, params)
    }

    private fun saveCalibrationPoints() {
        try {
            val file = File(filesDir, POINTS_FILE)
            // Each save writes one line per point as targetX,targetY,touchX,touchY, for example
            // "600,120,604,117", and replaces the file's previous content.
            file.writeText(gridView.points.joinToString("") { (target, touch) ->
                "${target.first},${target.second},${touch.first},${touch.second}\n"
            })
            coordinatesText.text = "Saved ${gridView.points.size} points to $POINTS_FILE"
            Log.i(TAG, "Saved ${gridView.points.size} calibration points to ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save calibration points", e)
        }
    }

    inner class CalibrationGridView(context: Context) : View(context) {
        private val targetPaint = Paint().apply {
            color = android.graphics.Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }
        private val touchPaint = Paint().apply {
            color = android.graphics.Color.RED
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        /** Each touch as (target x, y) to (touched x, y), in view coordinates. */
        val points = mutableListOf<Pair<Pair<Int, Int>, Pair<Int, Int>>>()

        /**
         * Targets are recomputed from the current size and sit at cell centres. For a width of
         * 1200, x = 1200·1/6, 1200·3/6, 1200·5/6 = 200, 600, 1000. Before layout the size is 0, so
         * every target is (0,0).
         */
        private fun targets(): List<Pair<Int, Int>> =
            (0 until GRID_ROWS).flatMap { row ->
                (0 until GRID_COLUMNS).map { col ->
                    Pair(width * (2 * col + 1) / (2 * GRID_COLUMNS), height * (2 * row + 1) / (2 * GRID_ROWS))
                }
            }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Only ACTION_DOWN records a point. Among the other actions, only ACTION_UP returns
            // true.
            if (event.action != MotionEvent.ACTION_DOWN) return event.action == MotionEvent.ACTION_UP
            val touch = Pair(event.x.toInt(), event.y.toInt())
            // The nearest target is chosen by squared distance. The list always has 9 entries, so
            // minBy cannot throw, and ties go to the first target in row-major order.
            val target = targets().minBy { (tx, ty) ->
                (tx - touch.first) * (tx - touch.first) + (ty - touch.second) * (ty - touch.second)
            }
            points.add(Pair(target, touch))
            coordinatesText.text = "Touch: (${touch.first}, ${touch.second}) | Target: (${target.first}, ${target.second})"
            // invalidate triggers onDraw, which draws the new touch dot.
            invalidate()
            return true
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Each target is a circle of radius 30 with a cross 90 px wide and 90 px tall.
            targets().forEach { (x, y) ->
                canvas.drawCircle(x.toFloat(), y.toFloat(), 30f, targetPaint)
                canvas.drawLine(x - 45f, y.toFloat(), x + 45f, y.toFloat(), targetPaint)
                canvas.drawLine(x.toFloat(), y - 45f, x.toFloat(), y + 45f, targetPaint)
            }
            // Touch dots are drawn after the targets, so they sit on top. The points are kept for
            // the life of the service.
            points.forEach { (_, touch) ->
                canvas.drawCircle(touch.first.toFloat(), touch.second.toFloat(), 8f, touchPaint)
            }
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // The overlay window is removed before isActive is cleared, so a later show call builds a
        // fresh window.
        windowManager.removeView(overlayView)
        isActive = false
    }
}
