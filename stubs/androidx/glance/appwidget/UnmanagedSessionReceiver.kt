// Stand-in for Glance's UnmanagedSessionReceiver (androidx.glance, an AAR no registry here serves): the
// registry of started sessions.
package androidx.glance.appwidget

import unnamed.ActiveSession

class UnmanagedSessionReceiver {
    companion object {
        /** The registry lock: guards every read and write of activeSessions. */
        @JvmField
        val lock = Any()

        /** Session id -> its active session. */
        @JvmField
        val activeSessions: MutableMap<Int, ActiveSession> = HashMap()
    }
}
