/*
 * Provides the Compose notification pieces: a date formatter for notices in the es-HN locale, a
 * bell icon with an unread badge, and a dialog that lists the inbox held in NotificacionesState.
 * The dialog gets its notion of "now" from relojBandeja, which re-reads the clock once a minute
 * only while the hosting lifecycle is resumed. It passes that instant and the caller's callbacks
 * to an AvisoCardContent for each notice. The state's cargando and error fields decide whether the
 * spinner, the error text, the retry button and the empty message appear, and whether refresh is
 * enabled.
 */
package ai.nordaza.mobile

import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Parses an ISO-8601 instant and shows it in the given zone id. Any exception, such as a malformed
 * date or an unknown zone, falls through to fechaProcesoVisible.
 */
fun fechaAvisoVisible(fecha: String, zona: String): String = runCatching {
    // If the locale data puts a non-breaking space inside the "a. m." or "p. m." marker, the
    // replace calls below turn it into an ordinary space.
    DateTimeFormatter
        .ofPattern("d MMM yyyy · h:mm a", Locale("es", "HN"))
        .format(Instant.parse(fecha).atZone(ZoneId.of(zona)))
        .replace("a.\u00A0m.", "a. m.")
        .replace("p.\u00A0m.", "p. m.")
}.getOrElse { fechaProcesoVisible(fecha) }

/**
 * Fallback when the inbox zone cannot format the date: the device's own zone, or "Fecha no
 * disponible" for a date that does not parse.
 */
fun fechaProcesoVisible(fecha: String): String =
    if (instanteAviso(fecha) == null) "Fecha no disponible" else fechaAvisoVisible(fecha, ZoneId.systemDefault().id)

@Composable
fun CampanaNotificaciones(noLeidas: Int, onClick: () -> Unit) {
    // The badge appears only when noLeidas is above zero, so 0 or a negative count shows the bare
    // icon.
    IconButton(
        onClick = onClick,
        modifier = Modifier.testTag("notificaciones-abrir")
    ) {
        BadgedBox(
            badge = {
                if (noLeidas > 0) Badge { Text(noLeidas.toString()) }
            },
            content = {
                Icon(Icons.Default.Notifications, contentDescription = "Notificaciones")
            }
        )
    }
}

/**
 * Callbacks only report user actions; this composable never changes state itself. Passing
 * ahoraParaPrueba pins the clock, and relojBandeja is then not called.
 */
@Composable
fun NotificacionesDialog(
    state: NotificacionesState,
    pushActivo: Boolean,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onEnable: () -> Unit,
    onRead: (AvisoNordaza) -> Unit,
    onOpen: (DestinoAviso, AvisoNordaza) -> Unit,
    onReintentar: (() -> Unit)? = null,
    ahoraParaPrueba: Instant? = null
) {
    val ahora = ahoraParaPrueba ?: relojBandeja()
    // Recomputed only when the avisos list changes by equality, not on every recomposition.
    val avisos = remember(state.bandeja.avisos) { avisosVisibles(state.bandeja.avisos) }
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text("Mis notificaciones", fontWeight = FontWeight.Black)
        },
        modifier = Modifier.testTag("notificaciones-bandeja"),
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    "Avisos de tus procesos y entrevistas.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // The push section needs both the inbox's pushDisponible flag and
                // NotificacionesPush.configurado(). Otherwise neither the status text nor the
                // enable button is shown.
                if (state.bandeja.pushDisponible && NotificacionesPush.configurado()) {
                    if (pushActivo) {
                        Text(
                            "Avisos del teléfono activados",
                            style = MaterialTheme.typography.labelLarge
                        )
                    } else {
                        OutlinedButton(
                            onClick = onEnable,
                            modifier = Modifier.testTag("notificaciones-activar")
                        ) { Text("Activar avisos del teléfono") }
                    }
                }
                if (state.cargando) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The retry button exists only when the caller supplies onReintentar and there is
                // an error. It stays disabled while a load is running.
                if (state.error != null && onReintentar != null) {
                    TextButton(
                        onClick = onReintentar,
                        enabled = !state.cargando,
                        modifier = Modifier.testTag("notificaciones-reintentar")
                    ) { Text("Volver a cargar") }
                }
                // This tests the raw state.bandeja.avisos, not the avisos list derived by
                // avisosVisibles, and it is suppressed while loading.
                if (!state.cargando && state.bandeja.avisos.isEmpty()) {
                    Text("Aún no tienes notificaciones.")
                }
                // Read notices get a grey background, unread ones white. Each card's test tag
                // carries the notice id.
                avisos.forEach { aviso ->
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("notificacion-tarjeta-${aviso.id}"),
                        colors = CardDefaults.outlinedCardColors(
                            containerColor = if (aviso.leida) Color(0xFFF1F3F5) else Color.White,
                            contentColor = Color(0xFF172C3B)
                        ),
                        // Unread notices get a thicker, darker border
                        border = BorderStroke(
                            if (aviso.leida) 1.dp else 2.dp,
                            Color(if (aviso.leida) 0xFF8595A3 else 0xFF276B9C)
                        )
                    ) {
                        // The lambda binds this card's aviso, so AvisoCardContent only has to
                        // supply the DestinoAviso. Content() is then called with that object as
                        // receiver.
                        with(AvisoCardContent(aviso, state, onRead, ahora) { onOpen(it, aviso) }) { Content() }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text("Cerrar") }
        },
        dismissButton = {
            TextButton(onClick = onRefresh, enabled = !state.cargando, modifier = Modifier.testTag("notificaciones-actualizar")) { Text("Actualizar") }
        },
        containerColor = Color.White,
        titleContentColor = Color(0xFF172C3B),
        textContentColor = Color(0xFF172C3B)
    )
}

// Current time, refreshed every minute while the hosting lifecycle is resumed
@Composable
private fun relojBandeja(): Instant {
    // Walks the ContextWrapper chain until it reaches a context that is a LifecycleOwner. The
    // takeIf ends the walk if a wrapper returns itself as its base. If no owner is found,
    // lifecycle is null and visible stays false.
    val ctx = LocalContext.current
    val lifecycle = remember(ctx) {
        generateSequence(ctx) { (it as? ContextWrapper)?.baseContext?.takeIf { base -> base !== it } }
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
            ?.lifecycle
    }
    var visible by remember(lifecycle) {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }
    // Taken once at first composition. This is the value shown until the ticking loop runs.
    var ahora by remember { mutableStateOf(Instant.now()) }
    // Each lifecycle event re-reads the current state instead of interpreting the event. The
    // observer is removed when the lifecycle changes or the composable leaves.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            visible = lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // Keyed on visible, so a pause cancels the loop at its delay and a resume starts a new one.
    // For example, after a five-minute pause, ahora jumps to the resume time right away and then
    // advances every 60 seconds.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        while (true) {
            ahora = Instant.now()
            delay(60_000L)
        }
    }
    return ahora
}
