/*
 * Holds the immutable state of a job-description form and derives what the screen may show or
 * allow. Its queries combine the principal functions, the sociodemographic salary fields and the
 * currency search text with rules from DescripcionPuestoReglas, DescripcionPuestoSalarioFormulario
 * and DescripcionPuestoMonedaConsulta. The gates build on each other: continuing needs at least
 * three described functions that all have a required level, and saving also needs a salary
 * candidate.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.DescripcionPuestoV1Draft
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId

data class DescripcionPuestoFormularioState(
  val puesto: PuestoId? = null,
  val organizacion: OrganizationId? = null,
  val nombrePuesto: DescripcionPuestoNombre = DescripcionPuestoNombre(""),
  val seccion: DescripcionPuestoSeccion = DescripcionPuestoSeccion.IDENTIFICACION,
  val borrador: DescripcionPuestoV1Draft = DescripcionPuestoV1Draft(),
  val objetivoFormulario: ObjetivoGeneralFormulario = ObjetivoGeneralFormulario(),
  val funcionesFormulario: List<FuncionPrincipalFormulario> = primeraFuncionVacia(),
  val herramientasEscritas: Map<Int, String> = emptyMap(),
  val sociodemografia: DescripcionPuestoSociodemografiaState =
    DescripcionPuestoSociodemografiaState(),
  val perfilCompetencial: DescripcionPuestoPerfilCompetencialState =
    DescripcionPuestoPerfilCompetencialState(),
  val selectorAbierto: DescripcionPuestoSelectorUnico? = null,
  val consultaMoneda: String = "",
  val nivelObjetivoFaltanteSenalado: Boolean = false,
  val nivelFuncionFaltanteSenalado: Boolean = false,
  val aviso: String? = null,
  val rechazo: String? = null,
) {
  /**
   * The form counts as open once a puesto id is set, whatever the other fields hold.
   */
  val abierto: Boolean
    get() = puesto != null

  /**
   * Text typed by the user, keyed by the function's orden, wins over the stored contextos; with
   * nothing typed, contextos ["A", "B"] show as "A; B".
   */
  fun herramientasDe(funcion: FuncionPrincipalFormulario): String =
    herramientasEscritas[funcion.orden] ?: funcion.contextos.joinToString("; ")

  fun puedeAgregarFuncion(): Boolean {
    // On an empty list all() is true, so only the rule's limit decides.
    val todosAsignados = funcionesFormulario.all { it.nivelRequerido != null }
    return todosAsignados &&
      DescripcionPuestoReglas.rechazoAlAgregarOtraFuncion(funcionesFormulario.size) == null
  }

  fun muestraAgregarFuncion(): Boolean =
    DescripcionPuestoReglas.rechazoAlAgregarOtraFuncion(funcionesFormulario.size) == null

  fun presentacionFunciones(): FuncionesPrincipalesPresentacion {
    val ofreceAgregar = muestraAgregarFuncion()
    // Only the last item carries the add action, and removal is offered only while more than one
    // function remains.
    val items = funcionesFormulario.mapIndexed { indice, funcion ->
      FuncionPrincipalPresentacion(
        funcion = funcion,
        ofreceQuitar = funcionesFormulario.size > 1,
        ofreceAgregar = ofreceAgregar && indice == funcionesFormulario.lastIndex,
      )
    }
    val nuncaRepetirAntesDelPrimerAlcance =
      ofreceAgregar && funcionesFormulario.isEmpty()
    return FuncionesPrincipalesPresentacion(
      funciones = items,
      ofreceAgregarSinFunciones = nuncaRepetirAntesDelPrimerAlcance,
    )
  }

  fun funcionesCompletadas(): Int =
    funcionesFormulario.count { it.descripcion.isNotBlank() }

  /**
   * Only functions with a non-blank description count; with four functions of which two are blank
   * the count is two, so continue stays hidden.
   */
  fun muestraContinuar(): Boolean =
    funcionesCompletadas() >= 3

  fun puedeContinuar(): Boolean =
    muestraContinuar() && funcionesFormulario.all { it.nivelRequerido != null }

  fun salarioCandidato(): SalarioFormularioCandidato? =
    DescripcionPuestoSalarioFormulario.candidato(
      salario = sociodemografia.salario,
      moneda = sociodemografia.moneda,
      periodicidad = sociodemografia.periodicidad,
    )

  /**
   * Saving needs a salary candidate on top of puedeContinuar, the same test as leaving the
   * sociodemographic step.
   */
  fun puedeGuardarDescripcion(): Boolean =
    puedeContinuar() && salarioCandidato() != null

  fun puedeContinuarDesdeSociodemografia(): Boolean =
    puedeContinuar() && salarioCandidato() != null

  fun monedasFiltradas(): List<MonedaSociodemografica> =
    DescripcionPuestoMonedaConsulta.filtrar(
      catalogo = MonedaSociodemografica.entries,
      consulta = consultaMoneda,
    )
}
