/*
 * Returns a composable lambda with a ColumnScope receiver that lays out one ticket: a header row
 * with the type label and its status, the creation time, the text and, only when there is a reply,
 * a bordered reply box. The caller invokes it inside its own Column.
 */
package uy.prinera.nextelapp

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

// Contenido visible de un ticket (tipo + estado + fecha + texto + respuesta)
internal fun TicketContent(ticket: Ticket) : @Composable ColumnScope.() -> Unit = @Composable {
  Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
    // Looks up the display label for the ticket's type code in TIPOS, falling back to the raw code
    // when there is no match.
    val etiqueta = TIPOS.firstOrNull { it.first == ticket.tipo }?.second ?: ticket.tipo
    // The weight pushes the status to the right edge.
    Letra(etiqueta, Modifier.weight(1f), tam = 13, color = tinta, peso = FontWeight.Bold)
    Letra(
      when { ticket.resuelto -> "RESUELTO"; ticket.respuesta != null -> "RESPONDIDO"; else -> "ABIERTO" },
      tam = 13, peso = FontWeight.Bold, color = if (ticket.resuelto) verde else naranja
    )
  }
  // Treats creado as epoch milliseconds, formatted short in the default locale.
  Letra(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ticket.creado)), tam = 12, color = tinta, peso = FontWeight.Bold)
  Letra(ticket.texto, Modifier.padding(top = 4.dp), tam = 15, color = tinta)
  ticket.respuesta?.let { r ->
    Column(Modifier.padding(top = 8.dp).fillMaxWidth().border(1.dp, naranja, esquina).padding(10.dp)) {
      // When respondido is null, the header reads just RESPUESTA.
      val fecha = ticket.respondido?.let { " · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) } ?: ""
      Letra("RESPUESTA$fecha", tam = 12, color = naranja, peso = FontWeight.Bold)
      Letra(r, Modifier.padding(top = 4.dp), tam = 15, color = tinta)
    }
  }
}
