/*
 * Tests the conversation screen and the session. A message typed in the UI reaches beto's socket
 * with the sender's alias, and beto's reply shows up on screen. When the server stops, a failed
 * send shows a toast and leaves the text in the field. A request rejected for the current token
 * clears it and brings back the login form.
 */
package uy.prinera.nextelapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversacionTest : Prueba() {
    @Test fun mandarYRecibirMensajes() {
        val s = servidor()
        // beto is connected so that esperar can read the "mensaje" event from his socket.
        val ana = Otro("ana"); val beto = Otro("beto").conectar()
        ana.pedir("POST", "/api/contactos", """{"alias":"beto"}""")
        adentro(ana)
        compose.onNodeWithText("@beto").performClick()
        campo().performTextInput("hola beto")
        compose.onNodeWithText("ENVIAR").performClick()
        val m = beto.esperar("mensaje")
        assertEquals("hola beto" to "ana", m.getString("texto") to m.getString("alias"))
        beto.pedir("POST", "/api/mensajes", """{"texto":"hola ana","client_id":"c1","para":${ana.id}}""")
        hasta { hay("hola ana") }

        // Si no sale, el texto vuelve al campo.
        s.parar()
        // The server is stopped before this input, so the send that follows cannot reach it.
        campo().performTextInput("¿seguís?")
        compose.onNodeWithText("ENVIAR").performClick()
        hasta { toast() == "Sin conexión con el servidor" }
        compose.onNodeWithText("¿seguís?").assertIsDisplayed()
    }

    @Test fun unRechazoDelTokenVigenteCierraLaSesion() {
        servidor()
        adentro(Otro("ana"))
        // Replacing the token with "vencido" makes the next request use a token the server
        // rejects.
        Nucleo.entrar("vencido")
        Nucleo.hacer("GET", "/api/todo")
        hasta { Nucleo.token.value == null }
        compose.onNodeWithText("ALIAS").assertIsDisplayed()
    }
}
