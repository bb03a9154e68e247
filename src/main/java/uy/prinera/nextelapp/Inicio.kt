/*
 * Shows the home screen: a header with the connection state and a PERFIL link, a scrolling list of
 * contacts and groups with their unread counts, and a bottom bar for adding a contact or creating
 * a group. Data comes from Nucleo's datos, vistos and conectado flows, and each emission
 * recomposes the screen. Three pieces of local state (abierta, perfil, pedir) choose which overlay
 * is drawn after the main Column: a conversation, the profile sheet or a Pedir dialog. Each
 * overlay closes by setting its state back to null or false. On first composition, if
 * Nucleo.quiereDisponible is set, it asks for audio and notification permissions and then starts
 * ServicioHandy.
 */
package uy.prinera.nextelapp

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Pantalla de inicio: contactos y grupos con sus no leídos; tocar uno abre la conversación. */
@Composable
fun Inicio() {
    // While datos is null the screen shows "cargando" and skips the list and the bottom bar.
    val datos by Nucleo.datos.collectAsState()
    val vistos by Nucleo.vistos.collectAsState()
    val conectado by Nucleo.conectado.collectAsState()
    // Holds the open conversation's Destino. Null means no conversation is drawn over the home
    // screen.
    var abierta by remember { mutableStateOf<Destino?>(null) }
    var perfil by remember { mutableStateOf(false) }
    // "contacto", "grupo" o la clave "g<id>" del grupo al que se agrega un miembro.
    var pedir by remember { mutableStateOf<String?>(null) }
    // A delegated property cannot be smart-cast, so this local copy is what lets the null check
    // below narrow d for the rest of the Column.
    val d = datos

    // Disponible: con los permisos pedidos arranca el servicio del handy; si falta alguno, él avisa.
    val c = LocalContext.current
    // The callback ignores the grant result map, so ServicioHandy.arrancar runs even when the user
    // denies a permission.
    val permisos = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        ServicioHandy.arrancar(c)
    }
    // The Unit key runs this once per entry into composition. When quiereDisponible is false, no
    // permissions are requested and the service is not started from here.
    LaunchedEffect(Unit) {
        if (Nucleo.quiereDisponible)
            permisos.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS))
    }

    // No leídos de una conversación: los mensajes de otros con id mayor al último visto.
    fun sinLeer(dest: Destino, deLaCharla: (Mensaje) -> Boolean) =
        d?.mensajes?.count { it.de != d.yo.id && deLaCharla(it) && it.id > (vistos[dest.clave] ?: 0L) } ?: 0

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(Carcasa).padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Letra("Nextra App", Modifier.weight(1f), tam = 24, color = Naranja, titulo = true, lineas = 1)
            Punto(conectado)
            Spacer(Modifier.width(6.dp))
            Letra(if (conectado) "CONECTADO" else "SIN CONEXIÓN", tam = 12, color = NaranjaTenue, lcd = true)
            // Clicks are disabled until datos loads, because Perfil is only drawn with a non-null
            // Datos.
            Letra("PERFIL", Modifier.clickable(enabled = d != null) { perfil = true }.padding(start = 14.dp, top = 8.dp, bottom = 8.dp),
                tam = 14, peso = FontWeight.Bold, lcd = true)
        }
        // return@Column leaves only the Column lambda, so the LazyColumn and bottom Row are
        // skipped. The overlays after the Column still run, but those for abierta and perfil need
        // d, and the buttons that set pedir are in the skipped Row.
        if (d == null) {
            Centro { Letra("cargando", tam = 16, color = NaranjaTenue, lcd = true) }
            return@Column
        }
        // weight(1f) gives the list all the height left between the header and the bottom Row.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item { Letra("CONTACTOS", Modifier.padding(top = 12.dp), tam = 13, color = NaranjaTenue, lcd = true) }
            // Only contacts get an empty-list message. An empty group list just shows the GRUPOS
            // heading.
            if (d.contactos.isEmpty()) item { Letra("Todavía no tenés contactos.", Modifier.padding(8.dp), color = Tinta) }
            // The "u" and "g" prefixes keep keys unique when a contact and a group share an id,
            // for example contact 3 and group 3.
            items(d.contactos, key = { "u${it.id}" }) { c ->
                val dest = Destino(contacto = c.id)
                // A contact's chat is the direct messages (no grupo_id) sent by or to that
                // contact. sinLeer then keeps those not sent by d.yo whose id exceeds
                // vistos[dest.clave], or 0 when nothing was seen. With 10 seen and incoming ids 9,
                // 11 and 12, the count is 2.
                Fila("@${c.alias}", sinLeer(dest) { it.grupo_id == null && (it.de == c.id || it.para == c.id) }, { abierta = dest }) {
                    Punto(c.en_linea, Modifier.semantics { contentDescription = if (c.en_linea) "en línea" else "desconectado" })
                }
            }
            item { Letra("GRUPOS", Modifier.padding(top = 12.dp), tam = 13, color = NaranjaTenue, lcd = true) }
            items(d.grupos, key = { "g${it.id}" }) { g ->
                val dest = Destino(grupo = g.id)
                // A group's chat is every message with its grupo_id. Own messages are still
                // excluded by sinLeer.
                Fila(g.nombre, sinLeer(dest) { it.grupo_id == g.id }, { abierta = dest }) {}
                // Solo quien creó el grupo agrega miembros.
                if (g.creador == d.yo.id) Letra("+ AGREGAR AL GRUPO",
                    Modifier.fillMaxWidth().clickable { pedir = dest.clave }.padding(8.dp), tam = 13, color = Naranja, lcd = true)
            }
        }
        Row(Modifier.fillMaxWidth().background(Carcasa).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Boton("Agregar contacto", Modifier.weight(1f), hueco = true) { pedir = "contacto" }
            Boton("Nuevo grupo", Modifier.weight(1f), hueco = true) { pedir = "grupo" }
        }
    }

    // La conversación abierta, sobre el inicio; cerrarla vuelve acá.
    abierta?.let { dest -> d?.let { Conversacion(it, dest) { abierta = null } } }
    if (perfil) d?.let { Perfil(it) { perfil = false } }
    // Any value other than null, "contacto" or "grupo" is taken as a group key and falls into the
    // else branch.
    when (val p = pedir) {
        null -> {}
        "contacto" -> Pedir("Agregar contacto", "ALIAS", "Agregar", alias = true, cerrar = { pedir = null }) {
            // pedir is cleared before the request is issued, so the dialog closes at once instead
            // of after the response.
            pedir = null; Nucleo.hacer("POST", "/api/contactos", obj("alias" to it))
        }
        "grupo" -> Pedir("Nuevo grupo", "NOMBRE", "Crear", cerrar = { pedir = null }) {
            pedir = null; Nucleo.hacer("POST", "/api/grupos", obj("nombre" to it))
        }
        else -> Pedir("Agregar al grupo", "ALIAS", "Agregar", alias = true, cerrar = { pedir = null }) {
            // drop(1) removes one leading character and expects the rest to be the group id. For a
            // key "g12" the path is /api/grupos/12/miembros.
            pedir = null; Nucleo.hacer("POST", "/api/grupos/${p.drop(1)}/miembros", obj("alias" to it))
        }
    }
}

/** Una fila de la lista: marca, nombre y, si hay, la cuenta de no leídos. */
@Composable
private fun Fila(nombre: String, sinLeer: Int, alTocar: () -> Unit, marca: @Composable () -> Unit) = Row(
    Modifier.fillMaxWidth().clip(Esquina).background(Cristal).clickable(onClick = alTocar).padding(horizontal = 14.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    marca()
    Spacer(Modifier.width(10.dp))
    Letra(nombre, Modifier.weight(1f), tam = 18, color = Tinta, lineas = 1)
    // A zero count draws no badge, so rows with nothing unread show only the mark and name.
    if (sinLeer > 0) Letra("$sinLeer", Modifier.clip(Esquina).background(Naranja).padding(horizontal = 10.dp, vertical = 2.dp),
        tam = 14, peso = FontWeight.Bold, color = Fondo, lcd = true)
}
