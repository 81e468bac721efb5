/*
 * Lists the states a process can be in, each with a display label.
 */
package ai.nordaza.mobile

enum class EstadoProceso(
  val etiqueta: String,
) {
  CIRCULACION("Circulación"),
  PAUSADO("Pausado"),
  CERRADO("Cerrado"),
  VENCIDO("Vencido"),
}
