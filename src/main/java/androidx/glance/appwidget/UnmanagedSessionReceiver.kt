package androidx.glance.appwidget

import unnamed.ActiveSession

/** The registry of started sessions. */
class UnmanagedSessionReceiver {
    companion object {
        /** The registry lock: guards every read and write of b. */
        @JvmField
        val a = Any()

        /** Session id -> its active session. */
        @JvmField
        val b: MutableMap<Int, ActiveSession> = HashMap()
    }
}
