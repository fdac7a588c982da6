package com.callelia.desktop

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Window
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Native Swing splash screen with animated spinner, shown before Compose UI initialises.
 * Dark background, Q logo, spinning arc loader and a random loading phrase.
 */
object NativeSplash {
    private var frame: JFrame? = null
    private var spinnerTimer: Timer? = null

    // ── Image Resources ──
    private const val LOGO_PATH = "composeResources/com.callelia.desktop.generated.resources/drawable/q_logo_w.png"

    // ── Colors ──
    private val BG_COLOR = Color(0x1B, 0x23, 0x2A)
    private val SPINNER_COLOR = Color(0xFF, 0x30, 0x10)

    // ── Splash Phrases ──
    private val LOADING_PHRASES = listOf(
        "Pumping our tyres",
        "Waxing our chain",
        "Checking tyre pressure",
        "Aligning our brakes",
        "Tightening our bolts",
        "Adjusting our cleats",
        "Brewing our coffee",
    )

    // ── Window ──
    private const val WINDOW_WIDTH = 400
    private const val WINDOW_HEIGHT = 400

    // ── Logo ──
    private const val LOGO_WIDTH = 128
    private const val LOGO_HEIGHT = 100

    // ── Spinner ──
    private const val SPINNER_SIZE = 64
    private const val SPINNER_STROKE = 5f
    private const val TIMER_INTERVAL_MS = 50
    private const val SPINNER_STEP_DEGREES = 12
    private const val FULL_CIRCLE = 360

    // ── Layout offsets ──
    private const val LOGO_OFFSET_Y = 64
    private const val LOGO_SPINNER_GAP = 64
    private const val TRACK_ALPHA = 0.2f
    private const val ARC_ALPHA = 0.9f
    private const val ARC_SWEEP = 90

    // ── Loading Text ──
    private const val SPINNER_TEXT_GAP = 24
    private const val TEXT_ALPHA = 0.6f
    private const val TEXT_SIZE = 13f

    /**
     * Show the splash screen. Builds it on the EDT via SwingUtilities.invokeAndWait
     * and blocks until it is shown, so it must not be called from the EDT itself.
     */
    fun show() {
        // invokeAndWait throws if called from the EDT, and it blocks the caller until the frame is
        // built and visible.
        SwingUtilities.invokeAndWait {
            val logo = loadLogo()

            val panel = SplashPanel(logo)
            panel.preferredSize = Dimension(WINDOW_WIDTH, WINDOW_HEIGHT)
            panel.background = BG_COLOR

            val jframe = JFrame()
            // Undecorated must be set before pack() makes the frame displayable, or Swing throws
            // IllegalComponentStateException.
            jframe.isUndecorated = true
            jframe.type = Window.Type.UTILITY
            jframe.background = BG_COLOR
            jframe.contentPane = panel
            jframe.pack()

            // Position on the screen holding the saved window position
            positionOnTargetScreen(jframe)
            jframe.isVisible = true

            // Animate the spinner arc (~20fps)
            val timer = Timer(TIMER_INTERVAL_MS) {
                panel.advanceSpinner()
                panel.repaint()
            }
            timer.start()

            frame = jframe
            spinnerTimer = timer
        }
    }

    /**
     * Dispose the splash screen. The work is queued on the EDT.
     */
    fun close() {
        // Both fields are null-safe, so calling close twice, or before show, does nothing extra.
        SwingUtilities.invokeLater {
            spinnerTimer?.stop()
            spinnerTimer = null
            frame?.dispose()
            frame = null
        }
    }

    /**
     * Centers the splash on the screen that contains the saved window position
     * from the window preferences. Falls back to primary screen center.
     */
    private fun positionOnTargetScreen(jframe: JFrame) {
        val prefs = java.util.prefs.Preferences.userRoot().node("CalleliaPlusWindowPrefs")
        // Int.MIN_VALUE marks a missing key. A saved point is used only when both x and y exist.
        val savedX = prefs.getInt("x", Int.MIN_VALUE)
        val savedY = prefs.getInt("y", Int.MIN_VALUE)

        // Find the screen containing the saved window position
        val targetScreen: java.awt.GraphicsConfiguration? = if (savedX != Int.MIN_VALUE && savedY != Int.MIN_VALUE) {
            val savedPoint = java.awt.Point(savedX, savedY)
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .map { it.defaultConfiguration }
                .find { gc -> gc.bounds.contains(savedPoint) }
        } else {
            null
        }

        // If the saved point lies on no current screen, or nothing was saved, the primary screen
        // is used.
        val bounds = (targetScreen?.bounds)
            ?: java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration.bounds

        // For example, on a 1920x1080 screen at the origin the frame goes to (760, 340).
        jframe.setLocation(
            bounds.x + (bounds.width - WINDOW_WIDTH) / 2,
            bounds.y + (bounds.height - WINDOW_HEIGHT) / 2,
        )
    }

