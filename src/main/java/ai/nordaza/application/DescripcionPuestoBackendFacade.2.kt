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

/**
 * Neutral DTOs of the description backend contract and their translation to
 * and from the description domain.
 */
internal data class BackendDescripcionDraft(
    val accountability: Int?,
    val objetivo: BackendObjetivoDraft?,
    val funciones: List<BackendFuncionDraft>,
    val nivelAcademico: String?,
    val formacionesAceptables: String?,
    val competencias: List<String>,
    val jornada: List<BackendJornadaDraft>,
    val salario: BackendSalarioDraft?,
    val condiciones: BackendCondicionesDraft?,
)

internal data class BackendObjetivoDraft(val texto: String?, val nivelRequerido: Int?)
/**
 * Order and id may be null in a draft, while the view requires both, so the domain has to assign
 * them before a description is read back.
 */
internal data class BackendFuncionDraft(
    val descripcion: String?,
    val orden: Int?,
    val contextos: List<String>,
    val nivelRequerido: Int?,
    val id: String?,
)
internal data class BackendJornadaDraft(val dias: Set<String>, val entradaMinuto: Int, val salidaMinuto: Int)
internal data class BackendSalarioDraft(val minimo: java.math.BigDecimal?, val maximo: java.math.BigDecimal?, val moneda: String, val periodicidad: String)
internal data class BackendCondicionesDraft(
    val compensaciones: List<String>,
    val viajes: BackendViajeDraft?,
    val visa: BackendVisaDraft?,
    val licencia: BackendLicenciaDraft?,
    val vehiculo: BackendVehiculoDraft?,
    val modalidad: String?,
    val otrasCondiciones: String?,
    val observaciones: String?,
    val rangoEdad: BackendRangoEdadDraft?,
)

internal data class BackendViajeDraft(val nivel: String, val alcance: String?, val detalleFrecuenciaDuracion: String?)
internal data class BackendVisaDraft(val nivel: String, val paises: List<String>)
internal data class BackendLicenciaDraft(val nivel: String, val tipo: String?)
internal data class BackendVehiculoDraft(val nivel: String, val tipo: String?, val otroTipo: String?)
internal data class BackendRangoEdadDraft(val minima: Int?, val maxima: Int?)

/**
 * Each enum is written out by its name, so the view's strings parse back with the same valueOf
 * used for drafts. Accountability is unwrapped from its value type, and the domain revision is
 * exposed as revisionActual.
 */
internal data class BackendDescripcionView(
    val puestoId: String,
    val organizacionId: String?,
    val version: Int,
    val revisionActual: Int,
    val accountability: Int?,
    val objetivo: BackendObjetivoView?,
    val funciones: List<BackendFuncionView>,
    val nivelAcademico: String?,
    val formacionesAceptables: String?,
    val competencias: List<String>,
    val jornada: List<BackendJornadaView>,
    val salario: BackendSalarioView?,
    val condiciones: BackendCondicionesView?,
)

/**
 * Levels are typed NivelUnoACinco here but travel as a plain Int in the draft objetivo and
 * funciones.
 */
internal data class BackendObjetivoView(val texto: String?, val nivelRequerido: NivelUnoACinco?)
internal data class BackendFuncionView(val descripcion: String?, val orden: Int, val contextos: List<String>, val nivelRequerido: NivelUnoACinco?, val id: String)
internal data class BackendJornadaView(val dias: Set<String>, val entradaMinuto: Int, val salidaMinuto: Int)
internal data class BackendSalarioView(val minimo: java.math.BigDecimal?, val maximo: java.math.BigDecimal?, val moneda: String, val periodicidad: String)
/**
 * Compensations are a set in the view but a list in the draft. Competencies stay a list in both.
 */
internal data class BackendCondicionesView(
    val compensaciones: Set<String>,
    val viajes: BackendViajeView?,
    val visa: BackendVisaView?,
    val licencia: BackendLicenciaView?,
    val vehiculo: BackendVehiculoView?,
    val modalidad: String?,
    val otrasCondiciones: String?,
    val observaciones: String?,
    val rangoEdad: BackendRangoEdadView?,
)

internal data class BackendViajeView(val nivel: String, val alcance: String?, val detalleFrecuenciaDuracion: String?)
internal data class BackendVisaView(val nivel: String, val paises: List<String>)
internal data class BackendLicenciaView(val nivel: String, val tipo: String?)
internal data class BackendVehiculoView(val nivel: String, val tipo: String?, val otroTipo: String?)
internal data class BackendRangoEdadView(val minima: Int?, val maxima: Int?)

// --- Domain boundary: translates the backend contract to and from the description ---

private fun BackendDescripcionDraft.domain() = DescripcionPuestoV1Draft(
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
private fun BackendCondicionesDraft.domain() = CondicionesPuesto(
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

private fun DescripcionPuestoV1.backend() = BackendDescripcionView(
    puestoId = puestoId.value,
    organizacionId = organizacionId?.value,
    version = version,
    revisionActual = revision,
    accountability = accountability?.value,
    objetivo = objetivo?.let { BackendObjetivoView(it.texto, it.nivelRequerido) },
    funciones = funciones.map { BackendFuncionView(it.descripcion, it.orden, it.contextos, it.nivelRequerido, it.id) },
    nivelAcademico = nivelAcademico?.name,
    formacionesAceptables = formacionesAceptables,
    competencias = competencias.map { it.name },
    jornada = jornada.map { BackendJornadaView(it.dias.map { d -> d.name }.toSet(), it.entradaMinuto, it.salidaMinuto) },
    salario = salario?.let { BackendSalarioView(it.minimo, it.maximo, it.moneda.name, it.periodicidad.name) },
    condiciones = condiciones?.backend(),
)

private fun CondicionesPuesto.backend() = BackendCondicionesView(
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
