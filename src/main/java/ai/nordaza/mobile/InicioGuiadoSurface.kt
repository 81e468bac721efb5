/*
 * Two Compose screens share one layout: a LogoEnfoque call at the top, then a padded column that
 * scrolls, fills the remaining height and moves up with the on-screen keyboard.
 * InicioGuiadoSurface shows one step of a guided start flow chosen from InicioGuiadoState. It
 * checks, in order, busy, error, logo step, tutorial, welcome, current datum, and a final review
 * button. It keeps no input state of its own and reports every action through callbacks.
 * CrearPuestoEnfoque keeps the typed job name in saveable local state and hands it to onCreate.
 * Both screens disable Volver while busy.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The default onPaises joins the selected countries with newlines and passes them to onText, so a
 * caller that only handles text still receives the country step. logoOcupado disables both
 * logo-step buttons, and logoContent is the slot drawn above them.
 */
@Composable
internal fun InicioGuiadoSurface(
    state: InicioGuiadoState,
    onText: (String) -> Unit,
    onNext: () -> Unit,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    onBack: () -> Unit = {},
    onPaises: (List<String>) -> Unit = { onText(it.joinToString("\n")) },
    logoOcupado: Boolean = false,
    logoContent: @Composable () -> Unit = {},
) {
    // imePadding keeps the content above the keyboard. Because of weight(1f), the inner column
    // takes only the height left under LogoEnfoque and scrolls inside it.
    Column(
        modifier = Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        LogoEnfoque(onExit)
        Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Volver is hidden only on the first welcome screen (bienvenida with introduccion
                // 0 or less). The 1dp spacer keeps Salir pushed to the right under SpaceBetween.
                // With introduccion 1, Volver appears.
                if (state.bienvenida && state.introduccion <= 0) {
                    Spacer(Modifier.width(1.dp))
                } else {
                    TextButton(
                        onClick = onBack,
                        enabled = !state.ocupado,
                        modifier = Modifier.testTag("inicio-volver"),
                    ) { Text("Volver") }
                }
                // Unlike Volver, Salir stays enabled while busy, so the user can leave during
                // loading.
                TextButton(onClick = onExit, modifier = Modifier.testTag("inicio-salir")) { Text("Salir") }
            }
            // The busy check comes first, so it hides errors and every step while work is in
            // progress.
            if (state.ocupado) {
                Spacer(Modifier.height(64.dp)); CircularProgressIndicator()
                // The "saving organization" text appears only for a new organization whose profile
                // has no missing fields according to InicioGuiado.faltantes. Every other busy
                // state reads as preparing the walkthrough.
                Text(
                    if (state.nuevaOrganizacion && InicioGuiado.faltantes(state.perfil).isEmpty()) "Guardando tu organización…"
                    else "Preparando tu recorrido…",
                )
            } else {
                // The current datum is read before the branches because the error retry button
                // depends on it.
                val activo = InicioGuiado.datoActual(state)
                if (state.error != null) {
                    Text(state.error, color = MaterialTheme.colorScheme.error)
                    // If there is no current datum and the flow is outside the welcome, retry
                    // calls onNext to repeat the advance. Otherwise it calls onRetry.
                    Button(
                        onClick = if (activo == null && !state.bienvenida) onNext else onRetry,
                        modifier = Modifier.testTag("inicio-reintentar"),
                    ) { Text("Reintentar") }
                } else if (state.logoPaso && !state.bienvenida) {
                    // The logo step never shows during the welcome. Continuar and the skip button
                    // both call onNext, so the caller gets the same event either way. Any attached
                    // logo has to be known through logoContent's own state.
                    PreguntaConversacional(
                        "¿Quieres agregar el logo de tu organización? Es opcional y podrás cambiarlo después.",
                        "inicio-logo",
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            logoContent()
                            Button(
                                onClick = onNext,
                                enabled = !logoOcupado,
                                modifier = Modifier.fillMaxWidth().testTag("inicio-continuar"),
                            ) { Text("Continuar") }
                            TextButton(
                                onClick = onNext,
                                enabled = !logoOcupado,
                                modifier = Modifier.fillMaxWidth().testTag("inicio-logo-saltar"),
                            ) { Text("Por ahora, omitir por ahora") }
                        }
                    }
                } else if (state.tutorial >= 0) {
                    // A tutorial value of 0 or more means the tutorial is active. It picks one of
                    // four texts and shows progress as tutorial + 1 of 4. The test tag carries the
                    // index, so each screen can be found on its own.
                    ProgresoConversacional(state.tutorial + 1, 4)
                    PreguntaConversacional(
                        listOf(
                            "Primero, cuéntame qué necesitas. Puedes escribir o dictar tu idea como te salga. Te ayudaré a aclararla y tú confirmarás el resumen y el objetivo del puesto.",
                            "Después, revisaremos una función a la vez. Podrás corregirla, indicar sus herramientas y elegir el nivel de experiencia que necesitas.",
                            "Luego definiremos las condiciones: horarios, remuneración y requisitos. Verás cada pregunta por separado y confirmarás el horario antes de seguir.",
                            "Al terminar tendrás una descripción guardada en tus puestos. Podrás retomarla, mejorarla y reutilizarla como base de futuras contrataciones.",
                        )[state.tutorial],
                        "inicio-tutorial-${state.tutorial}",
                    ) {
                        Button(
                            onClick = onNext,
                            modifier = Modifier.fillMaxWidth().testTag("inicio-continuar"),
                        ) { Text(if (state.ocupado) "Aclarando…" else "Continuar") }
                    }
                } else if (state.bienvenida) {
                    // The welcome has two screens: introduccion 0 shows progress 1 of 2 and the
                    // product intro, and introduccion 1 shows 2 of 2 and explains that the
                    // organization data comes first.
                    ProgresoConversacional(state.introduccion + 1, 2)
                    PreguntaConversacional(
                        if (state.introduccion == 0) {
                            "Bienvenido a Talentora, un sistema inteligente que te ayuda a encontrar a las personas ideales para tu organización."
                        } else {
                            "Primero vamos a especificar el puesto que necesitas. Antes completaremos la información de tu organización; lo que ya conocemos no volveremos a preguntártelo."
                        },
                        "inicio-bienvenida-${state.introduccion}",
                    ) {
                        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().testTag("inicio-continuar")) {
                            // Only the first welcome screen says Continuar. The second starts the
                            // flow, so it says Comenzar.
                            Text(if (state.introduccion == 0) "Continuar" else if (state.ocupado) "Preparando…" else "Comenzar")
                        }
                    }
                } else if (activo != null) {
                    // The total is held at 1 or more, so an empty recorrido never gives the
                    // progress a total of zero.
                    ProgresoConversacional(state.indice, state.recorrido.size.coerceAtLeast(1))
                    // PROPOSITO and ACTIVIDAD share one question. Because this when is used as a
                    // value, it must cover every DatoInicio case, so a new datum needs its own
                    // text here.
                    val texto = when (activo) {
                        DatoInicio.NOMBRE -> "¿Cómo se llama tu empresa u organización?"
                        DatoInicio.PROPOSITO, DatoInicio.ACTIVIDAD -> "¿A qué se dedica tu organización y qué busca lograr? Cuéntame qué productos o servicios ofrece."
                        DatoInicio.PAIS -> "¿En qué países opera tu organización? Puedes seleccionar uno o varios."
                    }
                    PreguntaConversacional(texto, "inicio-${activo.name}") {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // The country step uses SelectorPaises with the current selection. All
                            // other data use a free-text field bound to state.respuesta.
                            if (activo == DatoInicio.PAIS) {
                                SelectorPaises(state.seleccionPaises, onPaises)
                            } else {
                                // The field does not cut the text it receives. The supporting text
                                // only states the 80- or 650-character limit. maxLines caps the
                                // visible height at seven lines, and longer text scrolls inside
                                // the field.
                                OutlinedTextField(
                                    value = state.respuesta,
                                    onValueChange = onText,
                                    supportingText = {
                                        Text(if (activo == DatoInicio.NOMBRE) "Máximo 80 caracteres." else "Máximo 650 caracteres.")
                                    },
                                    maxLines = 7,
                                    minLines = if (activo == DatoInicio.NOMBRE) 1 else 3,
                                    modifier = Modifier.fillMaxWidth().testTag("inicio-respuesta"),
                                )
                            }
                            // aviso is a notice tied to the current answer and shows under the
                            // input. state.error, by contrast, replaces the whole step.
                            state.aviso?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            // For countries, at least one selection is required. For text, a
                            // non-blank answer is required, so an answer of only spaces keeps
                            // Continuar disabled.
                            Button(
                                onClick = onNext,
                                enabled = if (activo == DatoInicio.PAIS) state.seleccionPaises.isNotEmpty() else state.respuesta.isNotBlank(),
                                modifier = Modifier.fillMaxWidth().testTag("inicio-continuar"),
                            ) { Text("Continuar") }
                        }
                    }
                } else Button(onClick = onNext, modifier = Modifier.testTag("inicio-revisar")) { Text("Revisar") }
            }
        }
    }
}

