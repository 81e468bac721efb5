/*
 * Turns each organization load result into a screen presentation with Spanish text and the actions
 * the user may take. Loading and Ready offer only logout, while Empty and every failure also offer
 * retry so the user can reload. All failure cases go through one helper that carries the result's
 * diagnostic code.
 */
package ai.nordaza.application

import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.OrganizationTransportClassification

fun presentOrganizationResult(result: OrganizationLoadResult): OrganizationPresentation = when (result) {
    OrganizationLoadResult.Loading -> OrganizationPresentation(OrganizationDisplayKind.LOADING, emptyList(), result.diagnosticCode.value, "Cargando Organizaciones", setOf(OrganizationAction.LOGOUT))
    is OrganizationLoadResult.Ready -> OrganizationPresentation(OrganizationDisplayKind.READY, result.organizations, null, null, setOf(OrganizationAction.LOGOUT))
    OrganizationLoadResult.Empty -> OrganizationPresentation(OrganizationDisplayKind.EMPTY, emptyList(), result.diagnosticCode.value, "Sin Organizaciones autorizadas", setOf(OrganizationAction.RETRY, OrganizationAction.LOGOUT))
    OrganizationLoadResult.Unauthorized -> failure(result, "La sesion no esta autorizada")
    OrganizationLoadResult.Forbidden -> failure(result, "La sesion no tiene acceso")
    is OrganizationLoadResult.HttpOther -> failure(result, "La API respondio HTTP ${result.statusCode}")
    OrganizationLoadResult.BodyUnmapped -> failure(result, "La respuesta no tiene el formato esperado")
    is OrganizationLoadResult.Transport -> failure(result, when (result.classification) {
        OrganizationTransportClassification.CONNECT_TIMEOUT -> "La conexion a la API excedio el tiempo limite"
        OrganizationTransportClassification.READ_TIMEOUT -> "La lectura de la API excedio el tiempo limite"
        OrganizationTransportClassification.DNS -> "No se pudo resolver el servidor de la API"
        OrganizationTransportClassification.TLS -> "No se pudo validar la conexion segura"
        OrganizationTransportClassification.CONNECTION_RESET -> "La conexion fue reiniciada"
        OrganizationTransportClassification.IO -> "La conexion no pudo completarse"
        OrganizationTransportClassification.OTHER -> "La carga no pudo completarse"
    })
}

/**
 * Builds the FAILURE presentation with no options, the result's diagnostic code, the given text,
 * and both retry and logout.
 */
private fun failure(result: OrganizationLoadResult, text: String) =
    OrganizationPresentation(OrganizationDisplayKind.FAILURE, emptyList(), result.diagnosticCode.value, text, setOf(OrganizationAction.RETRY, OrganizationAction.LOGOUT))
