/*
 * Fixed catalogue of soft skills in alphabetical order; each constant carries its uppercase
 * Spanish display label.
 */
package ai.nordaza.domain

/** Catálogo exacto de competencias blandas permitidas por el formulario. */
enum class Competencia(val etiqueta: String) {
    /**
     * Each label swaps underscores for spaces and restores accents, e.g. ANALISIS_DE_PROBLEMAS
     * becomes "ANÁLISIS DE PROBLEMAS".
     */
    ANALISIS_DE_PROBLEMAS("ANÁLISIS DE PROBLEMAS"),
    ASERTIVIDAD("ASERTIVIDAD"),
    AUTOCONFIANZA("AUTOCONFIANZA"),
    AUTOCONTROL("AUTOCONTROL"),
    COMUNICACION("COMUNICACIÓN"),
    CREATIVIDAD("CREATIVIDAD"),
    DESARROLLO_DE_PERSONAS("DESARROLLO DE PERSONAS"),
    EMPATIA("EMPATÍA"),
    INICIATIVA("INICIATIVA"),
    LIDERAZGO("LIDERAZGO"),
    ORIENTACION_A_RESULTADOS("ORIENTACIÓN A RESULTADOS"),
    ORIENTACION_AL_CLIENTE("ORIENTACIÓN AL CLIENTE"),
    PENSAMIENTO_CONCEPTUAL("PENSAMIENTO CONCEPTUAL"),
    PLANIFICACION_Y_ORGANIZACION("PLANIFICACIÓN Y ORGANIZACIÓN"),
    RESOLUCION_DE_CONFLICTOS("RESOLUCIÓN DE CONFLICTOS"),
    RESPONSABILIDAD("RESPONSABILIDAD"),
    SENSIBILIDAD_ORGANIZACIONAL("SENSIBILIDAD ORGANIZACIONAL"),
    TOLERANCIA_A_LA_PRESION("TOLERANCIA A LA PRESIÓN"),
    TOMA_DE_DECISIONES("TOMA DE DECISIONES"),
    /**
     * Inserting a constant mid-list shifts the ordinals of every constant after it.
     */
    TRABAJO_EN_EQUIPO("TRABAJO EN EQUIPO"),
}
