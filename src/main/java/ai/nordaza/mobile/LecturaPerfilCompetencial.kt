/*
 * One competency profile reading: its value, chosen and opposite poles, label and texts.
 */
package ai.nordaza.mobile

data class LecturaPerfilCompetencial(
    val valor: Int,
    val poloElegido: String?,
    val poloContrario: String?,
    val rotulo: String,
    val descripcion: String,
    val contrapartida: String?,
)
