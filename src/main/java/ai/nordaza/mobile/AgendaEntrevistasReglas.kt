/*
 * Rules and display helpers for scheduling interviews. validarAgenda checks a draft against the
 * previous saved plan and the current time, cutting each date range into back-to-back slots of the
 * chosen duration. It returns either a zero count with an error message, or the slot count with an
 * optional shortage warning. The link checks, invitation text and WhatsApp link support the
 * invitation flow. The formatters turn stored ISO instants and local times into Spanish text and
 * show a fixed fallback string instead of throwing.
 */
package ai.nordaza.mobile

import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Booked candidates are sorted by the start of their booking. A start that does not parse sorts
 * last, and the stable sort keeps shortlist order for ties.
 */
internal fun AgendaEntrevistas.confirmadas() = preseleccionados.filter { it.reserva != null }.sortedBy { invitado -> runCatching { Instant.parse(invitado.reserva!!.inicio) }.getOrDefault(Instant.MAX) }
internal fun AgendaEntrevistas.pendientes() = preseleccionados.filter { it.reserva == null }

// Reduce a una sola copia un enlace pegado varias veces seguidas.
internal fun normalizarEnlaceAgenda(value: String): String {
    val texto = value.trim()
    val inicios = PROTOCOLO_ENLACE.findAll(texto).toList()
    if (inicios.size < 2 || inicios.first().range.first != 0 || !texto.startsWith("https://")) return texto
    val enlace = texto.substring(0, inicios[1].range.first)
    return enlace.takeIf { it.repeat(inicios.size) == texto } ?: texto
}

