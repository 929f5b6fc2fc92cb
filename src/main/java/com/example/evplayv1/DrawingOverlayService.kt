/*
 * Shows a full-screen white overlay window on which touches leave black dotted strokes and the
 * latest touch position appears in red, with buttons to erase the strokes and to close the window.
 * The companion's show and hide start and stop the service, and a shared flag keeps repeated show
 * calls from starting it twice. onCreate builds the views and adds the window, and onDestroy
 * removes it. DrawingView, being an inner class, writes into the service's coordinatesText on
 * every touch.
 */
package com.example.evplayv1

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

class DrawingOverlayService : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var overlayView: View
    private lateinit var drawingView: DrawingView
    private lateinit var coordinatesText: TextView

    companion object {
        /**
         * Held in the companion, so it is shared by all callers in the process; show sets it
         * before the service has actually started, and hide and onDestroy clear it.
         */
        private var isShowing = false
        const val TAG = "DrawingOverlay"
        
        fun show(context: Context) {
            if (!isShowing) {
                val intent = Intent(context, DrawingOverlayService::class.java)
                context.startService(intent)
                isShowing = true
            }
        }
        
        fun hide(context: Context) {
            val intent = Intent(context, DrawingOverlayService::class.java)
            context.stopService(intent)
            isShowing = false
        }
        
        fun isShowing(): Boolean = isShowing
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        setupOverlay()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupOverlay() {
        // TYPE_APPLICATION_OVERLAY draws above other apps and needs the overlay permission
        // granted; FLAG_NOT_FOCUSABLE keeps key focus with the window behind while this window
        // still receives touches, and the two layout flags let it cover the whole screen.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )

        // Create main container
        val container = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.WHITE)
        }

        // Create drawing view
        drawingView = DrawingView(this)
        container.addView(drawingView)

        // Add coordinates display
        coordinatesText = TextView(this).apply {
            text = "Touch to see coordinates"
            textSize = 24f
            setTextColor(android.graphics.Color.RED)
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        container.addView(coordinatesText)

        // Add erase button
        val eraseButton = Button(this).apply {
            text = "Erase Drawing"
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            ).apply {
                setMargins(20, 20, 0, 0)
            }
            setOnClickListener {
                drawingView.clear()
            }
        }
        container.addView(eraseButton)

        // Add close button
        val closeButton = Button(this).apply {
            text = "Close"
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END
            ).apply {
                setMargins(0, 20, 20, 0)
            }
            setOnClickListener {
                // hide stops the service, which leads to onDestroy removing this window from the
                // window manager.
                hide(this@DrawingOverlayService)
            }
        }
        container.addView(closeButton)

        overlayView = container
        windowManager.addView(overlayView, params)
    }

    inner class DrawingView(context: Context) : View(context) {
        private val paint = Paint().apply {
            color = android.graphics.Color.BLACK
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        private val paths = mutableListOf<Path>()
        private var currentPath = Path()

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y
            // Updated for every event, including ones this view then rejects. Raw values are
            // screen coordinates and local ones are relative to this view, so the two differ by
            // the view's offset on screen.
            coordinatesText.text = "Raw: (${event.rawX.toInt()}, ${event.rawY.toInt()}) | Local: (${x.toInt()}, ${y.toInt()})"

            // Uses event.action rather than the masked action, so secondary-pointer and cancel
            // events fall to the else branch, return false and cause no redraw.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    currentPath = Path()
                    currentPath.moveTo(x, y)
                    // Strokes are built as chains of filled circles of radius 5 at each sampled
                    // point rather than as lines, so a fast swipe leaves separate dots spaced by
                    // the distance between samples.
                    currentPath.addCircle(x, y, 5f, Path.Direction.CW)
                    // The new Path goes into the list at once, so circles that later ACTION_MOVE
                    // events append to currentPath show up in the next onDraw.
                    paths.add(currentPath)
                }
                MotionEvent.ACTION_MOVE -> {
                    currentPath.addCircle(x, y, 5f, Path.Direction.CW)
                }
                MotionEvent.ACTION_UP -> {
                    // Nothing special needed
                }
                else -> return false
            }
            invalidate()
            return true
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            paths.forEach { path ->
                canvas.drawPath(path, paint)
            }
        }

        /**
         * Also resets currentPath, so a move that arrives before the next down adds circles to a
         * path that is no longer in the list and is not drawn.
         */
        fun clear() {
            paths.clear()
            currentPath = Path()
            invalidate()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // removeView relies on overlayView having been added in onCreate; the flag is reset here
        // too, so a stop that does not go through hide still lets show start the service again.
        windowManager.removeView(overlayView)
        isShowing = false
    }
}
