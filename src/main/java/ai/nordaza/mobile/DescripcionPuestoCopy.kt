/*
 * Gathers the user-facing strings of the job description flow as constants, plus two functions
 * that build text from the domain. limites reads the maximum function count from
 * DescripcionPuestoCompuertaFunciones, so the label matches what saving accepts. rechazo turns
 * domain rejection codes into Spanish messages and fills the level-range message from
 * EscalaExperiencia.
 */
package ai.nordaza.mobile

/**
 * Copy única para la interfaz, etiquetas y la traducción de rechazos.
 */
object DescripcionPuestoCopy {
    /**
     * Each value is a const val string, so it is inlined at every use site.
     */
    const val TITULO = "Descripción del Puesto"
    const val ROTULO_IDENTIFICACION = "Identificación del puesto"
    const val ROTULO_FUNCIONES = "Funciones principales"
    const val ROTULO_PERFIL_COMPETENCIAL = "Perfil de competencias"
    const val ROTULO_OBJETIVO = "Objetivo general"
    const val NOMBRE_PUESTO = "Nombre del puesto"
    const val AYUDA_NOMBRE = "El nombre se define al crear el Puesto maestro."
    const val AREA_FORMACION = "Área de formación requerida"
    const val NIVEL_ACADEMICO = "Nivel académico"
    const val NIVEL_REQUERIDO = "Nivel requerido de experiencia o conocimiento"
    const val RESPONSABILIDAD = "Nivel de responsabilidad"
    const val PERIODICIDAD = "Periodicidad"
    const val RANGO_EDAD = "Rango de edad ideal"
    const val SEXO = "Sexo"
    const val ASPIRACION_SALARIAL = "Aspiración salarial"
    const val MONEDA = "Moneda"
    const val OPCIONAL = "Opcional"
    const val CONTINUAR_A_SOCIODEMOGRAFIA = "Continuar a características sociodemográficas"
    const val VOLVER_A_IDENTIFICACION = "Volver a identificación"
    const val VOLVER_A_SOCIODEMOGRAFIA = "Volver a características sociodemográficas"
    const val ROTULO_SOCIODEMOGRAFIA = "Características sociodemográficas"
    const val ORDEN = "Función"
    const val AGREGAR_FUNCION = "Agregar función"
    const val QUITAR_FUNCION = "Quitar función"
    const val CAMPO_FUNCION = "Descripción de la función"
    const val CAMPO_CONTEXTOS = "Herramientas, software o método con los que se realiza esta función"
    const val SEPARADOR = "; "
    const val CONTINUAR_AL_OBJETIVO = "Continuar al objetivo general"
    const val VOLVER_A_FUNCIONES = "Volver a funciones principales"
    const val VOLVER_AL_OBJETIVO = "Volver al objetivo general"
    const val CONTINUAR_A_PERFIL_COMPETENCIAL =
        "Continuar al perfil de competencias"
    /**
     * The two literals are joined by compile-time concatenation, so the value can still be a const
     * val.
     */
    const val AVISO_AL_CONTINUAR =
        "Pendiente de desarrollo: el objetivo general queda en el borrador " +
            "y todavía no se guarda."
    const val AYUDA_OBJETIVO = "¿Para qué existe este puesto de trabajo?"
    const val CAMPO_OBJETIVO = "Objetivo general del puesto"
    const val CONTINUAR = "Continuar a las funciones"
    const val GUARDAR = "Guardar descripción"
    /**
     * These labels share their names with the disabled controls in
     * DescripcionPuestoControlesPendientes.
     */
    const val PUESTO_SUPERIOR = "Puesto superior"
    const val NODO = "Nodo"
    const val SUBALTERNOS = "Subalternos"
    const val AVISO_JERARQUIA = "La jerarquía entre Puestos todavía no existe."
    const val AVISO_NODOS = "La relación con Nodos todavía no existe."
    const val PENDIENTE = "Pendiente de desarrollo"
    const val ACLARACION_PRIMERA_FUNCION =
        "Función principal, más repetitiva o más relevante del puesto"

    /** Viene del dominio para no desalinear el texto de la UI con el umbral real. */
    fun limites(): String {
        // The search saves once per candidate count only the first time; later calls reuse it.
        val maximo = DescripcionPuestoCompuertaFunciones.maximoAceptado()
        // The minimum 3 is a literal here, while the maximum comes from the search. For example, a
        // search result of 7 gives "Mínimo 3, máximo 7.".
        return "Mínimo 3, máximo $maximo."
    }

    /**
     * Maps a rejection code to a message. The two level-range codes share one branch, whose bounds
     * come from the first and last labels of EscalaExperiencia. The accountability range 1 to 5 is
     * fixed text instead. Any unknown code falls back to a generic message that shows the raw code
     * in parentheses.
     */
    fun rechazo(causa: String): String =
        when (causa) {
            "puesto_master_not_found" ->
                "Esta Descripción no está asociada a ningún Puesto."
            "function_limit_exceeded" ->
                "El borrador trae más funciones de las que admite la Descripción del Puesto."
            "objective_level_out_of_range",
            "function_level_out_of_range",
            ->
                "El nivel debe estar dentro de la escala " +
                    "${EscalaExperiencia.primeraEtiqueta()} a " +
                    "${EscalaExperiencia.ultimaEtiqueta()}."
            "function_context_blank" ->
                "Las herramientas y conocimientos no pueden quedar en blanco."
            "accountability_out_of_range" ->
                "El nivel de responsabilidad debe estar entre 1 y 5."
            "function_description_blank" ->
                "La descripción de la función no puede quedar en blanco."
            "objective_blank" ->
                "El objetivo general no puede quedar en blanco."
            "function_order_duplicate" ->
                "No puede haber dos funciones con el mismo número."
            "function_order_out_of_range" ->
                "Esa función ya no está en el borrador."
            else -> "No se pudo completar la operación ($causa)."
        }
}
