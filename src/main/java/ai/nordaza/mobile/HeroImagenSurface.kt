/*
 * Compose screens for choosing, confirming and summarising an image, driven by a
 * HeroImagenPantalla state passed in from outside. HeroImagenSelector shows the candidates of the
 * current batch as equal-width tiles and reports each user action through callbacks, without
 * changing the state itself. Each tile and the summary draw their picture with HeroImagenPreview,
 * which loads a bitmap on the IO dispatcher through the loader provided by LocalHeroBitmapLoader.
 * HeroCredito adds the attribution, the credit text and a link to the source. The only state kept
 * here is each preview's retry counter.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.HeroImageSeleccion
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Static local with HeroPreviewLoader as the default, so a caller can provide another loader for a
 * subtree; changing the provided value recomposes that whole subtree rather than only the places
 * that read it.
 */
val LocalHeroBitmapLoader = staticCompositionLocalOf<HeroBitmapLoader> { HeroPreviewLoader }

@Composable
internal fun HeroImagenPreview(
    url: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    val loader = LocalHeroBitmapLoader.current
    // Keyed on url, so the counter starts again at 0 for a new image; bumping it changes a
    // produceState key and restarts the load.
    var reload by remember(url) { mutableIntStateOf(0) }
    // null while loading; a failed Result offers a retry
    val outcome by produceState<Result<Bitmap>?>(null, url, reload, loader) {
        // produceState keeps its last value when its keys change, so without this reset a retry or
        // a new url would keep showing the old bitmap or the old failure instead of the spinner.
        value = null
        // The load runs off the main thread; if url, reload or loader changes, or the preview
        // leaves composition, the coroutine is cancelled.
        value = withContext(Dispatchers.IO) { loadHeroBitmap(loader, url) }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val bmp = outcome?.getOrNull()
        // The order matters: a successful Result always holds a non-null Bitmap, so the else
        // branch is reached only on a failure, which shows a retry button.
        when {
            bmp != null -> Image(
                bmp.asImageBitmap(), description,
                Modifier.fillMaxSize().testTag("hero-preview-cargada"),
                contentScale = ContentScale.Fit,
            )

            outcome == null -> CircularProgressIndicator(Modifier.size(24.dp))
            else -> TextButton({ reload++ }) { Text(stringResource(R.string.hero_preview_retry)) }
        }
    }
}

