package ai.nordaza.domain

/**
 * Every OrganizationalNode carries exactly one of these types.
 */
public enum class OrganizationalNodeType {
    UNIDAD_NEGOCIO,
    SUCURSAL_UBICACION,
    AREA_DEPARTAMENTO,
    EQUIPO,
}
