/*
 * Converts job-capture drafts and related server payloads between domain objects and org.json
 * objects. write and read form a pair for a full CapturaPuesto, and private helpers for text
 * proposals, corrections and job conditions serve both directions; conversacion, guardada and
 * propuestas only parse. Enums travel as their names, decimal salaries as plain strings and sets
 * as arrays, so reading restores them with valueOf, the BigDecimal string constructor and toSet.
 * Reading tolerates most missing keys by falling back to empty strings, false, zero or empty
 * collections, but throws on missing core keys or unknown enum names.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.AlcanceViaje
import ai.nordaza.domain.BloqueJornadaDraft
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.CondicionesPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.CorreccionOrtografica
import ai.nordaza.domain.DiaSemana
import ai.nordaza.domain.DuracionViajes
import ai.nordaza.domain.FlujoCaptura
import ai.nordaza.domain.FormacionCaptura
import ai.nordaza.domain.FrecuenciaHorasExtra
import ai.nordaza.domain.FrecuenciaViajes
import ai.nordaza.domain.FuenteTextoCaptura
import ai.nordaza.domain.FuncionCaptura
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.PeriodicidadSalario
import ai.nordaza.domain.PropuestaTextoCaptura
import ai.nordaza.domain.PropuestasCaptura
import ai.nordaza.domain.RangoEdad
import ai.nordaza.domain.RequisitoLicencia
import ai.nordaza.domain.RequisitoVehiculo
import ai.nordaza.domain.RequisitoViaje
import ai.nordaza.domain.RequisitoVisa
import ai.nordaza.domain.ResultadoConversacionCaptura
import ai.nordaza.domain.SalarioCaptura
import ai.nordaza.domain.TipoCompensacion
import ai.nordaza.domain.TipoResultadoConversacionCaptura
import ai.nordaza.domain.TipoVehiculo

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state: every function builds new objects only from its argument, so calls need no setup
 * or ordering.
 */
