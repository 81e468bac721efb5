/*
 * Provides Compose controls that change the lifecycle state of puestos, vacantes and procesos, and
 * show server failures as Spanish messages. rememberCicloTrabajo builds one CicloTrabajoHttp
 * client per signed-in user and organization, and closes it when it is replaced.
 * AccionCicloTrabajo asks for confirmation and then runs accionCicloTrabajoSend, which sends the
 * change on the IO dispatcher. Results are written to state only while api.vigente() is true.
 * PuestosArchivados and EstadoVacanteAcciones load data, embed AccionCicloTrabajo, and bump a
 * reload counter after each successful change so they refetch.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.OrganizationRole
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Rebuilt whenever the signed-in user or the selected organization changes.
@Composable
private fun rememberCicloTrabajo(): CicloTrabajoHttp? {
    val context = LocalContext.current
    // The session is read on every recomposition, but only its subject and selected organization
    // key the client below.
    val session = SecureSessionStore(context).load()
    val api = remember(context, session?.session?.subject, session?.selectedOrganizationId) {
        // If construction throws, the result is null and every caller returns early, rendering
        // nothing.
        runCatching { CicloTrabajoHttp(context) }.getOrNull()
    }
    // Keyed on the client, so the previous instance is closed when a new one replaces it and the
    // last one is closed when leaving composition.
    DisposableEffect(api) { onDispose { api?.close() } }
    return api
}

/**
 * Reads "cause" from the JSON body of a CapturaHttpException. A non-JSON body or any other
 * exception yields null, and optString yields an empty string when the field is absent; both fall
 * to the else branch. A known cause wins over the status, so a 401 whose body says
 * "process_closed" shows the closed-process message.
 */
fun mensajeCiclo(error: Throwable): String {
    val cause = (error as? CapturaHttpException)?.response
        ?.let { runCatching { JSONObject(it).optString("cause") }.getOrNull() }
    return when (cause) {
        "revision_conflict" -> "El registro cambió. Actualiza la pantalla y vuelve a intentarlo."
        "version_conflict" -> "El registro cambió. Actualiza la pantalla y vuelve a intentarlo."
        "vacancy_has_active_processes" -> "Primero cierra los procesos de contratación abiertos. Pausar la recepción no los cierra."
        "position_has_active_processes" -> "Primero cierra los procesos de contratación abiertos. Pausar la recepción no los cierra."
        "position_has_active_vacancies" -> "Primero desactiva las vacantes de este puesto en Mis vacantes."
        "position_archived" -> "Este puesto está archivado. Restáuralo desde Puestos archivados."
        "position_must_be_draft" -> "Primero pasa el puesto a borrador."
        "process_closed" -> "Este proceso ya está cerrado."
        else -> if ((error as? CapturaHttpException)?.status == 401 || error.message == "session_required") {
            "Inicia sesión nuevamente para continuar."
        } else {
            "No pudimos confirmar el cambio. Puedes reintentar; conservamos la solicitud."
        }
    }
}

internal fun accionCicloTrabajoSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: CicloTrabajoHttp,
    onChanged: () -> Unit,
    kind: String,
    id: String,
    version: Long?,
    accion: String,
    pending: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    // Guards against a second send while one is in flight, since both the button and the dialog
    // can call this.
    if (busy.value) return
    busy.value = true; error.value = null
    scope.launch {
        try {
            withContext(Dispatchers.IO) { accionCicloTrabajoSendBody(api, kind, id, version, accion) }
            // On success the pending marker and the dialog are both cleared, so the button returns
            // to its normal label.
            pending.value = false; confirm.value = false
            // onChanged is skipped when the client is no longer current, so stale results never
            // trigger a reload in the owner.
            if (api.vigente()) onChanged()
        } catch (failure: Exception) {
            if (api.vigente()) {
                error.value = mensajeCiclo(failure)
                // The pending flag is recomputed from the client's own record, so the button
                // switches to "Comprobar cambio pendiente" only when the request is still kept
                // there.
                pending.value = api.pendiente(kind, id) != null
            }
        } finally {
            // busy is reset even when the client is no longer current, so the button never stays
            // locked.
            busy.value = false
        }
    }
}

