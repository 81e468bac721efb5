/*
 * Immutable vacancy screen state whose defaults open on SELECCION with cargando true, empty lists,
 * a blank form and no preparation, saved result, pending request or messages.
 */
package ai.nordaza.mobile

data class VacanteState(
    val pantalla: PantallaVacante = PantallaVacante.SELECCION,
    val cargando: Boolean = true,
    val puestos: List<PuestoParaVacante> = emptyList(),
    val vacantes: List<VacanteResumen> = emptyList(),
    val preparacion: PreparacionVacante? = null,
    val formulario: FormularioVacante = FormularioVacante(),
    val guardada: VacanteGuardada? = null,
    val solicitudPendiente: SolicitudVacante? = null,
    val error: String? = null,
    val errores: List<String> = emptyList(),
    val aviso: String? = null
)
