// Stand-in for Play services' module versions, which aren't here: it reports no module, 0.
package unnamed

import android.content.Context

object ModuleVersions {
    @JvmStatic
    fun getRemoteVersion(context: Context?, moduleId: String?, forceStaging: Boolean): Int = 0

    @JvmStatic
    fun getLocalVersion(context: Context?, moduleId: String?): Int = 0
}
