/*
 * Shows one conversation, either a direct chat with a contact or a group, with text messages and a
 * push-to-talk button. Conversacion looks up the contact or group from Datos and filters its
 * messages. While the screen is shown, it registers itself as the open destination in Nucleo and
 * Avisos. Hoja then draws a status panel, the list of Burbuja bubbles, an input row and the Hablar
 * button. Sending, leaving, removing and blocking are sent to the server through Nucleo.hacer, and
 * the talk state is read from ServicioHandy.estado.
 */
package uy.prinera.nextelapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Time-only format that Burbuja uses for messages younger than its 20-hour threshold; dia below is
 * used for older ones.
 */
private val hora = SimpleDateFormat("HH:mm", Locale("es", "UY"))

private val dia = SimpleDateFormat("dd/MM HH:mm", Locale("es", "UY"))

@Composable
fun Conversacion(d: Datos, dest: Destino, cerrar: () -> Unit) {
    // Either lookup yields null when the id is absent from dest or no longer present in the
    // current Datos lists.
    val contacto = dest.contacto?.let { id -> d.contactos.firstOrNull { it.id == id } }
    val grupo = dest.grupo?.let { id -> d.grupos.firstOrNull { it.id == id } }
    // If neither the contact nor the group resolves, the screen asks to close from an effect
    // instead of during composition, and returns before any state below is created. Past this
    // point exactly one of contacto and grupo is non-null, which is what the later contacto!! uses
    // rely on.
    if (contacto == null && grupo == null) {
        LaunchedEffect(Unit) { cerrar() }
        return
    }
    val clave = dest.clave
    val estado by ServicioHandy.estado.collectAsState()
    val disponible by Nucleo.disponible.collectAsState()
    val yo = d.yo.id
    // The filter is recomputed only when the message list instance or the conversation key
    // changes. A group keeps messages with a matching grupo_id. A direct chat keeps messages with
    // no grupo_id in which the contact is either sender or recipient, so both directions appear.
    val mensajes = remember(d.mensajes, clave) {
        d.mensajes.filter { m ->
            if (grupo != null) m.grupo_id != null && m.grupo_id == grupo.id
            else m.grupo_id == null && (m.de == contacto!!.id || m.para == contacto.id)
        }
    }
    var texto by remember { mutableStateOf("") }
    var opciones by remember { mutableStateOf(false) }
    var confirmar by remember { mutableStateOf<String?>(null) }
    val lista = rememberLazyListState()
    // While this key is shown, this conversation is the current destination and open notification
    // key, and it is marked read once. On dispose, each value is cleared only if it still points
    // here, so a newer screen that already replaced it is left alone.
    DisposableEffect(clave) {
        Nucleo.destino.value = dest
        Avisos.abierta = clave
        Avisos.leido(clave)
        onDispose {
            if (Nucleo.destino.value == dest) Nucleo.destino.value = null
            if (Avisos.abierta == clave) Avisos.abierta = null
        }
    }
    // Runs on first show and whenever the message count changes. It reports the last message id as
    // seen and jumps to it. Index size - 1 is the last message because the placeholder item is
    // emitted only when the list is empty.
    LaunchedEffect(mensajes.size) {
        mensajes.lastOrNull()?.let { Nucleo.visto(clave, it.id) }
        if (mensajes.isNotEmpty()) lista.scrollToItem(mensajes.size - 1)
    }
    // Both flags require the talk state's key to match this conversation. Activity on another
    // conversation therefore reads here as neither, and the panel shows "en espera".
    val habla = estado.clave == clave && estado.canal == Canal.OCUPADO
    val hablo = estado.clave == clave && estado.canal == Canal.HABLO
    val nombre = if (grupo != null) grupo.nombre else "@${contacto!!.alias}"
    Hoja(
        titulo = nombre,
        cerrar = cerrar,
        extra = {
            Box(
                Modifier
                    .heightIn(min = 48.dp)
                    .clickable { opciones = true }
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Letra("···", tam = 18, peso = FontWeight.Bold, color = tinta, centro = true)
            }
        },
        contenido = {
            Pantallita(Modifier.fillMaxWidth().padding(12.dp)) {
                // hablo is tested first, so transmitting wins over busy if both were set.
                val cont = when {
                    hablo -> "transmitiendo"
                    habla -> "ocupado"
                    else -> "en espera"
                }
                Letra(clave, tam = 11, color = tinta)
                Letra(
                    if (grupo != null) grupo.nombre else "@${contacto!!.alias}",
                    tam = 18,
                    peso = FontWeight.Bold,
                    color = tinta,
                    centro = true
                )
                Letra(cont, tam = 13, color = tinta)
                // Passes the State object collected from ServicioHandy.estado rather than the
                // unwrapped estado value.
                ConversacionPantallita(grupo, hablo, habla, clave, yo, ServicioHandy.estado.collectAsState(), contacto)
            }
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                state = lista,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (mensajes.isEmpty()) {
                    item {
                        Letra(
                            "Todavía no hay mensajes.",
                            Modifier.fillMaxWidth().padding(24.dp),
                            color = tinta,
                            centro = true
                        )
                    }
                }
                // Keying by message id keeps each bubble's identity stable as new messages are
                // appended.
                items(mensajes, key = { it.id }) { m ->
                    Burbuja(m, m.de == yo, grupo != null)
                }
            }
            Row(
                Modifier.fillMaxWidth().background(carcasa).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Campo(
                    v = texto,
                    cambia = { texto = it },
                    rotulo = "MENSAJE",
                    lineas = 3,
                    m = Modifier.weight(1f)
                )
                Spacer(Modifier.width(10.dp))
                // The button is enabled only for non-blank text. On tap the trimmed text is taken
                // and the field is cleared before the request. Each tap sends a fresh random
                // client_id. Exactly one of para and grupo is non-null, according to the
                // destination. The last lambda puts the text back only when the field is still
                // empty, so anything typed in the meantime is not overwritten.
                Boton(
                    "Enviar",
                    activo = texto.isNotBlank(),
                    alTocar = {
                        val t = texto.trim()
                        texto = ""
                        Nucleo.hacer(
                            "POST", "/api/mensajes", obj(
                                "texto" to t,
                                "client_id" to UUID.randomUUID().toString(),
                                "para" to dest.contacto,
                                "grupo" to dest.grupo
                            ),
                            { if (texto.isEmpty()) texto = t }
                        )
                    }
                )
            }
            Hablar(disponible, hablo, habla)
        }
    )
    // For a group, the menu goes straight to a leave confirmation. For a contact, it shows two
    // options that only set confirmar, and the confirmation dialog is chosen below.
    if (opciones) {
        if (grupo != null) {
            Confirmar(
                "¿Salir del grupo ${grupo.nombre}?",
                "Salir del grupo",
                { opciones = false },
                peligro = true
            ) {
                Nucleo.hacer("DELETE", "/api/grupos/${grupo.id}/yo") { cerrar() }
            }
        } else {
            Opciones(
                "@${contacto!!.alias}", { opciones = false },
                Triple("Quitar contacto", false) { confirmar = "quitar" },
                Triple("Bloquear", true) { confirmar = "bloquear" }
            )
        }
    }
    // confirmar is acted on only when a contact exists. Any value other than "quitar" or
    // "bloquear" shows nothing. Both confirmed actions pass cerrar as the last lambda.
    contacto?.let { c ->
        when (confirmar) {
            "quitar" ->
                Confirmar(
                    "¿Quitar a @${c.alias} de tus contactos? Se quita de los dos lados.",
                    "Quitar contacto",
                    { confirmar = null },
                    peligro = true
                ) {
                    Nucleo.hacer("DELETE", "/api/contactos/${c.id}") { cerrar() }
                }

            "bloquear" ->
                Confirmar(
                    "¿Bloquear a @${c.alias}? Se quita de tus contactos y no te va a poder agregar, escribir ni llamar. Lo podés desbloquear en Perfil.",
                    "Bloquear",
                    { confirmar = null },
                    peligro = true
                ) {
                    Nucleo.hacer("POST", "/api/bloqueos", obj("id" to c.id)) { cerrar() }
                }
        }
    }
}

