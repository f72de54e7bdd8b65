package com.jalrilin.tooldv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (`-Dtest=Launcher`): Robolectric plays the Android host and starts
 * MainActivity, and this prints the texts of the shown screen, in order, once the root probe ends.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.findViewById<TextView>(R.id.tvRootStatus).text.isNotEmpty() }
        printShown(activity.findViewById(R.id.dashboardRoot))
    }

    private fun printShown(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (index in 0 until view.childCount) printShown(view.getChildAt(index))
    }
}

/** Runs the main looper until done holds, for 15 seconds at most, while another thread works. */
internal fun idleUntil(done: () -> Boolean) {
    repeat(300) {
        if (done()) return
        Thread.sleep(50L)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
