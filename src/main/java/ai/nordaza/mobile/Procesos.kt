/*
 * Decides which candidate filters have any data to act on and applies the chosen filters to a
 * candidate list. The three "Filtrables" checks each look for at least one candidate with
 * meaningful references, start availability or criterion state. filtrarCandidatos then keeps a
 * candidate only when it passes every selected criterion and both extra filters.
 */
package ai.nordaza.mobile

internal fun referenciasFiltrables(candidates: List<CandidatoProceso>): Boolean =
    candidates.any { candidato ->
        candidato.autorizacionReferencias?.let {
            // Counts only when there is at least one reference and the state is not
            // SIN_REFERENCIAS; a null authorization compares as null, so `== true` makes it false.
            it.total > 0 && it.estado != EstadoAutorizacionReferencias.SIN_REFERENCIAS
        } == true
    }

internal fun disponibilidadFiltrable(candidates: List<CandidatoProceso>): Boolean =
    candidates.any { candidato ->
        candidato.disponibilidadInicio?.estado?.let {
            it != EstadoDisponibilidadInicio.SIN_RESPUESTA
        } == true
    }

/**
 * Returns criteria in enum declaration order, keeping those where some candidate has a non-null
 * state other than NO_APLICA; an empty candidate list yields an empty list.
 */
internal fun criteriosFiltrables(candidates: List<CandidatoProceso>): List<CriterioCandidato> =
    CriterioCandidato.entries.filter { criterio ->
        candidates.any { candidato ->
            candidato.criterios[criterio]?.estado?.let {
                it != EstadoCumplimiento.NO_APLICA
            } == true
        }
    }

/**
 * A selected criterion rejects only NO_CUMPLE, so a missing criterion or null state still passes;
 * with empty filtros and both extras at SIN_FILTRO every candidate is kept.
 */
internal fun filtrarCandidatos(
    candidates: List<CandidatoProceso>,
    filtros: Set<CriterioCandidato>,
    referencias: FiltroCandidatoAdicional = FiltroCandidatoAdicional.SIN_FILTRO,
    disponibilidad: FiltroCandidatoAdicional = FiltroCandidatoAdicional.SIN_FILTRO,
): List<CandidatoProceso> =
    candidates.filter { candidato ->
        filtros.all { candidato.criterios[it]?.estado != EstadoCumplimiento.NO_CUMPLE } &&
            when (referencias) {
                FiltroCandidatoAdicional.SIN_FILTRO -> true
                // Green-or-orange accepts TODAS or PARCIAL, but only with total above zero, so a
                // PARCIAL record with total 0 is dropped.
                FiltroCandidatoAdicional.VERDE_NARANJA -> candidato.autorizacionReferencias.let {
                    it != null && it.total > 0 && it.estado in setOf(
                        EstadoAutorizacionReferencias.TODAS,
                        EstadoAutorizacionReferencias.PARCIAL,
                    )
                }
                FiltroCandidatoAdicional.SOLO_VERDE -> candidato.autorizacionReferencias.let {
                    it != null && it.total > 0 &&
                        it.estado == EstadoAutorizacionReferencias.TODAS
                }
            } &&
            when (disponibilidad) {
                FiltroCandidatoAdicional.SIN_FILTRO -> true
                // A missing availability makes the left side null, which is in neither set and
                // unequal to INMEDIATA, so both colored filters drop such candidates.
                FiltroCandidatoAdicional.VERDE_NARANJA ->
                    candidato.disponibilidadInicio?.estado in setOf(
                        EstadoDisponibilidadInicio.INMEDIATA,
                        EstadoDisponibilidadInicio.HASTA_UNA_SEMANA,
                    )
                FiltroCandidatoAdicional.SOLO_VERDE ->
                    candidato.disponibilidadInicio?.estado ==
                        EstadoDisponibilidadInicio.INMEDIATA
            }
    }
