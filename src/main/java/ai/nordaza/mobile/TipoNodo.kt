package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeType

// Turns a node type code into its display label; unknown codes are shown as they are.
fun tipoNodo(value: String): String = when (value) {
    "UNIDAD_NEGOCIO" -> "Unidad de negocio"
    "AREA_DEPARTAMENTO" -> "Área o departamento"
    "SUCURSAL_UBICACION" -> "Sucursal o ubicación"
    "EQUIPO" -> "Equipo"
    else -> value
}

val OrganizationalNodeType.label: String get() = tipoNodo(name)

// The type of a node's tipo code; the structure's parser already accepts only known codes.
fun nodeType(tipo: String): OrganizationalNodeType = OrganizationalNodeType.valueOf(tipo)
