/*
 * Immutable screen state for a contract offer: the loaded document, a draft, a pending request and
 * any conflicting version, from which two derived flags are computed.
 */
package ai.nordaza.mobile

data class EstadoOfertaContrato(
  val procesoId: String,
  val aplicacionId: String,
  val cargando: Boolean = true,
  val documento: OfertaContrato? = null,
  val borrador: BorradorOferta? = null,
  val pendiente: SolicitudOferta? = null,
  val cambios: Boolean = false,
  val conflicto: OfertaContrato? = null,
  val error: String? = null,
  val aviso: String? = null,
  val descargando: String? = null,
) {
  // Editable con documento y sin conflicto; mientras carga, solo si lo
  // pendiente es un guardado.
  val permiteEditar: Boolean
    get() = documento != null &&
      conflicto == null &&
      !(cargando && pendiente?.accion != AccionOferta.GUARDAR)

  /**
   * True only once loading is done, with nothing pending, no unsaved changes and no conflict.
   */
  val guardadoConfirmado: Boolean
    get() = documento != null &&
      !cargando &&
      pendiente == null &&
      !cambios &&
      conflicto == null
}
