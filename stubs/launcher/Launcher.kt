// The start (README): a stand-in for the phone. It does the host's part and no more: starts the stand-in server,
// builds the real MainActivity under Robolectric, lets it run, prints the texts on screen and, where native
// graphics run (x86), saves a screenshot to target/screenshot.png. Run through the README's start command only.
package com.cydenia.vehicleconnect.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        StandIn.start()
        val screen = AppScreen()
        repeat(50) { if (!screen.shows("Verificando ambiente")) return@repeat; screen.idle() }
        repeat(20) { screen.idle() }
        println("--- on screen ---")
        screen.texts().forEach(::println)
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = screen.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screenshot.png")
        }
    }
}
