/*
 * Validates a job-description draft and, if it passes, stores it as the next numbered revision for
 * that puesto. invoke first checks that the puesto exists and belongs to the requesting
 * organization. It then runs validate, which stops at the first failed rule. Each failure goes
 * through reject, which saves a reason code in lastRejection, and invoke returns that code right
 * after validate yields null. That shared field ties the two calls together, so every new failure
 * path must go through reject.
 */
package ai.nordaza.application

import ai.nordaza.domain.BloqueJornada
import ai.nordaza.domain.DescripcionPuestoV1
import ai.nordaza.domain.DescripcionPuestoV1Draft
import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.FuncionPrincipal
import ai.nordaza.domain.NivelExperiencia
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.NivelUnoACinco
import ai.nordaza.domain.ObjetivoGeneral
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.TipoVehiculo

import java.math.BigDecimal

class SaveDescripcionPuestoV1(private val repository: OperationsRepository) {
    // Reason recorded by the most recent failed validation step.
    private var lastRejection = "description_invalid"

    operator fun invoke(
        requestingOrganizationId: OrganizationId,
        puestoId: PuestoId,
        draft: DescripcionPuestoV1Draft,
    ): DomainResult<DescripcionPuestoV1> {
        // Existence and ownership are checked before any draft content, so a draft for another
        // organization's puesto gets cross_organization even when the draft itself is invalid.
        val puesto = repository.puestoMaestro(puestoId)
            ?: return DomainResult.Rejected("puesto_master_not_found")
        if (puesto.organizacionId != requestingOrganizationId) {
            return DomainResult.Rejected("cross_organization")
        }

        val validated = validate(draft) ?: return DomainResult.Rejected(lastRejection)
        // Revision numbers continue from the latest stored description: no earlier one gives 1,
        // and a latest revision of 3 gives 4.
        val revision = (repository.latestDescripcionPuestoV1(puestoId)?.revision ?: 0) + 1
        val descripcion =
            DescripcionPuestoV1(
                puestoId = puestoId,
                organizacionId = requestingOrganizationId,
                revision = revision,
                accountability = validated.accountability,
                objetivo = validated.objetivo,
                funciones = validated.funciones,
                nivelAcademico = draft.nivelAcademico,
                formacionesAceptables = draft.formacionesAceptables?.trim()?.takeIf { it.isNotEmpty() },
                competencias = draft.competencias.toList(),
                jornada = validated.jornada,
                salario = draft.salario,
                condiciones = draft.condiciones,
            )
        return DomainResult.Success(repository.appendDescripcionPuestoV1(descripcion))
    }

    /**
     * Always returns null after recording the reason; the Nothing? type lets validate write return
     * reject(...) where a Validated? is expected.
     */
    private fun reject(reason: String): Nothing? {
        lastRejection = reason
        return null
    }

