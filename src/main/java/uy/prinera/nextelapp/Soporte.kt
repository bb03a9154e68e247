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
private val TIPOS = listOf("consulta" to "Consulta", "problema" to "Problema", "datos" to "Mis datos")

/** La hoja de soporte: formulario para pedir ayuda, con adjunto opcional. */
@Composable
fun Soporte(cerrar: () -> Unit) = Hoja("Soporte", cerrar) {

    /** Si ya se cargó el borrador guardado. */
    var inicializado by remember { mutableStateOf(false) }

    /** El id del tipo marcado, no la etiqueta. */
    var tipo        by remember { mutableStateOf("consulta") }
    var texto       by remember { mutableStateOf("") }

    /** Si el mensaje quedó agrupado en un caso que ya estaba abierto. */
    var agrupado    by remember { mutableStateOf(false) }
    var enCurso     by remember { mutableStateOf(false) }
    var error       by remember { mutableStateOf<String?>(null) }
    var enviado     by remember { mutableStateOf<Long?>(null) }

    /** El adjunto, ya pasado por el editor de fotos. */
    var foto        by remember { mutableStateOf<Foto?>(null) }
    var aFoto       by remember { mutableStateOf<Uri?>(null) }

    var verTickets  by remember { mutableStateOf(false) }

    // Cancelling the picker gives a null uri, which leaves aFoto null and opens nothing.
    val elegir = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        error = null
        aFoto = uri
    }

    /** Los borradores se guardan por usuario. */
    val borradores = App.el.borradores
    // With no user, every draft shares the key "-".
    val clave      = CRM.el.yo?.usuario ?: "-"

    // Loads this user's draft once. Until inicializado turns true, the when below shows Cargando
    // instead of an empty form.
    LaunchedEffect(Unit) {
        texto = borradores[clave] ?: ""
        inicializado = true
    }

    // A new ticket clears the stored draft and the whole form, leaving only enviado set.
    fun vaNuevo(nueva: Long) {
        borradores.remove(clave)
        agrupado = false
        enviado  = nueva
        tipo     = "consulta"
        texto    = ""
        foto     = null
    }

    val manejador = rememberCoroutineScope()

    // Sets enCurso before launching so the send button is disabled at once and a second tap cannot
    // send twice.
    fun enviar() {
        enCurso = true
        error   = null
        manejador.launch {
            runCatching {
                CRM.el.soporte(tipo, texto.trim(), foto)
            }.onSuccess { (ticket, cerrado) ->
                vaNuevo(ticket.id)
                // Runs after vaNuevo, which resets agrupado to false. A null from the ticket
                // counts as grouped.
                agrupado = ticket.agrupado ?: true
                if (cerrado) App.el.cargarCasos()
            }.onFailure {
                // A CRM.SinRed failure gets a fixed message saying it was kept to send later. Any
                // other failure shows its own message, which may be null.
                error = if (it is CRM.SinRed)
                    "Sin conexión. Quedó guardado y lo manda apenas vuelva."
                else it.message
            }
            // Runs after either outcome, so the button comes back after a failure too.
            enCurso = false
        }
    }

    when {
        // Order matters: the confirmation wins over the wiki, and the wiki wins over the form
        // whenever App.el.temas has entries.
        enviado != null -> {
            // The callback clears enviado and agrupado, which brings the form back on the next
            // composition.
            VolverALaPrimera { enviado = null; agrupado = false }
            EstadoHoja("Se recibió tu mensaje.")
            if (agrupado) AjusteEn(
                "Quedó en el caso que ya tenías abierto: el primero, con todo su historial.",
            )
            Divisor()
            Pie("Te responde por Teams. Cuando lo resuelva avisa por WhatsApp.")
        }

        App.el.temas.isNotEmpty() -> Wiki()

        !inicializado -> Cargando()

        else -> Column {
            Cabeza("Pedir ayuda",
                "One scroll down para leer primero: ahí ya viene resuelto más de la mitad.")

            // Lo que quedó guardado sin mandar.
            val (pendientes, errorPendiente) = remember {
                try { App.el.soportePendiente() to null }
                catch (t: Throwable) { null to t }
            }
            if (errorPendiente != null) {
                AjusteEn(errorPendiente.message ?: "No se pudo revisar qué estaba sin mandar.", danger = true)
            } else if (pendientes != null && pendientes.length() > 0) {
                val se = "un mensaje guardado sin mandar, de ${pendientes.getJSONObject(0).getString("cuando")}"
                val n = pendientes.length()
                val quedaron = if (n == 1) "Quedó" else "Quedaron"
                Ajuste("$quedaron $se. Si no lo hiciste vos, no lo borres tampoco.")
                GhostButton("Ver los mensajes guardados", Modifier.padding(bottom = 8.dp)) { verTickets = !verTickets }
                if (verTickets) for (i in 0 until n) {
                    val guardado = pendientes.getJSONObject(i)
                    Hecho("Guardado el ${guardado.getString("cuando")}",
                        { Text(guardado.getString("texto")) })
                }
            }

            Text("¿Con qué necesitás ayuda?", fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 6.dp))
            TIPOS.forEach { (valor, etiqueta) ->
                TarjetaElegible(tipo == valor, { tipo = valor }) { Text(etiqueta) }
            }

            Label("Adjuntar (opcional)")
            when {
                foto != null ->
                    // Con foto elegida: miniatura y botón para quitarla.
                    Button({ foto = null; error = null },
                        modifier = Modifier.padding(bottom = cs.md.dp)) {
                        ImagenForma(model = foto!!.uri, modifier = Modifier.size(56.dp))
                            Box(modifier = Modifier.width(12.dp))
                            Texto("Quitar", modifier = Modifier.weight(1f))
                    }
                else ->
                    BotonIcono("Adjuntar una imagen",
                        { elegir.launch(PickVisualMediaRequest(ImageOnly)) },
                        Modifier.fillMaxWidth().padding(bottom = 8.dp))
            }

            Label("Contanos")
            OutlinedField(value = texto, onValueChange = { texto = it; error = null },
                 singleLine = false, minLines = 5,
                modifier = Modifier.padding(bottom = 12.dp))

            Error(error)

            // Enabled only with non-blank text and no send in flight.
            Button({ enviar() }, Modifier.fillMaxWidth(), enabled = texto.isNotBlank() && !enCurso) {
                if (enCurso) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 1.5.dp,
                        color = MaterialTheme.colorScheme.onSurface)
                    Box(modifier = Modifier.width(8.dp))
                }
                Texto(if (enCurso) "Mandando…" else "Mandarlo")
            }

            if (foto != null)
                Pie("Se conserva el borde de la imagen; lo demás se achica para que llegue.")
        }
    }

    WikiGuia()

    // A chosen uri opens the editor. Both outcomes clear aFoto; only alListo replaces the
    // attachment.
    aFoto?.let { uri ->
        ImagenBorrador(uri,
            alListo   = { foto = it; aFoto = null },
            alCancelar = { aFoto = null })
    }
}