@Composable
fun AccionCicloTrabajo(
    kind: String,
    id: String,
    label: String,
    accion: String,
    version: Long? = null,
    enabled: Boolean = true,
    onChanged: () -> Unit,
) {
    // Observers get no lifecycle controls at all.
    if (LocalOrganizationRole.current == OrganizationRole.OBSERVADOR) return
    val api = rememberCicloTrabajo() ?: return
    val scope = rememberCoroutineScope()
    // These states are keyed on id, so showing another record starts with a clean busy, dialog,
    // error and pending state.
    val busy = remember(id) { mutableStateOf(false) }
    val confirm = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    // Starts as pending when the client already holds an unconfirmed request for this record, for
    // example one left by an earlier failure.
    val pending = remember(id) { mutableStateOf(api.pendiente(kind, id) != null) }
    fun enviar() = accionCicloTrabajoSend(scope, busy, error, api, onChanged, kind, id, version, accion, pending, confirm)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // A pending change stays clickable even when the caller passes enabled = false, so it can
        // still be retried.
        TextButton(
            modifier = Modifier.testTag("ciclo-$kind-$accion-$id"),
            // A pending change is re-sent directly without asking for confirmation again.
            onClick = { if (pending.value) enviar() else confirm.value = true },
            enabled = !busy.value && (enabled || pending.value)
        ) { Text(when { busy.value -> "Guardando…"; pending.value -> "Comprobar cambio pendiente"; else -> label }) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // While a send is running, dismissing the dialog is ignored and both buttons are disabled.
    if (confirm.value) AlertDialog(
        onDismissRequest = { if (!busy.value) confirm.value = false },
        confirmButton = { TextButton(onClick = ::enviar, enabled = !busy.value) { Text("Confirmar") } },
        dismissButton = { TextButton(onClick = { confirm.value = false }, enabled = !busy.value) { Text("Cancelar") } },
        title = { Text(label) },
        text = { Text(when (accion) {
            "BORRADOR" -> "Podrás revisar el puesto antes de confirmarlo de nuevo. Las vacantes y procesos existentes conservarán su descripción publicada."
            "ARCHIVAR" -> "Se ocultará de Mis Puestos y del mapa. Podrás restaurarlo después. Antes debes cerrar sus procesos y desactivar sus vacantes."
            "ACTIVAR" -> "La vacante volverá a estar disponible para lanzar un proceso."
            "RESTAURAR" -> "El puesto volverá a Mis Puestos como borrador."
            "CERRAR" -> "Este proceso dejará de recibir aplicaciones y no podrá reanudarse. Los candidatos se conservarán. Podrás lanzar un nuevo proceso para esta vacante."
            else -> "La vacante dejará de estar disponible para lanzar procesos. Primero debes cerrar sus procesos abiertos."
        }) },
    )
}

/**
 * Shows a collapsible list of archived puestos, each with a restore action that reloads the list
 * and notifies the owner.
 */
@Composable
fun PuestosArchivados(onChanged: () -> Unit) {
    val api = rememberCicloTrabajo() ?: return
    // Keyed on the client, so switching user or organization resets the panel to closed and empty.
    val open = remember(api) { mutableStateOf(false) }
    val reload = remember(api) { mutableIntStateOf(0) }
    val items = remember(api) { mutableStateOf(emptyList<JSONObject>()) }
    val busy = remember(api) { mutableStateOf(false) }
    val error = remember(api) { mutableStateOf<String?>(null) }
    // Restarts whenever the panel is toggled or reload is bumped, and closing the panel cancels a
    // running load.
    LaunchedEffect(api, open.value, reload.intValue) {
        if (open.value) {
            busy.value = true; error.value = null
            try {
                val loaded = withContext(Dispatchers.IO) { puestosArchivadosResult(api) }
                if (api.vigente()) items.value = loaded
            } catch (failure: CancellationException) {
                // Rethrown so that a cancelled load is not shown as an error.
                throw failure
            } catch (failure: Exception) {
                if (api.vigente()) error.value = mensajeCiclo(failure)
            } finally {
                // A cancelled run leaves busy alone; the next run sets it again on its own.
                if (isActive) busy.value = false
            }
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TextButton(modifier = Modifier.testTag("puestos-archivados"), onClick = { open.value = !open.value }) { Text("Puestos archivados") }
        if (open.value) {
            Text("Los puestos restaurados vuelven como borrador.")
            // Loading takes priority over an error, and the empty-list message appears only when
            // neither applies. Items from an earlier load are still listed below.
            when { busy.value -> Text("Cargando…"); error.value != null -> { Text(error.value!!); TextButton(onClick = { reload.intValue++ }) { Text("Reintentar") } }; items.value.isEmpty() -> Text("No hay puestos archivados.") }
            items.value.forEach { item ->
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // getString and getLong throw when the field is missing, which fails this
                    // composition.
                    Text(item.getString("nombre"))
                    val puestoId = item.getString("puestoId")
                    val revision = item.getLong("revisionActual")
                    // The current revision is sent as the version. The reload afterwards drops the
                    // restored puesto from the list.
                    AccionCicloTrabajo("puesto", puestoId, "Restaurar como borrador", "RESTAURAR", revision) {
                        reload.intValue++; onChanged()
                    }
                }
            }
        }
    }
}

@Composable
fun EstadoVacanteAcciones(id: String, onChanged: () -> Unit) {
    val api = rememberCicloTrabajo() ?: return
    // Holds the last vacancy loaded from the server. It stays null until the first load succeeds,
    // so no controls appear before then.
    val state = remember(api, id) { mutableStateOf<org.json.JSONObject?>(null) }
    val error = remember(api, id) { mutableStateOf<String?>(null) }
    val reload = remember(api, id) { mutableIntStateOf(0) }
    LaunchedEffect(api, id, reload.intValue) {
        try {
            val loaded = withContext(Dispatchers.IO) { estadoVacanteResult(api, id) }
            // The error is cleared only on success; after a failure the previous state remains
            // shown beside the error.
            if (api.vigente()) { state.value = loaded; error.value = null }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (api.vigente()) error.value = mensajeCiclo(failure)
        }
    }
    state.value?.let { vacancy ->
        val active = vacancy.getBoolean("activa")
        Text(if (active) "Vacante activa" else "Vacante desactivada")
        val label = if (active) "Desactivar vacante" else "Reactivar vacante"
        val action = if (active) "DESACTIVAR" else "ACTIVAR"
        // The server version is passed with the action, and the reload after a change refetches
        // it. For example, after DESACTIVAR succeeds the new state flips the label to "Reactivar
        // vacante".
        val version = vacancy.getLong("version")
        AccionCicloTrabajo("vacante", id, label, action, version) { reload.intValue++; onChanged() }
    }
    error.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
        // Bumping the counter restarts the load effect above.
        TextButton(onClick = { reload.intValue++ }) { Text("Reintentar") }
    }
}