    private fun validate(draft: DescripcionPuestoV1Draft): Validated? {
        val accountability =
            draft.accountability?.let {
                // Because let is inline, this return leaves validate itself, not just the lambda;
                // the other checks inside lambdas below work the same way.
                NivelUnoACinco.from(it) ?: return reject("accountability_out_of_range")
            }

        val objetivo =
            draft.objetivo?.let { objetivoDraft ->
                if (objetivoDraft.texto.isBlank()) return reject("objective_blank")
                ObjetivoGeneral(
                    texto = objetivoDraft.texto.trim(),
                    nivelRequerido =
                        NivelExperiencia.from(objetivoDraft.nivelRequerido)
                            ?: return reject("objective_level_out_of_range"),
                )
            }

        // The count and duplicate checks run before any single item is checked, so orden values
        // [1, 1] report function_order_duplicate even if a description is blank.
        if (draft.funciones.size > 5) return reject("function_limit_exceeded")
        if (draft.funciones.map { it.orden }.distinct().size != draft.funciones.size) {
            return reject("function_order_duplicate")
        }
        val funciones =
            draft.funciones.map { item ->
                if (item.descripcion.isBlank()) return reject("function_description_blank")
                // Allowed orden values are 1 to 5, so with at most five functions and no
                // duplicates each slot is used at most once.
                if (item.orden !in 1..5) return reject("function_order_out_of_range")
                if (item.contextos.any { it.isBlank() }) return reject("function_context_blank")
                FuncionPrincipal(
                    descripcion = item.descripcion.trim(),
                    orden = item.orden,
                    contextos = item.contextos.map { it.trim() },
                    nivelRequerido =
                        NivelExperiencia.from(item.nivelRequerido)
                            ?: return reject("function_level_out_of_range"),
                    id = item.id,
                )
            }.sortedBy { it.orden }

        if (draft.competencias.size > 5) return reject("competence_limit_exceeded")
        // Duplicates are found with equals, so they must match exactly; the list is copied as it
        // is in invoke.
        if (draft.competencias.distinct().size != draft.competencias.size) {
            return reject("competence_duplicate")
        }

        val jornada =
            draft.jornada.map { block ->
                if (block.dias.isEmpty()) return reject("schedule_days_empty")
                // Both times must lie in 0..1439 inclusive; for example, start 480 and end 1020
                // passes.
                if (block.entradaMinuto !in 0..1439 || block.salidaMinuto !in 0..1439) {
                    return reject("schedule_time_out_of_range")
                }
                // An equal end is rejected too, so start 480 with end 480 fails, as does start
                // 1020 with end 480.
                if (block.salidaMinuto <= block.entradaMinuto) {
                    return reject("schedule_end_not_after_start")
                }
                // Converting to a set drops repeated days within a block.
                BloqueJornada(block.dias.toSet(), block.entradaMinuto, block.salidaMinuto)
            }

        // Only checked here; invoke stores draft.salario unchanged. A minimum equal to the maximum
        // passes.
        draft.salario?.let {
            if (it.minimo < BigDecimal.ZERO || it.maximo < BigDecimal.ZERO) {
                return reject("salary_negative")
            }
            if (it.maximo < it.minimo) return reject("salary_max_below_min")
        }

        draft.condiciones?.let { condiciones ->
            condiciones.viajes?.let {
                // Any level other than NO_REQUERIDO needs both a scope and a non-blank frequency
                // and duration detail.
                if (it.nivel != NivelRequisito.NO_REQUERIDO &&
                    (it.alcance == null || it.detalleFrecuenciaDuracion.isNullOrBlank())
                ) {
                    return reject("travel_detail_required")
                }
            }
            condiciones.visa?.let {
                if (it.nivel != NivelRequisito.NO_REQUERIDO) {
                    if (it.paises.isEmpty()) {
                        return reject("visa_countries_required")
                    }
                    // An empty list and a blank country name report the same reason.
                    if (it.paises.any { país -> país.isBlank() }) {
                        return reject("visa_countries_required")
                    }
                }
            }
            condiciones.licencia?.let {
                if (it.nivel != NivelRequisito.NO_REQUERIDO && it.tipo.isNullOrBlank()) {
                    return reject("license_type_required")
                }
            }
            condiciones.vehiculo?.let { vehiculo ->
                if (vehiculo.nivel != NivelRequisito.NO_REQUERIDO &&
                    vehiculo.tipo == null
                ) {
                    return reject("vehicle_type_required")
                }
                // Checked at any level, so choosing OTRO needs otroTipo even when the vehicle is
                // NO_REQUERIDO.
                if (vehiculo.tipo == TipoVehiculo.OTRO && vehiculo.otroTipo.isNullOrBlank()) {
                    return reject("vehicle_other_required")
                }
            }
            condiciones.rangoEdad?.let {
                // Equal bounds pass, so minimum 30 with maximum 30 is accepted.
                if (it.minima < 0 || it.maxima < it.minima) return reject("age_range_invalid")
            }
        }

        return Validated(accountability, objetivo, funciones, jornada)
    }

    private data class Validated(
        val accountability: NivelUnoACinco?,
        val objetivo: ObjetivoGeneral?,
        val funciones: List<FuncionPrincipal>,
        val jornada: List<BloqueJornada>,
    )
}
