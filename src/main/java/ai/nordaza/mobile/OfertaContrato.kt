/*
 * Immutable contract offer for one process and application, carrying a version number, offer data
 * and optional sections, documents and review.
 */
package ai.nordaza.mobile

/**
 * Omitted lists default empty, optional fields default null, and responsibility acceptance
 * defaults false.
 */
data class OfertaContrato(
    val procesoId: String,
    val aplicacionId: String,
    val version: Long,
    val datos: DatosOferta,
    val moneda: String,
    val periodicidad: String,
    val salarioMinimoOferta: String?,
    val secciones: List<SeccionOferta> = emptyList(),
    val documentos: List<DocumentoOferta> = emptyList(),
    val enlaceCandidato: String? = null,
    val telefonoWhatsApp: String? = null,
    val huella: String? = null,
    val faltantes: List<String> = emptyList(),
    val aceptacionResponsabilidad: Boolean = false,
    val revision: RevisionOferta? = null,
)
