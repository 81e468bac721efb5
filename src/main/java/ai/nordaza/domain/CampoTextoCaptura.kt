package ai.nordaza.domain

/** Identificadores de los campos de captura textual editables en la creación. */
enum class CampoTextoCaptura {
    /**
     * Reordering these entries changes each ordinal and the order returned by values().
     */
    NOMBRE,
    NOMBRE_ORGANIZACION,
    ACTIVIDAD_PRINCIPAL,
    DESCRIPCION_BREVE,
    PROPOSITO_GENERAL,
    ACTIVIDAD_OBJETIVO,
    OBJETIVO,
    FUNCION,
    DETALLE_FUNCION,
    FORMACIONES_ACEPTABLES,
    OTRAS_CONDICIONES,
    OBSERVACIONES,
    HORAS_EXTRA_DETALLE,
}
