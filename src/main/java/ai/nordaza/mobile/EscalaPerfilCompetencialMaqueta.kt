package ai.nordaza.mobile

/**
 * Una escala bipolar de la maqueta: poloA a -2, poloB a +2 y una descripción por valor distinto
 * de 0.
 */
data class EscalaPerfilCompetencialMaqueta(
    val numero: String,
    val poloA: String,
    val poloB: String,
    val descripcionesNoCentrales: Map<Int, String>,
) {
    val testTag: String get() = "perfil-competencial-$numero"
}