object CapturaJson {
  /**
   * Builds the persisted form of a draft; the key names here are the ones read looks up, so
   * renaming a key on only one side makes read fall back to its default or throw.
   */
  fun write(d:CapturaPuesto):JSONObject=JSONObject().apply{
    put("puestoId",d.puestoId);put("organizacionId",d.organizacionId);put("revision",d.revision);put("nombre",d.nombre)
    // Nullable scalars go through the nullable helper instead of put, and enum fields are stored
    // by constant name, which read turns back into the constant with the matching valueOf.
    put("relato",d.relato);put("jornadaTentativa",d.jornadaTentativa);nullable("minutosSemanalesContrato",d.minutosSemanalesContrato);put("versionCaptura",d.versionCaptura);nullable("frecuenciaViajes",d.frecuenciaViajes?.name);nullable("horasExtra",d.horasExtra?.name)
    // Fields added in later capture versions are only written for those versions or when they carry a value
    if(d.versionCaptura>=9||d.descripcionSimplificada) put("descripcionSimplificada",d.descripcionSimplificada)
    // A version 6 draft with no travel duration therefore gets no duracionViajes key at all; read
    // only converts that key to DuracionViajes when stringOrNull yields a value.
    if(d.versionCaptura>=7||d.duracionViajes!=null) nullable("duracionViajes",d.duracionViajes?.name)
    // When there is no hero image, JSONObject.NULL is written explicitly; read uses optJSONObject,
    // which returns null for that value, so the absence survives a round trip.
    put("horasExtraDetalle",d.horasExtraDetalle);put("heroImage",d.heroImage?.let(HeroImagenJson::seleccion)?:JSONObject.NULL)
    put("flujo",JSONObject().apply{
      put("paso",d.flujo.paso);put("resumenNecesidad",d.flujo.resumenNecesidad);put("objetivoPropuesto",d.flujo.objetivoPropuesto)
      put("necesidadConfirmada",d.flujo.necesidadConfirmada);put("aclaraciones",JSONArray(d.flujo.aclaraciones));put("aclaracionActual",d.flujo.aclaracionActual)
      // Sets such as funcionesRevisadas and detallesRevisados are written as arrays in the set's
      // iteration order, and readFlujo rebuilds them with toSet.
      put("propuestasPendientes",JSONArray().also{a->d.flujo.propuestasPendientes.forEach{a.put(it.write())}});put("funcionesRevisadas",JSONArray(d.flujo.funcionesRevisadas.toList()));put("detallesRevisados",JSONArray(d.flujo.detallesRevisados.toList()));put("horarioRelato",d.flujo.horarioRelato);put("horarioConfirmado",d.flujo.horarioConfirmado);put("respuestaActual",d.flujo.respuestaActual);put("ortografiaRevisada",d.flujo.ortografiaRevisada);put("huellaOrtografia",d.flujo.huellaOrtografia);put("observacionesRevisadas",d.flujo.observacionesRevisadas);put("heroImageRevisada",d.flujo.heroImageRevisada)
      // Written when the version is at least 8 or the flag is true; an older draft with a false
      // flag leaves the key out, and readFlujo's optBoolean gives false for the missing key, so
      // the value comes back unchanged.
      if(d.versionCaptura>=8||d.flujo.revisionFinalPresentada) put("revisionFinalPresentada",d.flujo.revisionFinalPresentada)
      // This value has three states: readFlujo maps a missing or JSON-null key to null and reads a
      // boolean only otherwise, so leaving it out of pre-9 drafts keeps it null.
      if(d.versionCaptura>=9||d.flujo.descripcionSimplificadaPropuesta!=null) nullable("descripcionSimplificadaPropuesta",d.flujo.descripcionSimplificadaPropuesta)
      put("historialPasos",JSONArray(d.flujo.historialPasos));put("metodologiaExplicada",d.flujo.metodologiaExplicada);nullable("observacionesElegidas",d.flujo.observacionesElegidas);put("horarioPorDefecto",d.flujo.horarioPorDefecto);put("funcionesSeleccionadas",JSONArray(d.flujo.funcionesSeleccionadas));put("incluirOrganizacionEnRevision",d.flujo.incluirOrganizacionEnRevision);put("revisionOrganizacionId",d.flujo.revisionOrganizacionId);put("correccionesOrtograficas",JSONArray().also{a->d.flujo.correccionesOrtograficas.forEach{a.put(it.write())}})
    })
    // actividadObjetivo is added only when present, while pais goes through nullable; both readers
    // load these keys with stringOrNull.
    put("contexto",JSONObject().apply{put("nombreOrganizacion",d.contexto.nombreOrganizacion);put("actividadPrincipal",d.contexto.actividadPrincipal);put("descripcionBreve",d.contexto.descripcionBreve);put("propositoGeneral",d.contexto.propositoGeneral);nullable("pais",d.contexto.pais);put("paises",JSONArray(d.contexto.paises));d.contexto.actividadObjetivo?.let{put("actividadObjetivo",it)}})
    put("objetivo",d.objetivo);nullable("experienciaObjetivo",d.experienciaObjetivo);nullable("responsabilidad",d.responsabilidad)
    put("funciones",JSONArray().also{a->d.funciones.forEach{f->a.put(JSONObject().put("id",f.id).put("texto",f.texto).put("detalle",f.detalle).apply{nullable("nivel",f.nivel)})}})
    put("formacion",JSONObject().apply{nullable("minimo",d.formacion.minimo?.name);nullable("maximo",d.formacion.maximo?.name);put("formacionesAceptables",d.formacion.formacionesAceptables)})
    put("jornada",JSONArray().also{a->d.jornada.forEach{a.put(JSONObject().put("dias",JSONArray(it.dias.map{dia->dia.name})).put("entradaMinuto",it.entradaMinuto).put("salidaMinuto",it.salidaMinuto))}})
    // Salary bounds are stored as plain strings, so a value such as BigDecimal("1E+3") is written
    // as "1000" rather than in exponent form, and 1500.50 keeps its scale as "1500.50"; read
    // rebuilds each one with the BigDecimal string constructor.
    put("salario",JSONObject().apply{nullable("minimo",d.salario.minimo?.toPlainString());nullable("maximo",d.salario.maximo?.toPlainString());nullable("moneda",d.salario.moneda);nullable("periodicidad",d.salario.periodicidad?.name)})
    put("condiciones",condiciones(d.condiciones));put("camposEditadosManualmente",JSONArray(d.camposEditadosManualmente.toList()))
    put("fuentesTexto",JSONArray().also{a->d.fuentesTexto.forEach{f->a.put(JSONObject().put("campo",f.campo).put("propuestaId",f.propuestaId).put("texto",f.texto).put("fuente",f.fuente))}})
  }

