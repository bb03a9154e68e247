/*
 * Covers the profile screen and ServicioHandy. PerfilTest toggles availability and checks which
 * service Robolectric records as stopped or started, then logs out. It deletes the account and
 * then confirms the old credentials are refused. It also checks the foreground notification, that
 * the connection holds in the background, and its "No disponible" action. servicio() needs the app
 * to have started the service already, so these tests grant permissions and open the session
 * before calling it.
 */
package uy.prinera.nextelapp

import android.app.Notification
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PerfilTest : Prueba() {
    @Test fun disponibleYSalir() {
        permisos(); servidor()
        adentro(Otro("ana"))
        // servicio() throws if no ServicioHandy was started, so this call also checks that
        // entering with permissions granted starts it.
        servicio()
        compose.onNodeWithText("PERFIL").performClick()
        compose.onNodeWithText("@ana").assertIsDisplayed()
        compose.onNodeWithText("Disponible").performClick()
        assertEquals(ServicioHandy::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(Nucleo.quiereDisponible)
        compose.onNodeWithText("Disponible").performClick()
        assertEquals(ServicioHandy::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // boton clicks the last node with this text, which presses the confirmation rather than
        // the first button.
        boton("SALIR")
        hasta { Nucleo.token.value == null }
        compose.onNodeWithText("ALIAS").assertIsDisplayed()
    }

    @Test fun borrarLaCuenta() {
        servidor()
        val ana = Otro("ana")
        adentro(ana)
        compose.onNodeWithText("PERFIL").performClick()
        // This first click only opens the confirmation; boton below presses the dialog's button
        // with the same label.
        compose.onNodeWithText("BORRAR MI CUENTA").performScrollTo().performClick()
        boton("BORRAR MI CUENTA")
        hasta { Nucleo.token.value == null }
        compose.onNodeWithText("ALIAS").assertIsDisplayed()
        // A null token sends the login without auth. The error body shows the user no longer
        // exists on the server.
        assertEquals("""{"error":"Alias o PIN incorrectos"}""", ana.pedir("POST", "/api/login", """{"alias":"ana","pin":"1234"}""", null))
    }

    @Test fun elServicioQuedaEnPrimerPlanoYSeApagaConSalir() {
        permisos(); servidor()
        val pantalla = adentro(Otro("ana"))
        val s = servicio()
        val aviso = shadowOf(s.get()).lastForegroundNotification
        assertEquals("Escuchando. Abrí la app para hablar", aviso.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(Nucleo.disponible.value)
        // Moving to CREATED puts the activity in the background. The loop then lets main-looper
        // work and network callbacks run before checking that the connection survived.
        pantalla.moveToState(Lifecycle.State.CREATED)
        repeat(10) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(Nucleo.conectado.value)
        // The notification's action carries a PendingIntent. Its saved intent is replayed into the
        // service exactly as Android would deliver it.
        val salir = shadowOf(aviso.actions.single { it.title == "No disponible" }.actionIntent).savedIntent
        assertEquals("salir", salir.action)
        s.withIntent(salir).startCommand(0, 2)
        assertFalse(Nucleo.disponible.value)
        assertTrue(shadowOf(s.get()).isStoppedBySelf)
    }
}
