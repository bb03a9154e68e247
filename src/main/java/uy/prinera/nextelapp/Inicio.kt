package uy.prinera.nextelapp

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Pantalla de inicio: contactos y grupos con sus no leídos; tocar uno abre la conversación. */
@Composable
fun Inicio() {
    val datos by Nucleo.datos.collectAsState()
    val vistos by Nucleo.vistos.collectAsState()
    val conectado by Nucleo.conectado.collectAsState()
    var abierta by remember { mutableStateOf<Destino?>(null) }
    val d = datos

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
        }
        if (d == null) {
            Centro { Letra("cargando", tam = 16, color = NaranjaTenue, lcd = true) }
            return@Column
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item { Letra("CONTACTOS", Modifier.padding(top = 12.dp), tam = 13, color = NaranjaTenue, lcd = true) }
            if (d.contactos.isEmpty()) item { Letra("Todavía no tenés contactos.", Modifier.padding(8.dp), color = Tinta) }
            items(d.contactos, key = { "u${it.id}" }) { c ->
                val dest = Destino(contacto = c.id)
                Fila("@${c.alias}", sinLeer(dest) { it.grupo_id == null && (it.de == c.id || it.para == c.id) }, { abierta = dest }) {
                    Punto(c.en_linea, Modifier.semantics { contentDescription = if (c.en_linea) "en línea" else "desconectado" })
                }
            }
            item { Letra("GRUPOS", Modifier.padding(top = 12.dp), tam = 13, color = NaranjaTenue, lcd = true) }
            items(d.grupos, key = { "g${it.id}" }) { g ->
                val dest = Destino(grupo = g.id)
                Fila(g.nombre, sinLeer(dest) { it.grupo_id == g.id }, { abierta = dest }) {}
            }
        }
    }

    // La conversación abierta, sobre el inicio; cerrarla vuelve acá.
    abierta?.let { dest -> d?.let { Conversacion(it, dest) { abierta = null } } }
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
    if (sinLeer > 0) Letra("$sinLeer", Modifier.clip(Esquina).background(Naranja).padding(horizontal = 10.dp, vertical = 2.dp),
        tam = 14, peso = FontWeight.Bold, color = Fondo, lcd = true)
}
