/*
 * Rejection codes for position master operations, such as the ownership check in the description
 * readers.
 */
package ai.nordaza.application

object PuestoMaestroRejection {
    const val CROSS_ORGANIZATION = "cross_organization"
    const val NAME_BLANK = "puesto_master_name_blank"
}
