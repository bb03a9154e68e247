/*
 * Draws the call summary for one conversation: for a group, a horizontally scrolling row of
 * members with a speaker icon each; for a single contact, an online dot and label; then an
 * optional bold status line. `hablo` marks the local user as talking, `habla` someone else, whose
 * alias is in `estado.quien`.
 */
package uy.prinera.nextelapp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Fila resumen de la llamada en curso.
@Composable
internal fun ColumnScope.ConversacionPantallita(grupo: Grupo?, hablo: Boolean, habla: Boolean, clave: String, yo: Long, estado: State<EstadoHandy>, contacto: Contacto?) {
    if (grupo != null) {
        // Miembros del grupo, con parlante verde en quien habla.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            grupo.miembros.forEach { m ->
                val activo = (habla && estado.value.quien == m.alias) || (hablo && m.id == yo)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Parlante(activo, Modifier.size(22.dp))
                    Spacer(Modifier.width(4.dp))
                    Letra(
                        if (m.id == yo) "vos" else m.alias, tam = 14,
                        peso = if (activo) FontWeight.Bold else FontWeight.Normal,
                        color = if (activo) Verde else if (!m.en_linea && m.id != yo) NaranjaTenue else Naranja,
                        lcd = true,
                    )
                }
            }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When `grupo` is null the caller must pass a contact, or the `!!` throws.
            Punto(contacto!!.en_linea)
            Spacer(Modifier.width(8.dp))
            Letra(if (contacto.en_linea) "EN LÍNEA" else "DESCONECTADO", tam = 14, color = if (contacto.en_linea) Verde else NaranjaTenue, lcd = true)
        }
    }
    // First match wins, so your own transmission outranks a remote speaker, and `llamada` turns
    // talk into a call.
    val linea = when {
        hablo && estado.value.llamada -> "LLAMANDO…"
        hablo -> "TRANSMITIENDO"
        habla && estado.value.llamada -> "TE LLAMA ${estado.value.quien.uppercase()} · APRETÁ HABLAR"
        habla -> "HABLA ${estado.value.quien.uppercase()}"
        // Llamada pendiente en esta conversación: todavía se puede contestar.
        estado.value.clave == clave && estado.value.llamada -> "TE LLAMÓ ${estado.value.quien.uppercase()} · APRETÁ HABLAR"
        else -> null
    }
    // Null means no status line is drawn.
    linea?.let { Letra(it, tam = 15, peso = FontWeight.Bold, color = Verde, lcd = true, m = Modifier.padding(top = 6.dp)) }
}
