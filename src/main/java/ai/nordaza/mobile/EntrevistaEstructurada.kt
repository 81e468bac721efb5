/*
 * Builds an interview draft from a session, edits it as immutable copies, and moves between the
 * steps a session shows. Each editing function returns a new copy that holds at most one entry per
 * key. A replaced entry moves to the end of its list. ampliarCon merges in a newer session without
 * overwriting local edits. Step ids pass through pasoCanonico before any lookup, so a secondary
 * verification step resolves to the step that displays it. Navigation walks pasosRecorrido.
 * confirmadaPor checks that a session reflects a request's draft, allowing for how overrides and
 * blank fields are stored.
 */
package ai.nordaza.mobile

fun SesionEntrevista.borrador(): BorradorEntrevista = BorradorEntrevista(
    pasoActual = pasoCanonico(pasoActual),
    estado = estado,
    verificaciones = verificaciones.map { VerificacionEntrevista(it.campo, it.verificado, it.observaciones, it.valorConfirmado) },
    evaluaciones = capacidades.map { EvaluacionEntrevista(it.capacidadId, it.calificacion, it.observaciones) },
    observacionesGenerales = observacionesGenerales,
    actitud = actitud,
    referencias = referencias.map { NotaReferenciaEntrevista(it.referenciaId, it.inicioMes, it.finMes, it.motivoFinalizacion) },
)

/**
 * Local entries win. From the session, only verifications, evaluations and references whose key is
 * absent locally are appended. Estado and observacionesGenerales stay local, and actitud is taken
 * from the session only when the draft's is null.
 */
fun BorradorEntrevista.ampliarCon(sesion: SesionEntrevista): BorradorEntrevista {
    val base = sesion.borrador()
    val paso = sesion.pasoCanonico(pasoActual)
    val nuevaActitud = actitud ?: sesion.actitud
    // Example: if the draft has campo A and the session has A and B, the result keeps the local A
    // and appends B.
    val nuevasVer = base.verificaciones.filter { nueva -> verificaciones.none { it.campo == nueva.campo } }
    val nuevasEval = base.evaluaciones.filter { nueva -> evaluaciones.none { it.capacidadId == nueva.capacidadId } }
    val nuevasRef = base.referencias.filter { nueva -> referencias.none { it.referenciaId == nueva.referenciaId } }
    return copy(
        pasoActual = paso,
        actitud = nuevaActitud,
        verificaciones = verificaciones + nuevasVer,
        evaluaciones = evaluaciones + nuevasEval,
        referencias = referencias + nuevasRef,
    )
}

/**
 * If the field has an entry, any confirmed value it had is carried over. A new field starts with a
 * null confirmed value.
 */
fun BorradorEntrevista.verificar(campo: String, verificado: Boolean, observaciones: String): BorradorEntrevista =
    copy(
        verificaciones = verificaciones.filterNot { it.campo == campo } + VerificacionEntrevista(
            campo,
            verificado,
            observaciones,
            verificaciones.firstOrNull { it.campo == campo }?.valorConfirmado,
        )
    )

/**
 * Only existing entries change. A field with no verification entry leaves the draft as it was.
 */
fun BorradorEntrevista.rectificar(campo: String, valor: ValorEntrevista?): BorradorEntrevista =
    copy(
        verificaciones = verificaciones.map {
            if (it.campo == campo) it.copy(valorConfirmado = valor) else it
        }
    )

fun BorradorEntrevista.referencia(nota: NotaReferenciaEntrevista): BorradorEntrevista =
    copy(referencias = referencias.filterNot { it.referenciaId == nota.referenciaId } + nota)

fun BorradorEntrevista.evaluar(capacidadId: String, calificacion: Int?, observaciones: String): BorradorEntrevista {
    // Throws IllegalArgumentException for scores outside 1..4. Null means the capability is not
    // scored yet.
    require(calificacion == null || calificacion in 1..4)
    return copy(evaluaciones = evaluaciones.filterNot { it.capacidadId == capacidadId } + EvaluacionEntrevista(capacidadId, calificacion, observaciones))
}

/**
 * Maps a secondary verification step to the step that actually shows it:
 * the capability step if one applies, otherwise its main verification step.
 */
fun SesionEntrevista.pasoCanonico(id: String): String {
    // Example: for "VERIFICACION_X", whose campoPrincipal is P, where P has capacidadId C, the
    // result is "CAPACIDAD_C". Without a capability it becomes "VERIFICACION_P". Ids that match no
    // verification come back unchanged.
    val check = verificaciones.firstOrNull { id == "VERIFICACION_${it.campo}" } ?: return id
    val principal = verificaciones.firstOrNull { it.campo == check.campoPrincipal }
    return (principal ?: check).capacidadId?.let { "CAPACIDAD_$it" }
        ?: principal?.let { "VERIFICACION_${it.campo}" }
        ?: id
}

