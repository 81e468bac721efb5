// Stand-in for the phone's Downloads as MediaStore serves them (content://media/external/downloads),
// which Robolectric lacks: each inserted row is a file in a temporary folder, written and read
// through openFile, that answers its DISPLAY_NAME and size. The start registers it, so that a
// download the app saves can be opened and copied out of the run.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files

class Descargas : ContentProvider() {
    private val folder = Files.createTempDirectory("downloads").toFile()
    private val rows = mutableListOf<Pair<String, String?>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(rows) {
        rows += (values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "download-${rows.size + 1}") to
            values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    private fun row(uri: Uri) = synchronized(rows) { rows.getOrNull(ContentUris.parseId(uri).toInt() - 1) }
        ?: throw java.io.FileNotFoundException("no download $uri")

    private fun file(uri: Uri) = File(folder, "${ContentUris.parseId(uri)}-${row(uri).first}")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)).apply { addRow(arrayOf(row(uri).first, file(uri).length())) }

    override fun getType(uri: Uri): String? = row(uri).second

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (file(uri).delete()) 1 else 0
}
