/*
 * Probes the domain's limit on principal functions by really saving drafts through
 * SaveDescripcionPuestoV1 for one fixed organization and puesto. rechazoAlAgregarOtraFuncion saves
 * one function more than the given count and returns the rejection reason or null. maximoAceptado
 * raises the count from zero until a save is rejected.
 */
package ai.nordaza.mobile

import ai.nordaza.application.SaveDescripcionPuestoV1
import ai.nordaza.domain.DescripcionPuestoV1Draft
import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.FuncionPrincipalDraft
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro

/**
 * Pregunta al dominio real cuándo empieza a rechazar otra función: guarda la
 * cardinalidad actual más una y aumenta hasta el primer rechazo.
 */
internal object DescripcionPuestoCompuertaFunciones {
    private val organizacion = OrganizationId("org-compuerta-funciones")
    private val puesto = PuestoMaestro(
        puestoId = PuestoId("puesto-compuerta-funciones"),
        organizacionId = organizacion,
        nombre = "Puesto para consultar la compuerta",
    )

    fun rechazoAlAgregarOtraFuncion(
        cuantasExisten: Int,
        repositorio: OperationsRepository = RepositorioDeCompuerta(puesto),
    ): String? {
        val nivelValido = EscalaExperiencia.NIVELES.first()
        // Ordinals run from 1 to cuantasExisten + 1, so a count of 0 saves a single function
        // numbered 1.
        val borrador = DescripcionPuestoV1Draft(
            funciones = (1..cuantasExisten + 1).map { ordinal ->
                FuncionPrincipalDraft(
                    "Funcion para consultar la compuerta",
                    ordinal,
                    emptyList(),
                    nivelValido,
                )
            },
        )
        // Success maps to null and Rejected to its reason, so any non-null result counts as a
        // rejection, whatever its cause.
        return when (val resultado = SaveDescripcionPuestoV1(repositorio)(organizacion, puesto.puestoId, borrador)) {
            is DomainResult.Success -> null
            is DomainResult.Rejected -> resultado.reason
        }
    }

    fun maximoAceptado(): Int {
        // Example: if 7 functions save but 8 are rejected, this returns 7. Any rejection reason
        // stops the search, and the search ends only once some save is rejected.
        return generateSequence(0) { cardinalidadActual -> cardinalidadActual + 1 }
            .first { cardinalidadActual -> rechazoAlAgregarOtraFuncion(cardinalidadActual) != null }
    }
}
