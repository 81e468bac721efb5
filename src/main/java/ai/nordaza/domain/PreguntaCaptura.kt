/*
 * Immutable question record holding its options; both condition fields default to null when
 * omitted.
 */
package ai.nordaza.domain

data class PreguntaCaptura(
    val id: String,
    val referencia: String,
    val tipo: String,
    val texto: String,
    val nivelRequerido: Int?,
    val opciones: List<OpcionExperienciaCaptura>,
    val condicionPreguntaId: String? = null,
    val condicionMinimo: Int? = null
)
