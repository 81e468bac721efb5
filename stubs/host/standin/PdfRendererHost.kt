// Stand-in for android.graphics.pdf.PdfRenderer on the host: Android's renderer is backed by the
// native PDFium library, which this machine lacks. Opening a document reads its bytes from the
// descriptor and counts its page objects; a document with an /Encrypt dictionary is refused as the
// phone refuses one that needs a password, and bytes that are no PDF are refused as unreadable.
// src/test/resources/robolectric.properties lists it among the shadows, so the host session and every test use it.
package standin

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfRenderer::class)
class PdfRendererHost {
    private var paginas = 0

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val texto = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!texto.startsWith("%PDF-")) throw IOException("these bytes are no readable PDF document")
        if ("/Encrypt" in texto) throw SecurityException("the document is encrypted and opens only with its password")
        paginas = Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(texto).count()
    }

    @Implementation
    fun getPageCount(): Int = paginas

    @Implementation
    fun close() = Unit
}
