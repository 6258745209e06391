package com.prilelin.client

import android.graphics.Bitmap
import android.graphics.Canvas
import com.prilelin.client.AppRun.screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README, "Start"): the stand-in server on this machine, then the app as the
 * launcher starts it, and a PNG of what it shows. `-Dstart.png=<file>` names the file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h820dp-xhdpi")
class StartApp : LauncherJobs() {
    @Test
    fun start() {
        val activity = AppRun.launch().get()
        AppRun.settle { activity.screen() != null }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.png") ?: "${System.getProperty("java.io.tmpdir")}/prilelin-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app shows ${activity.screen()?.javaClass?.simpleName}; screenshot: ${file.absolutePath}")
    }
}