  /**
   * Serializes a pending text proposal; campo is stored by enum name, and funcionId goes through
   * nullable, matching what readPropuesta expects.
   */
  private fun PropuestaTextoCaptura.write()=JSONObject().put("id",id).put("campo",campo.name).put("texto",texto).put("fuente",fuente).apply{nullable("funcionId",funcionId)}
  /**
   * Shared by readFlujo and conversacion; id, campo, texto and fuente are required, and an unknown
   * campo name makes valueOf throw IllegalArgumentException.
   */
  internal fun readPropuesta(p:JSONObject)=PropuestaTextoCaptura(p.getString("id"),CampoTextoCaptura.valueOf(p.getString("campo")),p.getString("texto"),p.getString("fuente"),p.stringOrNull("funcionId"))
  private fun CorreccionOrtografica.write()=JSONObject().put("id",id).put("campo",campo.name).put("original",original).put("corregido",corregido).put("tipoRevision",tipoRevision).apply{nullable("funcionId",funcionId)}
  /**
   * tipoRevision falls back to "ORTOGRAFIA" for corrections stored without it; the constructor
   * takes funcionId third, before original and corregido, which differs from the key order in the
   * writer.
   */
  private fun JSONObject.correccion()=CorreccionOrtografica(getString("id"),CampoTextoCaptura.valueOf(getString("campo")),stringOrNull("funcionId"),getString("original"),getString("corregido"),optString("tipoRevision","ORTOGRAFIA"))

  /**
   * Rebuilds a draft from the layout write produces. puestoId, organizacionId, revision, nombre,
   * contexto, formacion, salario, funciones and jornada are required and raise JSONException when
   * absent; every other key has a default, e.g. versionCaptura becomes 1, and missing condiciones
   * or flujo are read from an empty object.
   */
  fun read(o:JSONObject):CapturaPuesto{
    val c=o.getJSONObject("contexto");val f=o.getJSONObject("formacion");val s=o.getJSONObject("salario")
    // The arguments are positional and follow the CapturaPuesto constructor rather than the order
    // write uses, so a new field must go in at its matching constructor position.
    return CapturaPuesto(o.getString("puestoId"),o.getString("organizacionId"),o.getLong("revision"),o.getString("nombre"),
      ContextoCaptura(c.optString("nombreOrganizacion"),c.optString("actividadPrincipal"),c.optString("descripcionBreve"),c.optString("propositoGeneral"),c.stringOrNull("pais"),c.optJSONArray("paises")?.strings().orEmpty(),c.stringOrNull("actividadObjetivo")),o.optString("objetivo"),o.intOrNull("experienciaObjetivo"),o.intOrNull("responsabilidad"),
      o.getJSONArray("funciones").objects().map{FuncionCaptura(it.getString("id"),it.optString("texto"),it.optString("detalle"),it.intOrNull("nivel"))},
      FormacionCaptura(f.stringOrNull("minimo")?.let(NivelAcademico::valueOf),f.stringOrNull("maximo")?.let(NivelAcademico::valueOf),f.optString("formacionesAceptables")),
      o.getJSONArray("jornada").objects().map{BloqueJornadaDraft(it.getJSONArray("dias").strings().map(DiaSemana::valueOf).toSet(),it.getInt("entradaMinuto"),it.getInt("salidaMinuto"))}
      ,SalarioCaptura(s.stringOrNull("minimo")?.let(::BigDecimal),s.stringOrNull("maximo")?.let(::BigDecimal),s.stringOrNull("moneda"),s.stringOrNull("periodicidad")?.let(PeriodicidadSalario::valueOf)),condiciones(o.optJSONObject("condiciones")?:JSONObject()),o.optJSONArray("camposEditadosManualmente")?.strings()?.toSet()?:emptySet(),
      o.optJSONArray("fuentesTexto")?.objects()?.map{FuenteTextoCaptura(it.getString("campo"),it.getString("propuestaId"),it.getString("texto"),it.getString("fuente"))}?:emptyList(),o.optString("relato"),readFlujo(o.optJSONObject("flujo")?:JSONObject()),o.optBoolean("jornadaTentativa"),o.intOrNull("minutosSemanalesContrato"),o.optInt("versionCaptura",1),o.stringOrNull("frecuenciaViajes")?.let(FrecuenciaViajes::valueOf),o.stringOrNull("horasExtra")?.let(FrecuenciaHorasExtra::valueOf),o.optString("horasExtraDetalle"),o.optJSONObject("heroImage")?.let(HeroImagenJson::seleccion),o.stringOrNull("duracionViajes")?.let(DuracionViajes::valueOf),o.optBoolean("descripcionSimplificada",false))
  }

