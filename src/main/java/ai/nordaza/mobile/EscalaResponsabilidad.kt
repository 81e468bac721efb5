/*
 * Lists the five responsibility levels with their labels. opcion looks a level up by value and
 * returns null for any value outside 1 to 5.
 */
package ai.nordaza.mobile

/**
 * Escala del nivel de responsabilidad, de 1 a 5, como la acepta el dominio.
 */
object EscalaResponsabilidad {
    data class Opcion(val valor: Int, val etiqueta: String)

    val OPCIONES: List<Opcion> = listOf(
        Opcion(1, "Ejecuta tareas definidas bajo supervisión directa"),
        Opcion(2, "Trabaja con autonomía en las tareas de su puesto"),
        Opcion(3, "Responde por los resultados de un proceso o área"),
        Opcion(4, "Coordina o supervisa el trabajo de otras personas"),
        Opcion(5, "Dirige una unidad y responde por sus resultados"),
    )

    /**
     * Searches the five entries in order and returns the first match.
     */
    fun opcion(valor: Int): Opcion? = OPCIONES.firstOrNull { it.valor == valor }
}