    private fun loadLogo(): BufferedImage? {
        return try {
            val stream = Thread.currentThread().contextClassLoader
                .getResourceAsStream(LOGO_PATH)
            // use closes the stream. A missing resource or unreadable image gives null, and the
            // logo is then skipped.
            stream?.use { ImageIO.read(it) }
        } catch (_: Exception) {
            null
        }
    }

    private class SplashPanel(
        private val logo: BufferedImage?,
    ) : JPanel() {
        private var spinnerAngle = 0
        /**
         * The phrase is picked once per panel, so it stays the same across repaints.
         */
        private val loadingPhrase = LOADING_PHRASES.random() + "..."

        // The text font is created on a background thread
        @Volatile
        private var textFont: Font? = null

        init {
            Thread {
                // repaint() only queues a paint request, so calling it from this thread is
                // allowed.
                textFont = Font("SansSerif", Font.PLAIN, TEXT_SIZE.toInt())
                // Trigger a repaint after font is ready
                repaint()
            }.start()
        }

        fun advanceSpinner() {
            // Modulo keeps the angle within 0..359. At 12° per 50 ms the arc turns 240° per
            // second, one full turn every 1.5 s.
            spinnerAngle = (spinnerAngle + SPINNER_STEP_DEGREES) % FULL_CIRCLE
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2 = g as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            val cx = width / 2
            val cy = height / 2

            // Logo sits above the vertical center, shifted up by the offset
            val logoY = cy - LOGO_HEIGHT / 2 - LOGO_OFFSET_Y

            if (logo != null) {
                val lx = cx - LOGO_WIDTH / 2
                g2.drawImage(logo, lx, logoY, LOGO_WIDTH, LOGO_HEIGHT, null)
            }

            // Spinner below logo
            val sx = cx - SPINNER_SIZE / 2
            // With logoY = 86, sy = 86 + 100 + 64 = 250. The text then starts at 250 + 64 + 24 =
            // 338.
            val sy = logoY + LOGO_HEIGHT + LOGO_SPINNER_GAP
            drawSpinner(g2, sx, sy, SPINNER_SIZE)

            // Loading phrase text below spinner
            if (textFont != null) {
                drawLoadingText(g2, cx, sy + SPINNER_SIZE + SPINNER_TEXT_GAP)
            }
        }

        private fun drawSpinner(g2: Graphics2D, x: Int, y: Int, size: Int) {
            // The stroke and composite are restored so later painting on this Graphics is
            // unaffected.
            val savedStroke = g2.stroke
            val savedComposite = g2.composite

            g2.stroke = BasicStroke(SPINNER_STROKE, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)

            // Faint background track circle
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, TRACK_ALPHA)
            g2.color = SPINNER_COLOR
            g2.drawArc(x, y, size, size, 0, FULL_CIRCLE)

            // Bright arc
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ARC_ALPHA)
            g2.color = SPINNER_COLOR
            g2.drawArc(x, y, size, size, spinnerAngle, ARC_SWEEP)

            g2.stroke = savedStroke
            g2.composite = savedComposite
        }

        private fun drawLoadingText(g2: Graphics2D, cx: Int, y: Int) {
            // The volatile field is read once, so the null check and the drawing use the same
            // value.
            val font = textFont ?: return
            val savedComposite = g2.composite
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, TEXT_ALPHA)
            g2.color = Color.WHITE
            g2.font = font

            val metrics = g2.fontMetrics
            val textWidth = metrics.stringWidth(loadingPhrase)
            // drawString takes the baseline, so adding the ascent puts the top of the text at y.
            g2.drawString(loadingPhrase, cx - textWidth / 2, y + metrics.ascent)

            g2.composite = savedComposite
        }
    }
}
