package unnamed

import android.content.Context

/** Where a module's versions come from: remote (the installed provider) and local (bundled). */
interface ModuleVersionSource {
    fun getRemoteVersion(context: Context?, moduleId: String?, forceStaging: Boolean): Int

    fun getLocalVersion(context: Context?, moduleId: String?): Int
}

/** Picks which copy of a module to load. */
interface ModuleChoicePolicy {
    fun choose(context: Context?, moduleId: String?, versions: ModuleVersionSource): ModuleChoice
}

/** The versions seen and the choice made: 1 remote, -1 local, 0 (until set) neither. */
class ModuleChoice {
    var remoteVersion: Int = 0
    var localVersion: Int = 0
    var choice: Int = 0
}
