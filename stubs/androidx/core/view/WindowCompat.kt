// Stand-in for androidx.core's WindowCompat (an AAR no registry here serves).
package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows)
        } else {
            // Unlike androidx, which also toggles SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN here, this stub
            // leaves that flag alone.
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            @Suppress("DEPRECATION")
            val view = window.decorView
            @Suppress("DEPRECATION")
            view.systemUiVisibility =
                if (decorFitsSystemWindows) view.systemUiVisibility and flags.inv() else view.systemUiVisibility or flags
        }
    }
}