internal fun validarAgenda(
    draft: BorradorAgenda,
    total: Int,
    previous: PlanEntrevistas? = null,
    now: Instant = Instant.now()
): ValidacionAgenda {
    fun inválida(mensaje: String) = ValidacionAgenda(0, mensaje)
    // Fields that must stay fixed once a slot is booked. Ranges are cleared so that new ones may
    // be added, and for online interviews the link is cleared so that it may be edited.
    fun configuracionProtegida(valor: BorradorAgenda) = valor.copy(
        enlaceReunion = valor.enlaceReunion.takeIf { valor.modalidad != "EN_LINEA" } ?: "",
        rangos = emptyList()
    )
    // Only region ids pass. ZoneId.of accepts offsets such as Z, but those ids are not in the
    // available set.
    val zona = runCatching { ZoneId.of(draft.zonaHoraria) }.getOrNull()?.takeIf { it.id in ZoneId.getAvailableZoneIds() }
        ?: return inválida("Indica una zona horaria IANA válida, por ejemplo America/Tegucigalpa.")
    if (draft.duracionMinutos !in setOf(20, 30, 45, 60)) return inválida("Selecciona una duración de 20, 30, 45 o 60 minutos.")
    if (draft.modalidad !in setOf("PRESENCIAL", "EN_LINEA")) return inválida("Selecciona la modalidad de entrevista.")
    // In-person interviews must use EXTERNA. Only online interviews may choose DAILY, and only
    // online EXTERNA needs the HTTPS link checked below.
    if (draft.plataformaVideo !in setOf("DAILY", "EXTERNA") || (draft.modalidad == "PRESENCIAL" && draft.plataformaVideo != "EXTERNA")) {
        return inválida("Selecciona la plataforma de la videollamada.")
    }
    if (draft.direccion.length > 2000 || draft.enlaceReunion.length > 2000) return inválida("La dirección o el enlace no puede exceder 2000 caracteres.")
    if (draft.modalidad == "PRESENCIAL" && draft.direccion.trim().length < 5) return inválida("Indica la dirección exacta donde se harán las entrevistas.")
    if (draft.modalidad == "EN_LINEA" && draft.plataformaVideo == "EXTERNA" && !httpsAgenda(draft.enlaceReunion)) return inválida("Indica un enlace HTTPS válido para la reunión.")
    if (draft.rangos.isEmpty() || draft.rangos.size > 60) return inválida("Agrega entre 1 y 60 rangos de fecha y horario.")
    val espacios = previous?.slots.orEmpty()
    val reservados = espacios.filter { it.estado == "RESERVADO" }
    if (reservados.isNotEmpty() && previous != null && configuracionProtegida(draft) != configuracionProtegida(previous.borrador)) {
        return inválida("Ya hay entrevistas reservadas. Conserva duración, zona horaria, modalidad y dirección; puedes actualizar el enlace virtual y agregar horarios.")
    }
    val intervalos = mutableListOf<Pair<Instant, Instant>>()
    val generados = mutableListOf<Pair<Instant, Instant>>()
    for (rango in draft.rangos) {
        val inicio = runCatching { LocalDateTime.of(LocalDate.parse(rango.fecha), LocalTime.parse(rango.inicio)) }.getOrNull()
            ?: return inválida("Revisa la fecha y las horas de cada rango.")
        val fin = runCatching { LocalDateTime.of(LocalDate.parse(rango.fecha), LocalTime.parse(rango.fin)) }.getOrNull()
            ?: return inválida("Revisa la fecha y las horas de cada rango.")
        // Start and end share the range's date, so a range cannot run past midnight.
        if (fin <= inicio) return inválida("La hora de fin debe ser posterior a la hora de inicio, en el mismo día.")
        // Solo se aceptan horas locales con un único desfase válido (ni huecos ni solapes por horario de verano).
        val offsetsInicio = zona.rules.getValidOffsets(inicio)
        val offsetsFin = zona.rules.getValidOffsets(fin)
        if (offsetsInicio.size != 1 || offsetsFin.size != 1) {
            return inválida("Ese horario cambia por el horario de verano. Elige otro horario sin ambigüedad.")
        }
        val desde = inicio.toInstant(offsetsInicio.single())
        val hasta = fin.toInstant(offsetsFin.single())
        // Searching from one nanosecond before desde finds a transition at desde or later. If that
        // transition falls before hasta, the range straddles a daylight-saving change.
        zona.rules.nextTransition(desde.minusNanos(1))?.takeIf { it.instant < hasta }?.let { return inválida("Ese rango cruza un cambio de horario de verano. Elige otro horario.") }
        // A range kept unchanged from the previous plan, with the same zone and duration, may
        // already lie in the past. New ranges must start after now.
        val rangoConservado = previous?.borrador?.let { rango in it.rangos && it.zonaHoraria == draft.zonaHoraria && it.duracionMinutos == draft.duracionMinutos } ?: false
        if (!rangoConservado && !desde.isAfter(now)) return inválida("Selecciona fechas y horas futuras.")
        if (hasta.isAfter(now.plus(Duration.ofDays(365)))) return inválida("Programa dentro de los próximos 365 días.")
        if (Duration.between(desde, hasta).toMinutes() < draft.duracionMinutos) return inválida("Cada rango debe permitir al menos una entrevista completa.")
        // Intervals are half-open, so 09:00–10:00 and 10:00–11:00 may sit side by side; only a
        // real overlap is rejected.
        if (intervalos.any { actual -> desde < actual.second && hasta > actual.first }) return inválida("Los rangos de horario no pueden superponerse.")
        intervalos.add(desde to hasta)
        var inicioEspacio = desde
        // Slots are cut while a full one still fits, and a shorter remainder is dropped. For
        // example, 09:00–10:00 gives 09:00, 09:20 and 09:40 at 20 minutes, and only 09:00–09:45 at
        // 45 minutes.
        while (!inicioEspacio.plusSeconds(draft.duracionMinutos * 60L).isAfter(hasta)) {
            val finEspacio = inicioEspacio.plusSeconds(draft.duracionMinutos * 60L)
            if (zona.rules.getValidOffsets(inicioEspacio.atZone(zona).toLocalDateTime()).size != 1 ||
                zona.rules.getValidOffsets(finEspacio.atZone(zona).toLocalDateTime()).size != 1) {
                return inválida("Ese horario cambia por el horario de verano. Elige otro horario sin ambigüedad.")
            }
            generados.add(inicioEspacio to finEspacio)
            if (generados.size > 1000) return inválida("El máximo es de 1000 espacios para entrevistas.")
            inicioEspacio = finEspacio
        }
    }
    if (reservados.any { slot -> generados.none { it.first == Instant.parse(slot.inicio) && it.second == Instant.parse(slot.fin) } }) {
        return inválida("Conserva los horarios que ya tienen una entrevista reservada.")
    }
    // Counts future slots plus past ones that are booked, so a kept past range adds only its
    // booked slots.
    val cantidad = generados.count { (inicio) -> inicio.isAfter(now) || reservados.any { Instant.parse(it.inicio) == inicio } }
    val planificadorConservado = previous != null &&
        draft.modalidad == "EN_LINEA" &&
        configuracionProtegida(draft) == configuracionProtegida(previous.borrador) &&
        draft.rangos.toSet() == previous.borrador.rangos.toSet()
    // The message is null when there are enough slots, or when an online plan is unchanged. For
    // example, 5 slots for 8 candidates returns 5 with a warning.
    return ValidacionAgenda(cantidad, "$cantidad espacios para $total candidatos. Agrega horarios suficientes para todos.".takeIf {
        cantidad < total && !planificadorConservado
    })
}

private val PROTOCOLO_ENLACE = "https?://".toRegex(RegexOption.IGNORE_CASE)

