package unnamed

import android.content.Context

/** Where a module's versions come from: remote (the installed provider) and local (bundled). */
interface ModuleVersionSource {
    fun getRemoteVersion(p0: Context?, p1: String?, p2: Boolean): Int

    fun getLocalVersion(p0: Context?, p1: String?): Int
}

/** Picks which copy of a module to load. */
interface ModuleChoicePolicy {
    fun choose(p0: Context?, p1: String?, p2: ModuleVersionSource): ModuleChoice
}

/** The versions seen and the choice made: 1 remote, -1 local, 0 (until set) neither. */
class ModuleChoice {
    var remoteVersion: Int = 0
    var localVersion: Int = 0
    var choice: Int = 0
}