  /**
   * Every flow key is optional: strings default to empty, booleans to false, aclaracionActual to
   * 0, and lists or sets to empty. observacionesElegidas and descripcionSimplificadaPropuesta stay
   * null unless the key holds a non-null value, which keeps "not answered" distinct from false.
   */
  private fun readFlujo(f:JSONObject)=FlujoCaptura(f.optString("paso"),f.optString("resumenNecesidad"),f.optString("objetivoPropuesto"),f.optBoolean("necesidadConfirmada"),f.optJSONArray("aclaraciones")?.strings()?:emptyList(),f.optInt("aclaracionActual"),f.optJSONArray("propuestasPendientes")?.objects()?.map{readPropuesta(it)}?:emptyList(),f.optJSONArray("funcionesRevisadas")?.strings()?.toSet()?:emptySet(),f.optJSONArray("detallesRevisados")?.strings()?.toSet()?:emptySet(),f.optString("horarioRelato"),f.optBoolean("horarioConfirmado"),f.optString("respuestaActual"),f.optJSONArray("correccionesOrtograficas")?.objects()?.map{it.correccion()}?:emptyList(),f.optBoolean("ortografiaRevisada"),f.optString("huellaOrtografia"),f.optBoolean("observacionesRevisadas"),f.optJSONArray("historialPasos")?.strings()?:emptyList(),f.optBoolean("metodologiaExplicada"),f.takeUnless{!it.has("observacionesElegidas")||it.isNull("observacionesElegidas")}?.getBoolean("observacionesElegidas"),f.optBoolean("horarioPorDefecto"),f.optBoolean("incluirOrganizacionEnRevision"),f.optString("revisionOrganizacionId"),f.optJSONArray("funcionesSeleccionadas")?.strings()?:emptyList(),f.optBoolean("heroImageRevisada"),f.optBoolean("revisionFinalPresentada"),f.takeUnless{!it.has("descripcionSimplificadaPropuesta")||it.isNull("descripcionSimplificadaPropuesta")}?.getBoolean("descripcionSimplificadaPropuesta"))

  /**
   * Parses one assistant conversation result tied to revisionBase; puestoId, organizacionId,
   * revisionBase and tipoResultado are required. Jornada blocks use the same layout as a draft's
   * jornada, with dias as enum names and entradaMinuto and salidaMinuto as integers.
   */
  fun conversacion(o:JSONObject)=ResultadoConversacionCaptura(o.getString("puestoId"),o.getString("organizacionId"),o.getLong("revisionBase"),TipoResultadoConversacionCaptura.valueOf(o.getString("tipoResultado")),o.optString("mensaje"),o.optJSONArray("preguntas")?.strings()?:emptyList(),o.optString("resumen"),o.optString("objetivo"),o.optJSONArray("propuestas")?.objects()?.map{readPropuesta(it)}?:emptyList(),o.optJSONArray("jornada")?.objects()?.map{BloqueJornadaDraft(it.getJSONArray("dias").strings().map(DiaSemana::valueOf).toSet(),it.getInt("entradaMinuto"),it.getInt("salidaMinuto"))}?:emptyList(),o.intOrNull("minutosSemanalesContrato"),o.optJSONArray("correcciones")?.objects()?.map{it.correccion()}?:emptyList(),o.optString("huellaOrtografia"),o.optString("horarioVigente"),o.optBoolean("horarioPorDefecto"),o.optBoolean("incluirOrganizacionEnRevision"),o.optString("revisionOrganizacionId"),o.optBoolean("descripcionSimplificada",false))

  /**
   * Unwraps a stored draft from the data key. org.json's isNull is true both for a missing key and
   * for JSON null, so either case gives a null revisionConfirmada. asistenteDisponible defaults to
   * false, and each pendientes entry is reduced to its campo text, which is empty when the key is
   * missing.
   */
  fun guardada(o:JSONObject)=CapturaGuardada(read(o.getJSONObject("data")),if(o.isNull("revisionConfirmada"))null else o.getLong("revisionConfirmada"),o.optBoolean("asistenteDisponible",false),o.optJSONObject("contextoActual")?.let(::readContexto),o.optJSONArray("pendientes")?.objects()?.map{it.optString("campo")}?:emptyList())

