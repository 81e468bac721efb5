/*
 * Offer draft: data, sections, current step (EMPLEADOR by default) and an unaccepted
 * responsibility flag.
 */
package ai.nordaza.mobile

data class BorradorOferta(
    val datos: DatosOferta,
    val secciones: List<SeccionOferta>,
    val paso: PasoOferta = PasoOferta.EMPLEADOR,
    val aceptacionResponsabilidad: Boolean = false
)
