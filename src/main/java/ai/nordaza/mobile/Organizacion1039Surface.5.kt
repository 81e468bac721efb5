package ai.nordaza.mobile

// Turns a node type code into its display label; unknown codes are shown as they are.
fun tipoNodo1039(value: String): String = when (value) {
    "UNIDAD_NEGOCIO" -> "Unidad de negocio"
    "AREA_DEPARTAMENTO" -> "Área o departamento"
    "SUCURSAL_UBICACION" -> "Sucursal o ubicación"
    "EQUIPO" -> "Equipo"
    else -> value
}
