/*
 * Immutable state for a process's interview results, caching session details in a string-keyed map
 * with their own loading and error fields.
 */
package ai.nordaza.mobile

data class EstadoResultadosEntrevistas(
  val procesoId: String,
  val cargando: Boolean = true,
  val resultados: ResultadosEntrevistas? = null,
  val error: String? = null,
  val expandido: String? = null,
  val detalles: Map<String, SesionEntrevista> = emptyMap(),
  val cargandoDetalle: String? = null,
  val errorDetalle: String? = null,
)