/** Steps shown to the user; data steps handled inside a capability step are skipped. */
fun SesionEntrevista.pasosRecorrido(): List<PasoEntrevista> = pasos.filter { paso ->
    paso.tipo != "DATO" || verificaciones.firstOrNull { it.campo == paso.campo }?.capacidadId == null
}

/**
 * Returns null when there is no session or when the resolved step is not among the shown steps.
 */
fun EstadoEntrevistaEstructurada.paso(): PasoEntrevista? {
    val entrevista = sesion ?: return null
    val actual = entrevista.pasoCanonico(borrador.pasoActual)
    return entrevista.pasosRecorrido().firstOrNull { it.id == actual }
}

/**
 * With no current step the answer is false. A capability step needs a non-null score for its
 * capability.
 */
fun EstadoEntrevistaEstructurada.puedeContinuar(): Boolean {
    val paso = paso() ?: return false
    return when (paso.tipo) {
        "CAPACIDAD" -> borrador.evaluaciones.any { it.capacidadId == paso.capacidadId && it.calificacion != null }
        else -> true
    }
}

fun EstadoEntrevistaEstructurada.siguiente(): String? {
    val entrevista = sesion ?: return null
    val pasos = entrevista.pasosRecorrido()
    val actual = entrevista.pasoCanonico(borrador.pasoActual)
    val index = pasos.indexOfFirst { it.id == actual }
    // An unknown current step yields null, not the first step.
    return if (index >= 0) pasos.getOrNull(index + 1)?.id else null
}

fun EstadoEntrevistaEstructurada.anterior(): String? {
    val entrevista = sesion ?: return null
    val pasos = entrevista.pasosRecorrido()
    val actual = entrevista.pasoCanonico(borrador.pasoActual)
    val index = pasos.indexOfFirst { it.id == actual }
    // Both index 0 and index -1 (not found) make getOrNull return null.
    return pasos.getOrNull(index - 1)?.id
}

fun BorradorEntrevista.pendientes(sesion: SesionEntrevista): Pair<Int, Int> {
    // Counts only primary data fields not handled inside a capability step that have no verified
    // entry in the draft.
    val datos = sesion.verificaciones.count { dato ->
        dato.campoPrincipal == null && dato.capacidadId == null &&
            verificaciones.none { it.campo == dato.campo && it.verificado }
    }
    // A capability counts as pending until some evaluation gives it a non-null score.
    val capacidades = sesion.capacidades.count { cap ->
        evaluaciones.none { it.capacidadId == cap.capacidadId && it.calificacion != null }
    }
    return datos to capacidades
}

fun SolicitudEstructurada.confirmadaPor(sesion: SesionEntrevista): Boolean {
    val confirmado = sesion.borrador()
    // The version must be exactly one past the expected one. Entries present only in the session
    // are ignored, and actitud is compared only when the draft set it.
    return sesion.procesoId == procesoId &&
        sesion.aplicacionId == aplicacionId &&
        sesion.version == expectedVersion + 1 &&
        confirmado.estado == borrador.estado &&
        sesion.pasoCanonico(confirmado.pasoActual) == sesion.pasoCanonico(borrador.pasoActual) &&
        confirmado.observacionesGenerales == borrador.observacionesGenerales &&
        borrador.actitud?.let { confirmado.actitud == it } ?: true &&
        borrador.verificaciones.all { local ->
            confirmado.verificaciones.any {
                it.campo == local.campo &&
                    it.verificado == local.verificado &&
                    it.observaciones == local.observaciones &&
                    local.valorConfirmado?.let { valor ->
                        // A restore request, or a value equal to the original, is stored as no override.
                        if (valor.json == "{\"restaurar\":true}") {
                            it.valorConfirmado == null
                        } else {
                            val original = sesion.verificaciones.firstOrNull { dato ->
                                dato.campo == local.campo
                            }?.editor?.valorOriginal
                            // A value equal to the original is stored as no override, so null is
                            // expected. Any other value must match exactly.
                            if (valor == original) it.valorConfirmado == null else it.valorConfirmado == valor
                        }
                    } ?: true
            }
        } &&
        borrador.evaluaciones.all { local -> confirmado.evaluaciones.any { it == local } } &&
        borrador.referencias.all { local ->
            confirmado.referencias.any {
                it.referenciaId == local.referenciaId &&
                    local.inicioMes?.let { _ -> it.inicioMes == local.inicioMes?.takeIf(String::isNotBlank) } ?: true &&
                    local.finMes?.let { _ -> it.finMes == local.finMes?.takeIf(String::isNotBlank) } ?: true &&
                    local.motivoFinalizacion?.let { _ ->
                        it.motivoFinalizacion?.trim()?.takeIf(String::isNotBlank) ==
                            local.motivoFinalizacion?.trim()?.takeIf(String::isNotBlank)
                    } ?: true
            }
        }
}
