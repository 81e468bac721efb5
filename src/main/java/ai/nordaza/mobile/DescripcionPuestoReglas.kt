/*
 * Gathers job-description rules: the experience level scale, the minimum and maximum function
 * counts, and the field order of the objective section. It also validates a draft, returning the
 * first failing rule code or null. The function count limits come from
 * DescripcionPuestoCompuertaFunciones.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.DescripcionPuestoV1Draft

object DescripcionPuestoReglas {
    val ESCALA: List<Int> = EscalaExperiencia.NIVELES
    const val MINIMO_FUNCIONES_MAQUETA = 3

    const val PRIMER_ORDEN = 1

    val ORDEN_CAMPOS_OBJETIVO: List<DescripcionPuestoCampoObjetivo> = listOf(
        DescripcionPuestoCampoObjetivo.OBJETIVO,
        DescripcionPuestoCampoObjetivo.EXPERIENCIA,
        DescripcionPuestoCampoObjetivo.RESPONSABILIDAD,
        DescripcionPuestoCampoObjetivo.SUBALTERNOS,
    )

    fun admiteNivel(nivel: Int): Boolean = EscalaExperiencia.admite(nivel)

    fun rechazoAlAgregarOtraFuncion(cuantas: Int): String? =
        DescripcionPuestoCompuertaFunciones.rechazoAlAgregarOtraFuncion(cuantas)

    fun maximoFuncionesAceptadas(): Int = DescripcionPuestoCompuertaFunciones.maximoAceptado()

    /**
     * Never negative: with 5 completed against a minimum of 3 it returns 0, and with 1 it returns
     * 2.
     */
    fun faltanFunciones(cuantasCompletadas: Int): Int =
        (MINIMO_FUNCIONES_MAQUETA - cuantasCompletadas).coerceAtLeast(0)

    fun causaDeRechazo(borrador: DescripcionPuestoV1Draft): String? {
        // A null accountability or objective skips its checks; the checks run in a fixed order, so
        // only the first failure is reported.
        val accountability = borrador.accountability
        if (accountability != null && EscalaResponsabilidad.opcion(accountability) == null) {
            return "accountability_out_of_range"
        }
        val objetivo = borrador.objetivo
        if (objetivo != null) {
            if (objetivo.texto.isBlank()) return "objective_blank"
            if (!admiteNivel(objetivo.nivelRequerido)) return "objective_level_out_of_range"
        }
        val maximoFunciones = maximoFuncionesAceptadas()
        if (borrador.funciones.size > maximoFunciones) return "function_limit_exceeded"
        // Two functions with the same orden make the distinct count smaller than the list size.
        if (borrador.funciones.map { it.orden }.distinct().size != borrador.funciones.size) {
            return "function_order_duplicate"
        }
        // Each function is checked in full before moving on to the next one
        for (funcion in borrador.funciones) {
            if (funcion.descripcion.isBlank()) return "function_description_blank"
            // Orders must lie between 1 and the accepted maximum, so with a maximum of 5 an orden
            // of 0 or 6 fails.
            if (funcion.orden !in 1..maximoFunciones) return "function_order_out_of_range"
            if (funcion.contextos.any(String::isBlank)) return "function_context_blank"
            if (!admiteNivel(funcion.nivelRequerido)) return "function_level_out_of_range"
        }
        return null
    }
}