/**
 * The text is first collapsed by normalizarEnlaceAgenda. It must then hold exactly one protocol
 * prefix and parse as https with a host and no user info. Any parse error gives false.
 */
internal fun httpsAgenda(url: String) = runCatching {
    val enlace = normalizarEnlaceAgenda(url)
    PROTOCOLO_ENLACE.findAll(enlace).count() == 1 &&
        URI(enlace).let { uri -> uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null }
}.getOrDefault(false)

/**
 * Accepts a single fixed https host on its default port, with no user info, query or fragment. The
 * path must name a .jpg file whose name is 64 hex digits.
 */
internal fun fotoInvitacionPermitida(url: String) = runCatching {
    val uri = URI(url)
    uri.scheme == "https" && uri.host == "api.empleos.example" && uri.port == -1 && uri.userInfo == null && uri.query == null && uri.fragment == null &&
        Regex("/api/public/hero-images/[a-fA-F0-9]{64}\\.jpg").matches(uri.path)
}.getOrDefault(false)

/**
 * Both ids must parse as UUIDs. The query must hold exactly the keys vista, proceso and
 * aplicacion, with these values, in any order. A missing query or a pair without '=' throws inside
 * runCatching and gives false.
 */
internal fun enlaceReservaValido(url: String, process: String, application: String) = runCatching {
    UUID.fromString(process); UUID.fromString(application)
    val uri = URI(url)
    uri.scheme == "https" && uri.host == "app.empleos.example" && uri.port == -1 && uri.userInfo == null &&
        uri.path == "/candidatos/index.html" && uri.fragment == null &&
        uri.query.split('&').map { it.split('=', limit = 2) }.associate { it[0] to it[1] } ==
        mapOf("vista" to "entrevistas", "proceso" to process, "aplicacion" to application)
}.getOrDefault(false)

internal fun textoInvitacion(agenda: AgendaEntrevistas, invited: InvitadoEntrevista): String {
    // Throws IllegalArgumentException unless the link belongs to this process and application. The
    // zone text is empty when the agenda has no saved plan.
    require(enlaceReservaValido(invited.enlaceReserva, agenda.procesoId, invited.candidato.aplicacionId))
    return "Has sido preseleccionado para el proceso de entrevista de la plaza ${agenda.nombrePuesto}" +
        " en ${agenda.nombreOrganizacion}. Para participar en el proceso de entrevista selecciona uno de los horarios disponibles en el " +
        "siguiente enlace: ${invited.enlaceReserva}\nIngresa con la cuenta con la que aplicaste. " +
        "Zona horaria: ${agenda.plan?.borrador?.zonaHoraria ?: ""}."
}

internal fun telefonoInvitacion(value: String?): String? =
    value.takeIf { it != null && Regex("\\+?[0-9]{8,15}").matches(it) }

@Throws(UnsupportedEncodingException::class)
internal fun enlaceWhatsApp(agenda: AgendaEntrevistas, invited: InvitadoEntrevista): String {
    // A missing or invalid phone throws IllegalArgumentException. URLEncoder form-encodes the
    // text, so spaces become +.
    val telefono = requireNotNull(telefonoInvitacion(invited.telefonoWhatsApp)).removePrefix("+")
    val mensaje = URLEncoder.encode(textoInvitacion(agenda, invited), "UTF-8")
    return "https://wa.me/$telefono?text=$mensaje"
}

internal fun horaAgendaVisible(value: String): String {
    return runCatching {
        val tiempo = LocalTime.parse(value)
        // Twelve-hour display: 00:30 shows 12:30 a. m. and 13:05 shows 1:05 p. m. An unparseable
        // time gives the fallback text.
        val hora = tiempo.hour % 12
        "${if (hora == 0) 12 else hora}:${tiempo.minute.toString().padStart(2, '0')} ${if (tiempo.hour < 12) "a. m." else "p. m."}"
    }.getOrDefault("Horario no disponible")
}

internal fun fechaHoraAgendaVisible(value: String, zona: String?): String {
    return runCatching {
        // A null or unknown zone, or a value that is not an ISO instant, gives the fallback text.
        val tiempo = Instant.parse(value).atZone(ZoneId.of(requireNotNull(zona)))
        val fecha = tiempo.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("es")))
        "${fecha}, ${horaAgendaVisible(tiempo.toLocalTime().toString())}"
    }.getOrDefault("Horario no disponible")
}

internal fun horarioReservaVisible(reserva: ReservaEntrevista, zona: String?): String {
    return runCatching {
        val fin = Instant.parse(reserva.fin).atZone(ZoneId.of(requireNotNull(zona)))
        "${fechaHoraAgendaVisible(reserva.inicio, zona)}–${horaAgendaVisible(fin.toLocalTime().toString())}"
    }.getOrDefault("Horario no disponible")
}
