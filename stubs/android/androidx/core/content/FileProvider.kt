// Stand-in for androidx.core.content.FileProvider (AndroidX Core, not served here): shares files
// under the roots its android.support.FILE_PROVIDER_PATHS XML names as content:// URIs.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    /**
     * There is no attachInfo check here, unlike AndroidX, which throws SecurityException for a
     * provider that is exported or does not grant URI permissions.
     */
    override fun onCreate() = true

    private fun file(uri: Uri): File = fileFor(requireNotNull(context), requireNotNull(uri.authority), uri)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        val columns = projection?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }?.toTypedArray()
            ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension.lowercase()) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = if (file(uri).delete()) 1 else 0

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("This provider only hands out its files; it takes no inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("This provider only hands out its files; it takes no updates")

    companion object {
        /** The named roots of the provider for [authority]: name to directory. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            // The paths XML is parsed again on each call; AndroidX caches the roots per authority.
            val info = requireNotNull(context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)) {
                "No provider with meta-data is declared for $authority"
            }
            val xml = requireNotNull(info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")) {
                "The provider for $authority names no android.support.FILE_PROVIDER_PATHS file"
            }
            val roots = LinkedHashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path count; AndroidX also accepts external-path,
                // root-path and other root tags.
                val base = when (xml.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> null
                } ?: continue
                val name = xml.getAttributeValue(null, "name")
                val path = xml.getAttributeValue(null, "path").orEmpty()
                roots[name] = File(base, path).canonicalFile
            }
            return roots
        }

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalFile
            // The first containing root in XML order wins; AndroidX picks the longest matching
            // root.
            val (name, root) = roots(context, authority).entries.firstOrNull { (_, root) ->
                path.path == root.path || path.path.startsWith(root.path + File.separator)
            }?.toPair() ?: throw IllegalArgumentException("$path lies under none of the roots of $authority")
            val relative = path.path.removePrefix(root.path).removePrefix(File.separator)
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(relative.split(File.separator).joinToString("/") { Uri.encode(it) }).build()
        }

        internal fun fileFor(context: Context, authority: String, uri: Uri): File {
            val segments = uri.pathSegments
            val root = requireNotNull(roots(context, authority)[segments.firstOrNull()]) { "$uri names none of the roots of $authority" }
            val file = File(root, segments.drop(1).joinToString(File.separator)).canonicalFile
            require(file.path.startsWith(root.path + File.separator)) { "$uri leads out of its root" }
            return file
        }
    }
}
