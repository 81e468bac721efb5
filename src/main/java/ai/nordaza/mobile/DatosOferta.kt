/*
 * Describes one job offer as an immutable value whose every field has a default, so calling
 * DatosOferta() with no arguments yields a complete empty offer.
 */
package ai.nordaza.mobile

data class DatosOferta(
    val empleador: EmpleadorOferta = EmpleadorOferta(),
    val candidato: CandidatoOferta = CandidatoOferta(),
    val puesto: PuestoOferta = PuestoOferta(),
    val etapas: List<EtapaOferta> = listOf(EtapaOferta()),
    val fechaInicio: String = "",
    val fechaFin: String = "",
    val remuneracion: RemuneracionOferta = RemuneracionOferta(),
    val paisTrabajo: String = "",
    val legislacionAplicable: String = "",
    val transporte: TransporteOferta? = null
)
