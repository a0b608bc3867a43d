// Stand-in for androidx.core's FileProvider (an AAR no registry here serves): maps a file under one
// of the roots in the provider's FILE_PROVIDER_PATHS meta-data to a content URI.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Unlike androidx's FileProvider, this stub's query returns no cursor, getType gives no MIME
     * type, and delete never deletes the file.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        /** content://<authority>/<root name>/<path below the root>; a file under no root throws. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for authority $authority")
            val parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No FILE_PROVIDER_PATHS meta-data for $authority")
            val path = file.canonicalPath
            var best: Pair<String, String>? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only files-path and cache-path roots are read; the library also maps
                // external-path, external-files-path and similar tags.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    else -> continue
                }
                val root = File(base, parser.getAttributeValue(null, "path") ?: ".").canonicalPath
                if (path.startsWith("$root/") && (best == null || root.length > best.second.length)) {
                    best = parser.getAttributeValue(null, "name") to root
                }
            }
            val (name, root) = best ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(path.substring(root.length + 1), "/"))
                .build()
        }
    }
}