/**
 * onHome defaults to onBack, so the header and Volver lead to the same place unless the caller
 * passes a separate home action.
 */
@Composable
internal fun CrearPuestoEnfoque(
    state: PuestoMaestroState,
    onCreate: (String) -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit = onBack,
) {
    // rememberSaveable keeps the typed name across configuration changes and saved-state
    // restoration.
    var nombre by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        LogoEnfoque(onHome)
        Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            TextButton(
                onClick = onBack,
                enabled = !state.busy,
            ) { Text("Volver") }
            // While busy, the form is replaced by the spinner. The typed name stays in nombre and
            // comes back when busy clears.
            if (state.busy) { CircularProgressIndicator(); Text("Preparando tu puesto…") }
            else PreguntaConversacional("¿Cómo llamarás a este puesto? Podrás conservar su descripción y reutilizarla en próximas contrataciones.", "crear-puesto") {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Input is cut to 200 characters on each change. Pasting 250 characters keeps
                    // the first 200, and the counter then reads 200/200.
                    OutlinedTextField(
                        nombre,
                        { nombre = it.take(200) },
                        supportingText = { Text("Máximo 200 caracteres (${nombre.length}/200).") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("puesto-name"),
                    )
                    // A creation error is turned into text by PuestoMaestroCopy.error and shown
                    // above the button, leaving the typed name in place.
                    state.errorCause?.let { Text(PuestoMaestroCopy.error(it), color = MaterialTheme.colorScheme.error) }
                    // onCreate receives the name exactly as typed, without trimming. The button
                    // only requires that the name is not blank.
                    Button(onClick = { onCreate(nombre) }, enabled = nombre.isNotBlank(), modifier = Modifier.fillMaxWidth().testTag("puesto-create")) { Text("Crear puesto") }
                }
            }
        }
    }
}
