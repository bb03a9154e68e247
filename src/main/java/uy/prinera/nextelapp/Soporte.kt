/*
 * Supplies the support sheet: TIPOS pairs each ticket type id with the label shown for it, and
 * Soporte opens a sheet titled "Soporte" whose close action is the caller's cerrar callback.
 * Soporte builds no sheet content itself; everything inside the sheet is delegated to
 * ContenidoSoporte.Hoja.
 */
package uy.prinera.nextelapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Los tipos de ticket: id y etiqueta. */
internal val TIPOS = listOf("consulta" to "Consulta", "problema" to "Problema", "datos" to "Mis datos")

/** La hoja de soporte: abrir un ticket y seguir los propios. */
@Composable
fun Soporte(cerrar: () -> Unit) = Hoja("Soporte", cerrar) {
    // Passes the receiver of this content lambda on to ContenidoSoporte.Hoja, so that code builds
    // the sheet body within the same scope that Hoja gives the lambda.
    ContenidoSoporte.Hoja(this)
}