@Composable
internal fun HeroImagenSelector(
    hero: HeroImagenPantalla,
    actual: HeroImageSeleccion?,
    onLoad: (String?, Boolean) -> Unit,
    onConfirm: () -> Unit,
    onSkip: () -> Unit,
    onReload: () -> Unit,
    onAnterior: () -> Unit = {},
) {
    // Any of these three flags disables the navigation buttons, the refresh button and taps on the
    // tiles.
    val busy = hero.cargando || hero.confirmando || hero.pendiente
    // With no batch or an empty one this list is empty, and the tiles, hints and credit below are
    // left out.
    val candidatas = hero.lote?.candidatos.orEmpty()
    Column(Modifier.testTag("hero-selector"), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // While confirming, only the saving message shows, even if loading is also true; when
        // neither flag is set nothing is drawn here.
        when {
            hero.confirmando -> {
                CircularProgressIndicator(Modifier.size(28.dp))
                Text("Guardando la imagen de este puesto\u2026")
            }

            hero.cargando -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator(Modifier.size(24.dp))
                Text("Buscando im\u00e1genes para este puesto\u2026")
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))
                .padding(10.dp)
                .testTag("hero-recuadro-imagenes"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedButton(
                    onClick = onAnterior,
                    modifier = Modifier.weight(1f).testTag("hero-anterior"),
                    enabled = !busy && hero.puedeAnterior,
                ) { Text(stringResource(R.string.hero_anterior)) }
                // Refresh calls onLoad with no image id and true, while a tile tap passes its own
                // id and false.
                OutlinedButton(
                    { onLoad(null, true) },
                    modifier = Modifier.weight(1f).testTag("hero-refrescar"),
                    enabled = !busy,
                ) { Text(stringResource(R.string.hero_refrescar)) }
            }
            if (candidatas.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Every tile gets weight 1 in a single non-wrapping row, so three candidates
                    // each take a third of the width.
                    candidatas.forEach { candidata ->
                        val selected = hero.elegida == candidata.catalogImageId
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .border(
                                    if (selected) 3.dp else 1.dp,
                                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                                    RoundedCornerShape(12.dp),
                                )
                                .clickable(
                                    enabled = !busy,
                                    role = Role.RadioButton,
                                ) { onLoad(candidata.catalogImageId, false) }
                                .semantics { this.selected = selected }
                                .testTag("hero-candidata-${candidata.catalogImageId}"),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            HeroImagenPreview(
                                candidata.previewUrl,
                                candidata.description.ifBlank { "Imagen propuesta para el puesto" },
                                Modifier.fillMaxWidth().aspectRatio(0.72f).padding(4.dp),
                            )
                            // Only these three source codes get a label; any other value maps to
                            // null and no label is drawn.
                            when (candidata.fuente) {
                                "FUNCIONES" -> "Funciones"
                                "ORGANIZACION" -> "Organización"
                                "FORMACION" -> "Estudios"
                                else -> null
                            }?.let { source ->
                                Text(
                                    source,
                                    Modifier.padding(horizontal = 4.dp).testTag("hero-fuente-${candidata.catalogImageId}"),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Text(
                                if (selected) "Elegida" else "Elegir",
                                Modifier.padding(vertical = 8.dp),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }
        if (candidatas.isNotEmpty()) {
            Text(
                "Toca una imagen para ver m\u00e1s opciones basadas en el mismo criterio. La que elijas permanecer\u00e1 marcada.",
                style = MaterialTheme.typography.bodySmall,
            )
            if (hero.limitReached) {
                Text(
                    "Puedes seguir eligiendo entre las imágenes que ya encontramos para este puesto.",
                    Modifier.testTag("hero-limite"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chosen candidate's credit is shown; if nothing is chosen, or the chosen id is
            // not in this batch, only the plain Shutterstock line appears, and only when some
            // candidate comes from that provider.
            candidatas.firstOrNull { it.catalogImageId == hero.elegida }?.let {
                HeroCredito(it.provider, it.credit, it.sourceUrl)
            } ?: if (candidatas.any { it.provider.equals("SHUTTERSTOCK", ignoreCase = true) }) {
                Text("Powered by Shutterstock", style = MaterialTheme.typography.labelSmall)
            } else {
                // The if is used as an expression after the elvis operator, so it needs an else
                // branch even though that branch draws nothing.
                Unit
            }
        }
        hero.lote?.mensaje?.takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (hero.lote?.agotado == true) {
            // The generic exhausted text appears only when the batch carries no message of its own
            // and no load is running, so two messages never show at once.
            if (hero.lote?.mensaje.isNullOrBlank() && !hero.cargando) {
                Text("No hay más alternativas por ahora. Puedes usar una de estas imágenes o continuar.", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (actual != null) {
            Text("Tu imagen guardada se conservar\u00e1 hasta que confirmes otra.", style = MaterialTheme.typography.bodySmall)
        }
        hero.error?.let { Text(it, Modifier.testTag("hero-error"), color = MaterialTheme.colorScheme.error) }
        // When a confirmation is pending, the confirm, recover and skip buttons are replaced by
        // this single retry button, which is disabled only while confirming.
        if (hero.pendiente) {
            Button(onConfirm, Modifier.fillMaxWidth().testTag("hero-reintentar-confirmacion"), !hero.confirmando) {
                Text(stringResource(R.string.hero_reintentar_confirmacion))
            }
        } else {
            // The chosen id must also be in the current batch; for example, an id chosen from an
            // earlier batch that is not in this one keeps the button disabled.
            val puedeConfirmar = !busy && hero.elegida != null && candidatas.any { it.catalogImageId == hero.elegida }
            Button(onConfirm, Modifier.fillMaxWidth().testTag("hero-confirmar"), puedeConfirmar) {
                Text(stringResource(R.string.hero_confirmar))
            }
            if (hero.error != null) {
                TextButton(onReload, Modifier.testTag("hero-recuperar"), enabled = !busy) {
                    Text(stringResource(R.string.hero_recuperar))
                }
            }
            // Skipping stays enabled during loading and is blocked only while a confirmation is
            // running.
            TextButton(onSkip, Modifier.fillMaxWidth().testTag("hero-omitir"), enabled = !hero.confirmando) {
                Text(if (actual == null) "Ahora no" else "Continuar con mi imagen guardada")
            }
        }
    }
}

@Composable
internal fun HeroImagenResumen(image: HeroImageSeleccion?, onChange: () -> Unit) {
    Column(Modifier.testTag("hero-resumen"), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("Imagen del puesto", style = MaterialTheme.typography.titleMedium)
        if (image != null) {
            HeroImagenPreview(
                image.previewUrl,
                image.description,
                Modifier.fillMaxWidth().height(170.dp),
            )
            HeroCredito(image.provider, image.credit, image.sourceUrl)
        } else {
            Text("Todavía no has elegido una imagen.", style = MaterialTheme.typography.bodySmall)
        }
        OutlinedButton(onChange, Modifier.testTag("hero-cambiar")) {
            Text(if (image == null) "Elegir imagen" else "Cambiar imagen")
        }
    }
}

@Composable
private fun HeroCredito(provider: String?, credit: String, source: String) {
    val uri = LocalUriHandler.current
    if (provider.equals("SHUTTERSTOCK", ignoreCase = true)) {
        Text("Powered by Shutterstock", style = MaterialTheme.typography.labelSmall)
    }
    // A Shutterstock credit that only repeats the attribution above is not shown twice
    if (!credit.isBlank() && !(provider.equals("SHUTTERSTOCK", ignoreCase = true) && credit.trim().equals("Powered by Shutterstock", ignoreCase = true))) {
        Text(credit, style = MaterialTheme.typography.labelSmall)
    }
    if (runCatching { URI(source).scheme }.getOrNull() == "https") {
        TextButton({ runCatching { uri.openUri(source) } }) { Text(stringResource(R.string.hero_ver_fuente)) }
    }
}
