/*
 * Sets up a transparent or black status bar and the style of its icons for an Activity, choosing a
 * path by SDK level. From M up the bar is transparent with content laid out beneath it, and the
 * light variant also asks for dark icons; below M the bar is painted black instead. The controls
 * functions only change the icon style from M up and do nothing on older devices.
 */
package androidx.app

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

fun Activity.makeStatusBarTransparentLight() {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun prepareKitkat(flags: Int) {
        // Clearing the translucent flag and enabling system-bar background drawing lets the
        // statusBarColor set afterwards take effect.
        window.clearFlags(flags)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun prepareMarshmallow() {
        prepareKitkat(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        with(window) {
            // Plain assignment replaces every earlier visibility flag on the decor view instead of
            // adding to them.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
    }

    fun prepareLollipop() {
        prepareKitkat(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.BLACK
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        prepareMarshmallow()
    } else {
        // Runs on every SDK below M, where dark status icons cannot be requested, so a black bar
        // is used instead of a transparent one.
        prepareLollipop()
    }
}

fun Activity.makeStatusBarTransparentDark() {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun prepareKitkat(flags: Int) {
        window.clearFlags(flags)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun prepareMarshmallow() {
        prepareKitkat(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        with(window) {
            // Same as the light variant except that the light-status-bar flag is left out, so the
            // icons are not switched to dark.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
    }

    fun prepareLollipop() {
        prepareKitkat(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.BLACK
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        prepareMarshmallow()
    } else {
        prepareLollipop()
    }
}

fun Activity.makeStatusBarControlsLight() {
    @TargetApi(Build.VERSION_CODES.M)
    fun makeStatusBarControlsLightMarshmallow() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        makeStatusBarControlsLightMarshmallow()
    }
}

fun Activity.makeStatusBarControlsDark() {
    @TargetApi(Build.VERSION_CODES.M)
    fun makeStatusBarControlsDarkMarshmallow() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        makeStatusBarControlsDarkMarshmallow()
    }
}
