package taldarel.shared.ui

import android.os.SystemClock
import android.view.View

/**
 * Lets a tap through and ignores the taps that follow it within intervalMillis, so that one
 * double tap cannot run the action twice.
 */
fun View.setSingleTapOnClickListener(intervalMillis: Long = 1000L, onClick: (View) -> Unit) {
    var lastTap: Long? = null
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastTap?.let { now - it < intervalMillis } != true) {
            lastTap = now
            onClick(view)
        }
    }
}
