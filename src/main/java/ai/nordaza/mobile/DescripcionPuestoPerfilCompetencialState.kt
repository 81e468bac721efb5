/*
 * Holds an immutable score for each competency scale, with every scale from
 * PerfilCompetencialMaqueta starting at zero, and returns updated copies on change.
 */
package ai.nordaza.mobile

data class DescripcionPuestoPerfilCompetencialState(
    val valores: Map<String, Int> = PerfilCompetencialMaqueta.ESCALAS
        .associate { it.numero to 0 },
) {
    // getValue throws for a scale number that is not in the map.
    fun valor(numero: String): Int = valores.getValue(numero)

    fun lectura(numero: String): LecturaPerfilCompetencial =
        checkNotNull(PerfilCompetencialMaqueta.lectura(numero, valor(numero))) {
            "Escala o valor fuera de la tabla de maqueta"
        }

    fun presentacion(numero: String): PresentacionPerfilCompetencial =
        checkNotNull(PerfilCompetencialMaqueta.presentacion(numero, valor(numero))) {
            "Escala o valor fuera de la tabla de maqueta"
        }

    // Unknown scales, or values outside VALORES, return the same instance unchanged.
    fun cambiar(numero: String, valor: Int): DescripcionPuestoPerfilCompetencialState =
        if (numero in valores && valor in PerfilCompetencialMaqueta.VALORES) {
            copy(valores = valores + (numero to valor))
        } else {
            this
        }
}
