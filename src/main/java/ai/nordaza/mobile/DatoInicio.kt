package ai.nordaza.mobile

/**
 * values() and ordinal follow this declaration order; reordering changes both.
 */
internal enum class DatoInicio { NOMBRE, PROPOSITO, ACTIVIDAD, PAIS }
