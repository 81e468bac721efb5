/*
 * Reads a PDF from a content URI into memory, capped at MAX_BYTES. Before returning the bytes, it
 * checks the header and confirms that PdfRenderer opens the file with between 1 and MAX_PAGES
 * pages. Failures throw IllegalArgumentException or IllegalStateException, with a short code as
 * the message.
 */
package ai.nordaza.mobile

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor

import java.io.ByteArrayOutputStream
import java.io.File

object ImportarPdfLector {
  const val MAX_PAGES = 20
  const val MAX_BYTES = 5 * 1024 * 1024

  fun leer(context: Context, uri: Uri): ByteArray {
    // PdfRenderer exige un descriptor de archivo, no un stream; se crea una copia temporal en
    // caché que se borra siempre.
    val source = context.contentResolver.openInputStream(uri)
      ?: error("pdf_unreadable")
    val bytes = source.use { input ->
      val output = ByteArrayOutputStream()
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The limit is checked before each write, so the buffer never exceeds MAX_BYTES, and a
        // file of exactly MAX_BYTES is accepted.
        if (output.size() + read > MAX_BYTES) throw IllegalArgumentException("pdf_too_large")
        output.write(buffer, 0, read)
      }
      output.toByteArray()
    }
    // The file needs at least 8 bytes and must start with the five-byte %PDF- signature.
    if (bytes.size < 8 || String(bytes.take(5).toByteArray(), Charsets.US_ASCII) != "%PDF-") {
      throw IllegalArgumentException("pdf_invalid")
    }
    val file = File.createTempFile("puesto-import-", ".pdf", context.cacheDir)
    try {
      try {
        file.writeBytes(bytes)
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
          PdfRenderer(descriptor).use { pages ->
            val count = pages.pageCount
            // A file with zero pages fails here, as does one with 21 pages.
            if (count !in 1..MAX_PAGES) throw IllegalArgumentException("pdf_pages_limit")
          }
        }
      } catch (_: SecurityException) {
        // PdfRenderer lanza SecurityException con PDFs protegidos por contraseña.
        throw IllegalArgumentException("pdf_encrypted")
      }
    } finally {
      file.delete()
    }
    return bytes
  }
}
