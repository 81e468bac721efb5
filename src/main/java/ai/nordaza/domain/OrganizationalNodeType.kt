package ai.nordaza.domain

/**
 * Every OrganizationalNode carries exactly one of these types. A team is the last level: no node
 * goes under it.
 */
public enum class OrganizationalNodeType(val canHaveChildren: Boolean = true) {
    UNIDAD_NEGOCIO,
    SUCURSAL_UBICACION,
    AREA_DEPARTAMENTO,
    EQUIPO(canHaveChildren = false),
}
