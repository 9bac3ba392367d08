package com.eltevia.railway

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, where Robolectric is its host: the backend stand-in comes up on loopback,
 * the launcher activity starts through the manifest and LimMultiDex, and after the splash the
 * screen that shows is printed and saved as target/screen.png. With -Dstart.email and
 * -Dstart.password it signs in first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        App.reset()
        println("Backend stand-in at ${App.backend.address}")
        val email = System.getProperty("start.email")
        val screen = if (email == null) App.launch() else App.signIn(email, System.getProperty("start.password", ""))
        // Images load on Glide's own threads.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${screen.javaClass.simpleName} (${App.lastToast() ?: "no message"}); screenshot: ${file.absolutePath}")
    }
}
