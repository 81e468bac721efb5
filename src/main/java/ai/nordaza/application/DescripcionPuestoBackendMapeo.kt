/*
 * Converts between the backend contract types and the job description domain. Incoming drafts
 * become DescripcionPuestoV1Draft, and a stored DescripcionPuestoV1 goes out as
 * BackendDescripcionView. Enum values cross the boundary as their constant names: they are written
 * with name and read back with valueOf, so every name backend() emits is accepted by domain(). Any
 * other spelling throws IllegalArgumentException while the draft is being built. Optional sections
 * stay null in both directions instead of being filled with defaults, and lists keep their order,
 * while schedule days and compensations become sets.
 */
package ai.nordaza.application

import ai.nordaza.domain.AlcanceViaje
import ai.nordaza.domain.BloqueJornada
import ai.nordaza.domain.BloqueJornadaDraft
import ai.nordaza.domain.Competencia
import ai.nordaza.domain.CondicionesPuesto
import ai.nordaza.domain.DescripcionPuestoV1
import ai.nordaza.domain.DescripcionPuestoV1Draft
import ai.nordaza.domain.DiaSemana
import ai.nordaza.domain.FuncionPrincipal
import ai.nordaza.domain.FuncionPrincipalDraft
import ai.nordaza.domain.MonedaReferencia
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.NivelUnoACinco
import ai.nordaza.domain.ObjetivoGeneral
import ai.nordaza.domain.ObjetivoGeneralDraft
import ai.nordaza.domain.PeriodicidadSalario
import ai.nordaza.domain.RangoEdad
import ai.nordaza.domain.RequisitoLicencia
import ai.nordaza.domain.RequisitoVehiculo
import ai.nordaza.domain.RequisitoViaje
import ai.nordaza.domain.RequisitoVisa
import ai.nordaza.domain.SalarioReferencia
import ai.nordaza.domain.TipoCompensacion
import ai.nordaza.domain.TipoVehiculo

// --- Domain boundary: translates the backend contract to and from the description ---

internal fun BackendDescripcionDraft.domain() = DescripcionPuestoV1Draft(
    accountability = accountability,
    objetivo = objetivo?.let { ObjetivoGeneralDraft(it.texto, it.nivelRequerido) },
    funciones = funciones.map { FuncionPrincipalDraft(it.descripcion, it.orden, it.contextos, it.nivelRequerido, it.id) },
    nivelAcademico = nivelAcademico?.let(NivelAcademico::valueOf),
    formacionesAceptables = formacionesAceptables,
    competencias = competencias.map(Competencia::valueOf),
    jornada = jornada.map { BloqueJornadaDraft(it.dias.map(DiaSemana::valueOf).toSet(), it.entradaMinuto, it.salidaMinuto) },
    salario = salario?.let { SalarioReferencia(it.minimo, it.maximo, MonedaReferencia.valueOf(it.moneda), PeriodicidadSalario.valueOf(it.periodicidad)) },
    condiciones = condiciones?.domain(),
)

/**
 * Compensation names are collected into a set, so a name repeated in the draft collapses to one
 * entry. Every valueOf here throws IllegalArgumentException on a name that is not an exact,
 * case-sensitive constant.
 */
internal fun BackendCondicionesDraft.domain() = CondicionesPuesto(
    compensaciones = compensaciones.map(TipoCompensacion::valueOf).toSet(),
    viajes = viajes?.let { RequisitoViaje(NivelRequisito.valueOf(it.nivel), it.alcance?.let(AlcanceViaje::valueOf), it.detalleFrecuenciaDuracion) },
    visa = visa?.let { RequisitoVisa(NivelRequisito.valueOf(it.nivel), it.paises) },
    licencia = licencia?.let { RequisitoLicencia(NivelRequisito.valueOf(it.nivel), it.tipo) },
    vehiculo = vehiculo?.let { RequisitoVehiculo(NivelRequisito.valueOf(it.nivel), it.tipo?.let(TipoVehiculo::valueOf), it.otroTipo) },
    modalidad = modalidad,
    otrasCondiciones = otrasCondiciones,
    observaciones = observaciones,
    rangoEdad = rangoEdad?.let { RangoEdad(it.minima, it.maxima) },
)

/**
 * Goes the opposite way to the draft mapping: wrapped identifiers and requirement levels are
 * unwrapped through value, and enums become their names. Only the view carries puestoId,
 * organizacionId, version and revision, taken from the stored description. Functions keep their
 * order field and id as stored, and each schedule block keeps its entry and exit minutes
 * unchanged.
 */
internal fun DescripcionPuestoV1.backend() = BackendDescripcionView(
    puestoId = puestoId.value,
    organizacionId = organizacionId.value,
    version = version,
    revision = revision,
    accountability = accountability?.value,
    objetivo = objetivo?.let { BackendObjetivoView(it.texto, it.nivelRequerido.value) },
    funciones = funciones.map { BackendFuncionView(it.descripcion, it.orden, it.contextos, it.nivelRequerido.value, it.id) },
    nivelAcademico = nivelAcademico?.name,
    formacionesAceptables = formacionesAceptables,
    competencias = competencias.map { it.name },
    jornada = jornada.map { BackendJornadaView(it.dias.map { d -> d.name }.toSet(), it.entradaMinuto, it.salidaMinuto) },
    salario = salario?.let { BackendSalarioView(it.minimo, it.maximo, it.moneda.name, it.periodicidad.name) },
    condiciones = condiciones?.backend(),
)

/**
 * Mirrors BackendCondicionesDraft.domain(). Compensations become a set of names, and each
 * requirement keeps its level as a name, with an unset type staying null. Free-text fields and the
 * age range are copied as they are.
 */
internal fun CondicionesPuesto.backend() = BackendCondicionesView(
    compensaciones = compensaciones.map { it.name }.toSet(),
    viajes = viajes?.let { BackendViajeView(it.nivel.name, it.alcance?.name, it.detalleFrecuenciaDuracion) },
    visa = visa?.let { BackendVisaView(it.nivel.name, it.paises) },
    licencia = licencia?.let { BackendLicenciaView(it.nivel.name, it.tipo) },
    vehiculo = vehiculo?.let { BackendVehiculoView(it.nivel.name, it.tipo?.name, it.otroTipo) },
    modalidad = modalidad,
    otrasCondiciones = otrasCondiciones,
    observaciones = observaciones,
    rangoEdad = rangoEdad?.let { BackendRangoEdadView(it.minima, it.maxima) },
)
