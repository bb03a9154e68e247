/*
 * Shows a support form in which the user picks a category, writes a message and submits it, and
 * lists the user's earlier submissions below the form. All of its state lives in remembered
 * MutableState values inside the Hoja lambda. cargar fills the list on first composition and again
 * after each successful POST. It writes either the list or an error notice, and each recomposition
 * redraws from those states.
 */
package uy.prinera.nextelapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal object ContenidoSoporte {
    val Hoja: @Composable ColumnScope.() -> Unit = {
        val scope = rememberCoroutineScope()
        val ticketsState = remember { mutableStateOf<List<Ticket>?>(null) }
        val tipoState = remember { mutableStateOf<String?>(null) }
        val textoState = remember { mutableStateOf("") }
        val avisoState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
        val enviandoState = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // The Unit key makes this load run once when the sheet enters composition, not on
            // every recomposition.
            cargar(ticketsState, avisoState)
        }

        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Letra("Escribinos cualquier consulta, problema o pedido sobre tus datos (ver, corregir o borrar). Lo recibe quien administra la app.", color = tinta, tam = 14)
            Letra("¿DE QUÉ SE TRATA?", color = tinta, tam = 12, peso = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                for ((clave, nombre) in TIPOS) {
                    // Only the button whose key equals tipoState is drawn as primary, so the row
                    // works as a single choice.
                    Boton(nombre, hueco = tipoState.value != clave, m = Modifier.weight(1f), alTocar = {
                        tipoState.value = clave
                    })
                }
            }
            // An edit that would exceed 2000 characters is dropped whole, not truncated. Pasting
            // text that makes the length 2001 keeps the previous text.
            Campo(v = textoState.value, cambia = {
                if (it.length <= 2000) {
                    textoState.value = it
                }
            }, m = Modifier.fillMaxWidth(), rotulo = "Contanos", lineas = 5)
            // Submission needs no request in flight, a chosen type, and at least 5 characters
            // after trimming. For example, "  hola " trims to 4 characters and keeps the button
            // disabled.
            Boton(
                t = if (enviandoState.value) "Enviando…" else "Abrir ticket",
                m = Modifier.fillMaxWidth(),
                activo = !enviandoState.value && tipoState.value != null && textoState.value.trim().length >= 5,
                alTocar = {
                    enviandoState.value = true
                    avisoState.value = null
                    scope.launch {
                        // The fields are cleared and the list reloaded before the success notice
                        // is set. That notice therefore replaces any error notice the reload
                        // wrote.
                        try {
                            Nucleo.pedir("POST", "/api/tickets", JSONObject(mapOf("tipo" to tipoState.value, "texto" to textoState.value.trim())))
                            textoState.value = ""
                            tipoState.value = null
                            cargar(ticketsState, avisoState)
                            avisoState.value = "Ticket enviado. Te responderemos por acá." to false
                        } catch (e: ApiError) {
                            // On an ApiError the typed text and chosen type are kept, so the user
                            // can retry.
                            avisoState.value = (e.message ?: "Error") to true
                        } finally {
                            // Runs after success or an ApiError, re-enabling the button.
                            enviandoState.value = false
                        }
                    }
                },
            )
            // The Boolean in the pair marks an error. True draws the message in red, false in
            // green.
            avisoState.value?.let { (msg, esError) ->
                Letra(msg, color = if (esError) rojo else verde, tam = 14)
            }
            val tickets = ticketsState.value
            // A null value (not loaded yet, or the first load failed) and an empty list both hide
            // the section.
            if (!tickets.isNullOrEmpty()) {
                Letra("TUS TICKETS", color = tinta, tam = 12, peso = FontWeight.Bold, m = Modifier.padding(top = 8.dp))
                for (t in tickets) {
                    Pantallita(Modifier.fillMaxWidth(), TicketContent(t))
                }
            }
        }
    }
}

// Loads the user's tickets; an API error is shown as an error notice instead.
private suspend fun cargar(
    ticketsState: MutableState<List<Ticket>?>,
    avisoState: MutableState<Pair<String, Boolean>?>,
) {
    try {
        // Only ApiError is caught here. On failure ticketsState is left unchanged, so an earlier
        // list stays visible.
        val a = JSONArray(Nucleo.pedir("GET", "/api/tickets"))
        ticketsState.value = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Ticket(
                id = o.getLong("id"),
                tipo = o.getString("tipo"),
                texto = o.getString("texto"),
                creado = o.getLong("creado"),
                resuelto = o.getBoolean("resuelto"),
                respuesta = o.optString("respuesta").takeUnless { o.isNull("respuesta") || it.isBlank() },
                respondido = if (o.isNull("respondido")) null else o.getLong("respondido"),
            )
        }
    } catch (e: ApiError) {
        // Uses the same (message, true) error shape as the submit path.
        avisoState.value = (e.message ?: "Error") to true
    }
}