@Composable
private fun Burbuja(m: Mensaje, mio: Boolean, grupo: Boolean) {
    // 72_000_000 ms is 20 hours, measured from now rather than by calendar day. A message 5 hours
    // old shows only HH:mm, even if it was sent the previous evening. One 30 hours old shows dd/MM
    // HH:mm.
    val hoy = System.currentTimeMillis() - m.fecha < 72_000_000L
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mio) Alignment.End else Alignment.Start) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(10.dp))
                .then(
                    if (mio) Modifier.background(naranja) else Modifier.background(cristal).border(
                        1.dp,
                        naranjaTenue,
                        RoundedCornerShape(10.dp)
                    )
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The sender's alias is shown only on other people's messages in a group, since a
            // direct chat has only one other sender.
            if (grupo && !mio) Letra(m.alias, tam = 13, peso = FontWeight.Bold, color = naranja, centro = true)
            // Own messages use fondo-colored text on the orange bubble. Other messages use tinta
            // on cristal with a faint orange border.
            Letra(m.texto, color = if (mio) fondo else tinta, tam = 16)
            Letra(
                (if (hoy) hora else dia).format(Date(m.fecha)),
                Modifier.align(Alignment.End),
                tam = 11,
                color = if (mio) fondo else naranjaTenue,
                centro = true
            )
        }
    }
}

@Composable
private fun Hablar(disponible: Boolean, hablo: Boolean, habla: Boolean) {
    // The button reflects three states. Transmitting fills it green. Busy shows carcasa with a
    // green border. Otherwise it is orange, dimmed to 35% alpha when talking is unavailable. The
    // press handling inside is keyed on disponible only, while hablo and habla affect only the
    // appearance.
    Box(
        Modifier.fillMaxWidth().background(carcasa).padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(76.dp)
                .clip(RoundedCornerShape(38.dp))
                .background(
                    when {
                        hablo -> verde
                        habla -> carcasa
                        else -> naranja.copy(alpha = if (disponible) 1f else 0.35f)
                    }
                )
                .border(2.dp, if (habla) verde else naranja, RoundedCornerShape(38.dp))
                .pointerInput(disponible) {
                    // Talking starts on press and stops on release or cancel. When unavailable,
                    // pressing does nothing. Keying pointerInput on disponible restarts this loop
                    // so the current value is read.
                    // soltar also runs when the loop is cancelled with the button still held
                    // (screen left, or disponible changed).
                    awaitEachGesture {
                        awaitFirstDown()
                        // When unavailable, the press is awaited but ignored, and awaitEachGesture
                        // then waits for the next gesture.
                        if (disponible) {
                            ServicioHandy.pulsar()
                            try { waitForUpOrCancellation() } finally { ServicioHandy.soltar() }
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The label reads HABLANDO only while transmitting. It turns green on the busy
            // background so it stays readable against carcasa.
            Letra(
                if (hablo) "HABLANDO" else "HABLAR",
                tam = 22,
                peso = FontWeight.Bold,
                color = if (habla) verde else fondo,
                centro = true
            )
        }
    }
}
