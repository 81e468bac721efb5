/*
 * Renders a profile photo picker in Compose: a square thumbnail of the current photo with a button
 * that opens a gallery dialog, plus a second dialog that confirms deleting one image.
 * FotoPerfilSelector reads all data from a FotoPerfilEstado and reports each user action through
 * its callbacks. It keeps only two pieces of local state: whether the gallery is open and which
 * image is waiting for delete confirmation. Each thumbnail goes through FotoPerfilRaster, which
 * decodes the photo on a background dispatcher and shows a person icon until a bitmap is ready.
 * ProveedorLogo draws the small provider badge under gallery images.
 */
package ai.nordaza.mobile

import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the Google drawable only when provider is exactly "google" and the Facebook logo for every
 * other value, so callers must pass a lowercase name. The modifier defaults to a 24 dp square, and
 * both branches fit the image inside it without cropping.
 */
@Composable
fun ProveedorLogo(
    provider: String,
    modifier: Modifier = Modifier.size(24.dp),
) {
    if (provider == "google") {
        Image(
            painter = painterResource(R.drawable.ic_google_oficial),
            contentDescription = "Google",
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        // Solo se decodifica la región del recurso que contiene el logotipo.
        val resources = LocalContext.current.resources
        // The crop is cached per Resources instance, so the raw resource is opened and decoded
        // once rather than on every recomposition. A new Resources object triggers one more
        // decode.
        val logotipo = remember(resources) {
            resources.openRawResource(R.drawable.ic_facebook_oficial).use { input ->
                val decodificador = requireNotNull(BitmapRegionDecoder.newInstance(input, false))
                try {
                    // The rectangle spans 750 by 750 source pixels (1550 minus 800 wide, 1030
                    // minus 280 high). inSampleSize 4 decodes it at roughly a quarter of that per
                    // side, about 188 pixels, which is enough for a 16 or 24 dp badge.
                    decodificador.decodeRegion(
                        Rect(800, 280, 1_550, 1_030),
                        BitmapFactory.Options().apply { inSampleSize = 4 },
                    ).asImageBitmap()
                } finally {
                    // Recycling in finally frees the decoder's native memory even when
                    // decodeRegion throws. The returned bitmap is separate from the decoder, so it
                    // stays usable afterwards.
                    decodificador.recycle()
                }
            }
        }
        Image(
            bitmap = logotipo,
            contentDescription = "Facebook",
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Shows foto clipped to an 18 dp rounded rectangle, filling and cropping to the size the caller's
 * modifier gives. Whenever no bitmap is available, including during decoding, a centered 64 dp
 * person icon is shown instead. Both the photo and the icon use descripcion as their accessibility
 * text.
 */
@Composable
private fun FotoPerfilRaster(
    foto: FotoCandidato?,
    modifier: Modifier = Modifier,
    descripcion: String,
) {
    // La foto se decodifica fuera del hilo principal.
    val imagen by produceState<ImageBitmap?>(initialValue = null, foto) {
        // produceState restarts this block whenever foto changes. Resetting to null first makes
        // the placeholder appear at once, rather than leaving the previous photo visible while the
        // new one decodes.
        value = null
        // If foto changes again before decoding ends, this coroutine is cancelled and its result
        // is never assigned.
        value = withContext(Dispatchers.Default) { decodificarFotoCandidato(foto) }
    }
    Box(
        modifier = modifier.clip(RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the delegated state into a local lets the null check smart-cast it for the Image
        // call.
        val actual = imagen
        if (actual == null) {
            Icon(
                Icons.Default.Person,
                contentDescription = descripcion,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        } else {
            Image(
                bitmap = actual,
                contentDescription = descripcion,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * onSeleccionar and onEliminar receive an image id. onSubir, onQuitar and onActualizar take no
 * argument, so the caller decides what to upload, remove or reload.
 */
@Composable
fun FotoPerfilSelector(
    estado: FotoPerfilEstado,
    onSeleccionar: (String) -> Unit,
    onSubir: () -> Unit,
    onQuitar: () -> Unit,
    onEliminar: (String) -> Unit,
    onActualizar: () -> Unit,
) {
    // Plain remember keeps this across recompositions only, not across activity recreation.
    var galeriaAbierta by remember { mutableStateOf(false) }
    // A non-null value is what opens the confirmation dialog, independently of whether the gallery
    // dialog is open.
    var imagenAEliminar by remember { mutableStateOf<ImagenPerfil?>(null) }
    // Most controls are disabled while ocupado is true, meaning the state is either loading or
    // saving. Closing the gallery is blocked only while saving.
    val ocupado = estado.cargando || estado.guardando
    val galeria = estado.galeria

    // Foto actual abajo a la izquierda y botón para abrir la galería arriba a la derecha.
    Box(
        modifier = Modifier.size(132.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 132 dp box leaves 8 dp above and to the right of the 124 dp photo, so the circular
        // button at the top end overlaps the photo's corner. A null galeria passes a null foto.
        FotoPerfilRaster(
            foto = galeria?.foto,
            descripcion = "Tu foto de perfil",
            modifier = Modifier
                .size(124.dp)
                .align(Alignment.BottomStart),
        )
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd),
            shape = CircleShape,
            color = Color.White,
        ) {
            IconButton(
                onClick = { galeriaAbierta = true },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("foto-perfil-abrir"),
            ) {
                Text("Fotos", style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    if (galeriaAbierta) {
        // Tapping outside the dialog or pressing back is ignored while saving, so the dialog stays
        // up until the save ends. The dismiss slot holds the refresh action, and Close sits in the
        // confirm slot.
        AlertDialog(
            onDismissRequest = { if (!estado.guardando) galeriaAbierta = false },
            modifier = Modifier.testTag("galeria-foto"),
            dismissButton = {
                TextButton(
                    onClick = onActualizar,
                    enabled = !ocupado,
                ) {
                    Text("Actualizar")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { galeriaAbierta = false },
                    enabled = !estado.guardando,
                ) {
                    Text("Cerrar")
                }
            },
            title = {
                Text("Foto de perfil")
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Elige la foto que quieres mostrar. Las otras fotos se conservarán en tu galería.")
                    // The loading and saving notices are checked independently, so both can appear
                    // at once.
                    if (estado.cargando) Text("Consultando tus fotos…")
                    if (estado.guardando) {
                        Text(
                            "Guardando…",
                            modifier = Modifier.testTag("foto-guardando"),
                        )
                    }
                    // Images are laid out two per row. For example, five images give rows of 2, 2
                    // and 1, and the last row gets a filler so its single thumbnail stays half
                    // width. While galeria is null, only the texts above and any error or message
                    // are rendered.
                    galeria?.let { actual ->
                        actual.imagenes.chunked(2).forEach { fila ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // A null fotoId matches no id, so then no thumbnail gets the thick
                                // primary border or the "Foto actual" label.
                                fila.forEach { imagen ->
                                    val esActual = imagen.id == actual.fotoId
                                    Column(
                                        modifier = Modifier.weight(1f),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.Top,
                                    ) {
                                        // Fixing both the minimum and maximum height at 100 dp
                                        // gives every thumbnail the same height whatever the
                                        // photo's aspect ratio, because FotoPerfilRaster crops to
                                        // fill.
                                        FotoPerfilRaster(
                                            foto = imagen.foto,
                                            descripcion = "Elegir foto de ${nombreOrigenFoto(imagen.origen)}",
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .heightIn(min = 100.dp, max = 100.dp)
                                                .border(
                                                    width = if (esActual) 3.dp else 1.dp,
                                                    color = if (esActual) {
                                                        MaterialTheme.colorScheme.primary
                                                    } else {
                                                        MaterialTheme.colorScheme.outlineVariant
                                                    },
                                                    shape = RoundedCornerShape(18.dp),
                                                )
                                                .clickable(enabled = !ocupado) {
                                                    // A tap selects the image immediately without
                                                    // confirmation, including the one that is already
                                                    // current.
                                                    onSeleccionar(imagen.id)
                                                }
                                                .testTag("galeria-elegir-${imagen.id}"),
                                        )
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        ) {
                                            // Custom uploads get no badge. Any other origin is
                                            // lowercased with Locale.ROOT so locale-specific case
                                            // rules cannot change the letters: "GOOGLE" becomes
                                            // "google" and shows the Google logo, while every
                                            // other origin falls through to the Facebook logo.
                                            if (imagen.origen != "PERSONALIZADA") {
                                                ProveedorLogo(
                                                    provider = imagen.origen.lowercase(Locale.ROOT),
                                                    modifier = Modifier.size(16.dp),
                                                )
                                            }
                                            Text(
                                                nombreOrigenFoto(imagen.origen),
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                        if (esActual) {
                                            Text(
                                                "Foto actual",
                                                modifier = Modifier.testTag("galeria-actual-${imagen.id}"),
                                                color = MaterialTheme.colorScheme.primary,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                        // This button only records the image; removal waits for
                                        // the confirmation dialog below.
                                        TextButton(
                                            onClick = { imagenAEliminar = imagen },
                                            enabled = !ocupado,
                                            modifier = Modifier.testTag("galeria-eliminar-${imagen.id}"),
                                        ) {
                                            Text("Eliminar")
                                        }
                                    }
                                }
                                // Relleno para que una foto sola en la fila ocupe media anchura.
                                if (fila.size == 1) Box(Modifier.weight(1f))
                            }
                        }
                        // Uploading needs both an idle state and puedeSubir. When puedeSubir is
                        // false, the text below tells the user to free a slot first.
                        OutlinedButton(
                            onClick = onSubir,
                            enabled = !ocupado && actual.puedeSubir,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("galeria-subir"),
                        ) {
                            Text("Subir foto")
                        }
                        if (!actual.puedeSubir) {
                            Text("Tu galería está llena. Elimina una foto para subir otra.")
                        }
                        // Removing the current photo is offered only when one is set, and it calls
                        // onQuitar without any confirmation, unlike deletion.
                        if (actual.fotoId != null) {
                            TextButton(
                                onClick = onQuitar,
                                enabled = !ocupado,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("galeria-quitar-actual"),
                            ) {
                                Text("Quitar foto actual")
                            }
                        }
                    }
                    // The error and the message are shown only inside the gallery dialog, so
                    // neither is visible while it is closed.
                    estado.error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("foto-error"),
                        )
                    }
                    estado.mensaje?.let {
                        Text(it, modifier = Modifier.testTag("foto-mensaje"))
                    }
                }
            },
        )
    }
    // The dialog works on the captured imagen, and its wording depends on whether that id equals
    // the gallery's current fotoId. Confirming clears imagenAEliminar before calling onEliminar,
    // so the dialog closes as the deletion starts. Cancel stays enabled while busy, but the
    // confirm button does not.
    imagenAEliminar?.let { imagen ->
        AlertDialog(
            onDismissRequest = { imagenAEliminar = null },
            modifier = Modifier.testTag("galeria-eliminar-confirmacion"),
            dismissButton = {
                TextButton(onClick = { imagenAEliminar = null }) {
                    Text("Cancelar")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        imagenAEliminar = null
                        onEliminar(imagen.id)
                    },
                    enabled = !ocupado,
                    modifier = Modifier.testTag("galeria-eliminar-confirmar"),
                ) {
                    Text("Eliminar")
                }
            },
            title = {
                Text("¿Eliminar esta foto?")
            },
            text = {
                Text(
                    if (imagen.id == galeria?.fotoId) {
                        "Se eliminará de tu galería de Nordaza y tu perfil quedará sin foto."
                    } else {
                        "Se eliminará de tu galería de Nordaza. Las demás fotos se conservarán."
                    },
                )
            },
        )
    }
}
