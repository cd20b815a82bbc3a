/*
 * Builds MainActivity through the full Robolectric lifecycle and replays the comma-separated taps
 * from a system property against the hand buttons or the new-game button. It waits out each card's
 * movement before the next tap, then renders the laid-out decor view into a PNG.
 */
package com.talvino.cool104

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: plays MainActivity in Robolectric as Android would for a player. Run it with
 * `mvn -q test -Dtest=Launcher -Dtaps=1,4,new`; each tap is a hand card 1..5 or `new`, and the
 * screen at the end is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun play() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Focus is given only after the looper has run, because the first window focus is what
        // lays out the board and deals.
        controller.windowFocusChanged(true)
        val activity = controller.get()
        for (tap in System.getProperty("taps", "").split(",").filter { it.isNotBlank() }) {
            // A tap of "3" maps to cardButtonList[2]; a tap that is neither `new` nor a number
            // throws NumberFormatException, and a null button is skipped.
            val button = if (tap.trim() == "new") activity.newGameButton else activity.cardButtonList[tap.trim().toInt() - 1]
            button?.performClick()
            // Idling for twice cardDuration lets the card's movement finish, so the next tap is
            // not ignored as arriving mid-move.
            looper.idleFor(Duration.ofMillis(activity.cardDuration * 2))
        }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file.absolutePath)
    }
}
