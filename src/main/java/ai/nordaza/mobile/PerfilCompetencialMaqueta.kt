/*
 * Holds a fixed catalog of ten bipolar scales, each keyed by a two-digit number with two poles and
 * a text for each nonzero value, plus a five-point scale from -2 to 2 with an intensity label for
 * each point. lectura turns a scale number and a value into a reading: it finds the scale through
 * porNumero, takes the label from ROTULOS, picks the description, and uses the sign of the value
 * to decide which pole predominates. presentacion builds on lectura and adds the pole shading from
 * sombreado. The data do not change once the object is initialized, and a failed lookup returns
 * null instead of throwing.
 */
package ai.nordaza.mobile

object PerfilCompetencialMaqueta {
    /**
     * Shared by every scale: lectura returns it as the description whenever the value is 0, so no
     * scale map needs a 0 key.
     */
    const val DESCRIPCION_CENTRO = "Este eje no es relevante para este puesto."

    /**
     * The five accepted values in ascending order; they match the keys of ROTULOS and the cases
     * that sombreado handles, so all three must be changed together.
     */
    val VALORES: List<Int> = listOf(-2, -1, 0, 1, 2)

    /**
     * A LinkedHashMap keeps insertion order, so iterating yields the labels from -2 to 2. lectura
     * uses this map as its range check: a value not listed here, such as 3, returns null before
     * any scale text is read.
     */
    val ROTULOS: LinkedHashMap<Int, String> = linkedMapOf(
        -2 to "Predominio fuerte del Polo A",
        -1 to "Predominio moderado del Polo A",
        0 to "No relevante para el Puesto",
        1 to "Predominio moderado del Polo B",
        2 to "Predominio fuerte del Polo B"
    )