  /**
   * Performs the same context mapping that read does inline; guardada uses it for the optional
   * contextoActual.
   */
  fun readContexto(c:JSONObject)=ContextoCaptura(c.optString("nombreOrganizacion"),c.optString("actividadPrincipal"),c.optString("descripcionBreve"),c.optString("propositoGeneral"),c.stringOrNull("pais"),c.optJSONArray("paises")?.strings()?:emptyList(),c.stringOrNull("actividadObjetivo"))

  /**
   * Strict parser: every key must be present except each proposal's funcionId, so a payload
   * without ambiguedades throws JSONException instead of yielding an empty list.
   */
  fun propuestas(o:JSONObject)=PropuestasCaptura(o.getString("puestoId"),o.getString("organizacionId"),o.getLong("revisionBase"),o.getString("relato"),o.getJSONArray("propuestas").objects().map{PropuestaTextoCaptura(it.getString("id"),CampoTextoCaptura.valueOf(it.getString("campo")),it.getString("texto"),it.getString("fuente"),it.stringOrNull("funcionId"))},o.getJSONArray("ambiguedades").strings())

  /**
   * Each requirement becomes a nested object holding its NivelRequisito name plus optional
   * details, and a null requirement is handed to nullable without building an object.
   */
  private fun condiciones(c:CondicionesPuesto)=JSONObject().apply{
    put("compensaciones",JSONArray(c.compensaciones.map{it.name}))
    nullable("viajes",c.viajes?.let{JSONObject().put("nivel",it.nivel.name).apply{nullable("alcance",it.alcance?.name);nullable("detalleFrecuenciaDuracion",it.detalleFrecuenciaDuracion)}})
    nullable("visa",c.visa?.let{JSONObject().put("nivel",it.nivel.name).put("paises",JSONArray(it.paises))})
    nullable("licencia",c.licencia?.let{JSONObject().put("nivel",it.nivel.name).apply{nullable("tipo",it.tipo)}})
    nullable("vehiculo",c.vehiculo?.let{JSONObject().put("nivel",it.nivel.name).apply{nullable("tipo",it.tipo?.name);nullable("otroTipo",it.otroTipo)}})
    nullable("modalidad",c.modalidad);nullable("otrasCondiciones",c.otrasCondiciones);nullable("observaciones",c.observaciones)
    nullable("rangoEdad",c.rangoEdad?.let{JSONObject().put("minima",it.minima).put("maxima",it.maxima)})
  }
  /**
   * Reverses the writer: a missing requirement object gives null and missing compensaciones give
   * an empty set. A requirement object that is present must contain nivel, and a rangoEdad that is
   * present must contain both minima and maxima as integers.
   */
  private fun condiciones(c:JSONObject)=CondicionesPuesto(c.optJSONArray("compensaciones")?.strings()?.map(TipoCompensacion::valueOf)?.toSet()?:emptySet(),c.optJSONObject("viajes")?.let{RequisitoViaje(NivelRequisito.valueOf(it.getString("nivel")),it.stringOrNull("alcance")?.let(AlcanceViaje::valueOf),it.stringOrNull("detalleFrecuenciaDuracion"))},c.optJSONObject("visa")?.let{RequisitoVisa(NivelRequisito.valueOf(it.getString("nivel")),it.optJSONArray("paises")?.strings()?:emptyList())},c.optJSONObject("licencia")?.let{RequisitoLicencia(NivelRequisito.valueOf(it.getString("nivel")),it.stringOrNull("tipo"))},c.optJSONObject("vehiculo")?.let{RequisitoVehiculo(NivelRequisito.valueOf(it.getString("nivel")),it.stringOrNull("tipo")?.let(TipoVehiculo::valueOf),it.stringOrNull("otroTipo"))},c.stringOrNull("modalidad"),c.stringOrNull("otrasCondiciones"),c.stringOrNull("observaciones"),c.optJSONObject("rangoEdad")?.let{RangoEdad(it.getInt("minima"),it.getInt("maxima"))})
}
