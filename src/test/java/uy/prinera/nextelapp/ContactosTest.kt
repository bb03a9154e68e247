/*
 * Compose UI tests of contact and group management through the home screen and the conversation
 * menu, with each result also checked on the server from the other user's side. The first test
 * covers adding a contact (including an unknown alias), creating a group, adding a member and
 * leaving the group. The second covers removing a contact, blocking one, and unblocking from the
 * profile.
 */
package uy.prinera.nextelapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactosTest : Prueba() {
    /**
     * Clicks the action by its text, types into campo(), then presses the named button.
     */
    private fun pedir(accion: String, texto: String, boton: String) {
        compose.onNodeWithText(accion).performClick(); campo().performTextInput(texto); boton(boton)
    }

    @Test fun agregarContactoYArmarUnGrupo() {
        servidor()
        val ana = Otro("ana"); val beto = Otro("beto")
        adentro(ana)
        pedir("AGREGAR CONTACTO", "nadie", "AGREGAR")
        // An alias that does not exist produces this toast and adds no row.
        hasta { toast() == "No existe ese alias" }
        // The alias is typed as "Beto", and the test expects it to match the user beto and show as
        // "@beto".
        pedir("AGREGAR CONTACTO", "Beto", "AGREGAR")
        hasta { hay("@beto") }
        assertTrue(beto.pedir("GET", "/api/todo").contains("\"alias\":\"ana\""))
        pedir("NUEVO GRUPO", "obra", "CREAR")
        hasta { hay("obra") }
        pedir("+ AGREGAR AL GRUPO", "beto", "AGREGAR")
        // The test waits until the server lists the group for beto before opening it.
        hasta { beto.pedir("GET", "/api/todo").contains("\"nombre\":\"obra\"") }
        compose.onNodeWithText("obra").performClick()
        compose.onNodeWithText("···").performClick()
        boton("SALIR DEL GRUPO")
        hasta { !hay("obra") }
    }

    @Test fun quitarBloquearYDesbloquear() {
        servidor()
        val ana = Otro("ana"); val beto = Otro("beto"); val carla = Otro("carla")
        ana.pedir("POST", "/api/contactos", """{"alias":"beto"}""")
        ana.pedir("POST", "/api/contactos", """{"alias":"carla"}""")
        adentro(ana)
        compose.onNodeWithText("@beto").performClick()
        compose.onNodeWithText("···").performClick()
        // The button is pressed twice, and the test only expects @beto to disappear after both
        // presses.
        boton("QUITAR CONTACTO"); boton("QUITAR CONTACTO")
        hasta { !hay("@beto") }
        assertEquals(0, Nucleo.datos.value!!.contactos.count { it.alias == "beto" })
        // Removing the contact also empties beto's contact list on the server.
        assertTrue(beto.pedir("GET", "/api/todo").contains("\"contactos\":[]"))

        compose.onNodeWithText("@carla").performClick()
        compose.onNodeWithText("···").performClick()
        boton("BLOQUEAR"); boton("BLOQUEAR")
        hasta { !hay("@carla") }
        // After ana blocks carla, carla's attempt to add ana gets this exact error body.
        assertEquals("""{"error":"No podés agregar a ese alias"}""", carla.pedir("POST", "/api/contactos", """{"alias":"ana"}"""))
        compose.onNodeWithText("PERFIL").performClick()
        boton("DESBLOQUEAR")
        // The test waits for the local bloqueados list to empty before carla retries, so the
        // second POST runs after the unblock has been applied.
        hasta { Nucleo.datos.value!!.bloqueados.isEmpty() }
        assertEquals("""{"ok":true}""", carla.pedir("POST", "/api/contactos", """{"alias":"ana"}"""))
    }
}