    // El valor central (0) no tiene descripción propia; usa DESCRIPCION_CENTRO.
    val ESCALAS: List<EscalaPerfilCompetencialMaqueta> = listOf(
        EscalaPerfilCompetencialMaqueta(
            "01", "Análisis estructurado", "Exploración creativa",
            linkedMapOf(
                -2 to "Prioriza evidencia, comparación sistemática y reducción de incertidumbre antes de proponer o actuar.",
                -1 to "Tiende a ordenar la información y contrastar alternativas, dejando espacio moderado para ideas nuevas.",
                1 to "Busca alternativas nuevas y experimenta cuando el enfoque habitual no basta, sin abandonar referencias útiles.",
                2 to "Privilegia la generación de posibilidades, la experimentación y los enfoques no convencionales ante problemas abiertos."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "02", "Iniciativa inmediata", "Planificación deliberada",
            linkedMapOf(
                -2 to "Actúa con rapidez, inicia sin esperar instrucciones detalladas y aprovecha oportunidades aun con información incompleta.",
                -1 to "Prefiere comenzar pronto y ajustar sobre la marcha, usando una planificación suficiente pero ligera.",
                1 to "Organiza metas, tiempos y recursos antes de actuar y procura anticipar obstáculos previsibles.",
                2 to "Prefiere estructurar cuidadosamente secuencias, dependencias y recursos antes de iniciar la ejecución."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "03", "Firmeza expresiva", "Sintonía interpersonal",
            linkedMapOf(
                -2 to "Expresa y sostiene su posición con claridad aun frente a desacuerdo, presión o resistencia interpersonal.",
                -1 to "Comunica criterios con franqueza y mantiene su posición, incorporando la perspectiva de otros cuando es relevante.",
                1 to "Ajusta su forma de comunicarse a la perspectiva del otro y prioriza comprender antes de insistir en su posición.",
                2 to "Es especialmente receptivo a emociones, necesidades y perspectivas ajenas y adapta activamente su interacción para mantener conexión."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "04", "Autocontrol emocional", "Expresividad emocional",
            linkedMapOf(
                -2 to "Mantiene una expresión emocional contenida y estable incluso ante presión, conflicto o cambios intensos en la carga de trabajo.",
                -1 to "Regula sus reacciones y conserva estabilidad, mostrando emoción de forma medida cuando resulta útil.",
                1 to "Muestra con facilidad entusiasmo, preocupación u otras reacciones y hace visible su involucramiento emocional.",
                2 to "Se comunica de forma muy expresiva y espontánea; los demás perciben con facilidad su estado emocional y energía interpersonal."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "05", "Autoconfianza decisiva", "Prudencia reflexiva",
            linkedMapOf(
                -2 to "Confía ampliamente en su propio criterio y puede actuar o decidir sin requerir validación externa frecuente.",
                -1 to "Actúa con seguridad personal y busca confirmación adicional principalmente cuando el riesgo o la novedad lo justifican.",
                1 to "Suele verificar sus primeras conclusiones, pedir una segunda perspectiva y revisar supuestos antes de comprometerse.",
                2 to "Cuestiona deliberadamente su primera interpretación y busca evidencia, consulta o confirmación antes de adoptar una posición firme."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "06", "Orientación al resultado inmediato", "Desarrollo de personas",
            linkedMapOf(
                -2 to "Prioriza metas, plazos y rendimiento presente y tiende a intervenir directamente para asegurar el resultado.",
                -1 to "Mantiene foco alto en ejecución y cumplimiento, dedicando desarrollo o acompañamiento cuando no compromete la entrega.",
                1 to "Invierte tiempo en enseñar, acompañar y delegar para construir autonomía, aun aceptando alguna pérdida de eficiencia inmediata.",
                2 to "Prioriza fuertemente el aprendizaje, la autonomía y la construcción de capacidades como base del rendimiento sostenible."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "07", "Dirección e influencia", "Colaboración e integración",
            linkedMapOf(
                -2 to "Asume con naturalidad la conducción, marca rumbo, moviliza a otros y concentra la responsabilidad de orientar al grupo.",
                -1 to "Se siente cómodo guiando y tomando iniciativa colectiva, procurando involucrar al equipo en la ejecución.",
                1 to "Favorece la construcción compartida, la participación y el consenso antes de asumir protagonismo individual.",
                2 to "Prioriza la integración, el apoyo mutuo y el protagonismo colectivo, contribuyendo al resultado desde una lógica fuertemente colaborativa."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "08", "Pensamiento conceptual", "Pensamiento concreto y detallado",
            linkedMapOf(
                -2 to "Busca patrones, relaciones y principios generales y tiende a comprender los problemas desde una visión amplia o abstracta.",
                -1 to "Integra hechos específicos dentro de patrones más amplios y usa el panorama general para orientar decisiones.",
                1 to "Presta especial atención a datos específicos, secuencias, excepciones y condiciones concretas de ejecución.",
                2 to "Se concentra fuertemente en precisión, detalle, hechos verificables y ejecución paso a paso."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "09", "Orientación al cliente", "Orientación al proceso y estándar",
            linkedMapOf(
                -2 to "Prioriza intensamente la necesidad particular del cliente y busca adaptar la respuesta o encontrar excepciones justificadas.",
                -1 to "Favorece soluciones adaptadas al cliente dentro de lineamientos generales y procura evitar rigidez innecesaria.",
                1 to "Protege la consistencia del proceso y adapta la respuesta principalmente dentro de límites previamente definidos.",
                2 to "Prioriza estandarización, cumplimiento y trato consistente; las desviaciones del proceso deben ser excepcionales y justificadas."
            )
        ),
        EscalaPerfilCompetencialMaqueta(
            "10", "Decisión ejecutiva", "Deliberación consultiva",
            linkedMapOf(
                -2 to "Decide con información suficiente, acepta incertidumbre y se compromete con una alternativa para mantener el avance.",
                -1 to "Favorece decisiones oportunas y consulta de manera selectiva cuando aporta información relevante.",
                1 to "Busca más perspectivas e información antes de comprometerse cuando la situación permite una deliberación adicional.",
                2 to "Amplía deliberadamente la consulta, evidencia y contraste de perspectivas antes de cerrar decisiones importantes."
            )
        )
    )

    /**
     * Built once, when the object is initialized, from ESCALAS. Keys must match exactly, so "1"
     * does not find "01"; if two scales shared a number, associateBy would keep the later one.
     */
    private val porNumero = ESCALAS.associateBy { it.numero }

    /**
     * Returns null for an unknown scale number, for a value outside ROTULOS, or for a nonzero
     * value the scale has no text for. Example: lectura("03", -1) gets the label "Predominio
     * moderado del Polo A" and the -1 text of scale 03, with poloA as predominant, poloB as
     * counterpart, and a note that names poloB.
     */
    fun lectura(numero: String, valor: Int): LecturaPerfilCompetencial? {
        val escala = porNumero[numero] ?: return null
        val intensidad = ROTULOS[valor] ?: return null
        // The elvis return belongs only to the else branch, so a value of 0 never consults the
        // scale's map.
        val descripcion = if (valor == 0) DESCRIPCION_CENTRO
        else escala.descripcionesNoCentrales[valor] ?: return null
        // The sign alone picks the pole; the magnitude only affects the label and the text. At 0
        // neither pole predominates.
        val poloPredominante = when {
            valor < 0 -> escala.poloA
            valor > 0 -> escala.poloB
            else -> null
        }
        // Always the pole opposite poloPredominante, and null together with it at 0.
        val poloContraparte = when {
            valor < 0 -> escala.poloB
            valor > 0 -> escala.poloA
            else -> null
        }
        // The last argument is built only when a counterpart exists, so at value 0 the note is
        // null instead of a sentence quoting a missing pole.
        return LecturaPerfilCompetencial(
            valor,
            poloPredominante,
            poloContraparte,
            intensidad,
            descripcion,
            poloContraparte?.let { "Contrapartida: se reduce el énfasis esperado en «$it»." }
        )
    }

    /**
     * Returns null wherever lectura does, and otherwise pairs the reading's description with the
     * shading for the same value.
     */
    fun presentacion(numero: String, valor: Int): PresentacionPerfilCompetencial? =
        lectura(numero, valor)?.let {
            // Because let is inline, this return null exits presentacion itself. With the current
            // tables it is not reached, since lectura already limits values to -2..2 and sombreado
            // covers all five.
            PresentacionPerfilCompetencial(it.descripcion, sombreado(valor) ?: return null)
        }

    /**
     * Does not depend on any scale; only the value matters. Negative values put the colored tone
     * in the first slot and positive values in the second, with the 300 tone at magnitude 2 and
     * the 100 tone at magnitude 1; any value outside -2..2 gives null.
     */
    fun sombreado(valor: Int): SombreadoPolos? = when (valor) {
        -2 -> SombreadoPolos(TonoSombreadoPolo.METRO_BISCAY_300, TonoSombreadoPolo.BLANCO)
        -1 -> SombreadoPolos(TonoSombreadoPolo.METRO_BISCAY_100, TonoSombreadoPolo.BLANCO)
        // At the neutral point both slots stay BLANCO, matching the reading with no predominant
        // pole that lectura gives for 0.
        0 -> SombreadoPolos(TonoSombreadoPolo.BLANCO, TonoSombreadoPolo.BLANCO)
        1 -> SombreadoPolos(TonoSombreadoPolo.BLANCO, TonoSombreadoPolo.METRO_BISCAY_100)
        2 -> SombreadoPolos(TonoSombreadoPolo.BLANCO, TonoSombreadoPolo.METRO_BISCAY_300)
        else -> null
    }
}
