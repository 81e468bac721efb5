/*
 * Holds the import rules for document files. tipo resolves a MIME type from the file extension,
 * falling back to the reported MIME. validarTipos and validarTamano enforce count, mixing and size
 * limits through require, so a failure throws IllegalArgumentException with an error code. mover
 * reorders pages.
 */
package ai.nordaza.mobile

import java.util.Locale

object ImportacionDocumento {
    const val MAX_BYTES = 5 * 1024 * 1024
    /**
     * Five files of 5 MiB each total 25 MiB, so they fail this limit even though they pass the
     * per-file one.
     */
    const val MAX_TOTAL = 20 * 1024 * 1024
    const val MAX_ARCHIVOS = 5

    val imagenes = setOf("image/jpeg", "image/png", "image/webp")
    val documentos = linkedMapOf(
        "pdf" to "application/pdf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "odt" to "application/vnd.oasis.opendocument.text",
        "rtf" to "application/rtf",
        "txt" to "text/plain",
        "md" to "text/markdown",
    )

    fun esImagen(tipoMime: String) = tipoMime in imagenes

    fun tipo(nombre: String, mime: String?): String {
        val extension = nombre.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // The extension takes precedence over the reported MIME: "Foto.JPG" gives image/jpeg. A
        // name with no dot has an empty extension and falls through to the mime check.
        return when (extension) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> documentos[extension] ?: mime?.takeIf { it in imagenes || it in documentos.values }
                ?: throw IllegalArgumentException("document_format_unsupported")
        }
    }

    fun validarTipos(tipos: List<String>) {
        require(tipos.isNotEmpty() && tipos.size <= MAX_ARCHIVOS) { "document_files_limit" }
        // Accepts either up to five images or exactly one document, so [application/pdf,
        // image/png] fails.
        require(
            tipos.all { it in imagenes } ||
                tipos.size == 1 && tipos[0] in documentos.values
        ) { "document_mixed_files" }
    }

    fun validarTamano(tamanos: List<Int>) {
        require(tamanos.all { it in 1..MAX_BYTES }) { "document_too_large" }
        // Sums as Long so that the total cannot overflow Int.
        require(tamanos.sumOf(Int::toLong) <= MAX_TOTAL) { "document_total_too_large" }
    }

    fun <T> mover(paginas: List<T>, indice: Int, cambio: Int): List<T> {
        val destino = indice + cambio
        // An index or destination out of range returns the original list, while mover([a,b,c], 0,
        // 1) gives [b,a,c].
        if (indice !in paginas.indices || destino !in paginas.indices) return paginas
        return paginas.toMutableList().apply { add(destino, removeAt(indice)) }
    }
}
