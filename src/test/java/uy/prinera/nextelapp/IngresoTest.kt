/*
 * Drives the entry screen through Compose and the real App. The first test saves server addresses,
 * checks how they are normalized, and checks that the saved one survives a fresh App.onCreate. The
 * other two register users over the API with Otro, against the in-memory server that servidor()
 * starts. They then create an alias or log in with a PIN, and check that the stored token skips
 * the entry screen after a restart.
 */
package uy.prinera.nextelapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test

class IngresoTest : Prueba() {
    /**
     * The privacy flag is set before abrir, so MainActivity launches with it already in place.
     */
    private fun alIngreso() { Nucleo.aceptoPrivacidad = true; abrir() }

    @Test fun laDireccionDelServidorSeNormalizaYSeGuarda() {
        alIngreso()
        // The address entry is matched by substring because its label ends with the current
        // address. campo() with no index picks the last text field, which is the dialog's field.
        fun guardar(dir: String) {
            compose.onNodeWithText("Servidor: ", substring = true).performScrollTo().performClick()
            campo().performTextReplacement(dir)
            compose.onNodeWithText("GUARDAR").performClick()
        }
        guardar("localhost:8080")
        assertEquals("http://localhost:8080", Nucleo.servidor.value)
        guardar("ejemplo.com/")
        assertEquals("https://ejemplo.com", Nucleo.servidor.value)
        compose.onNodeWithText("Servidor: https://ejemplo.com").performClick()
        campo().performTextClearance()
        // An empty address leaves GUARDAR disabled, so the only way back is the default button
        // below.
        compose.onNodeWithText("GUARDAR").assertIsNotEnabled()
        compose.onNodeWithText("VOLVER AL DE SIEMPRE").performClick()
        assertEquals(Nucleo.SERVIDOR_POR_DEFECTO, Nucleo.servidor.value)
        guardar("192.168.0.9:81")
        // The assertion after this line only passes if the address was stored, not just kept in
        // Nucleo's memory.
        ApplicationProvider.getApplicationContext<App>().onCreate() // la app vuelve a arrancar
        assertEquals("http://192.168.0.9:81", Nucleo.servidor.value)
    }

    @Test fun crearAlias() {
        servidor()
        // Registering beto first makes the later "Beto" collide, because the server trims and
        // lowercases aliases before comparing them.
        Otro("beto")
        alIngreso()
        compose.onNodeWithText("CREAR UN ALIAS NUEVO").performScrollTo().performClick()
        // Field 0 is the alias, field 1 the PIN, and field 2 its confirmation.
        campo(0).performTextInput("Beto")
        campo(1).performTextInput("1234")
        campo(2).performTextInput("1235")
        compose.onNodeWithText("Los PIN no coinciden").assertExists()
        compose.onNodeWithText("CREAR ALIAS").assertIsNotEnabled()
        campo(2).performTextReplacement("1234")
        compose.onNodeWithText("CREAR ALIAS").assertIsEnabled().performScrollTo().performClick()
        // hasta polls in real time because the request goes to a real socket, which Robolectric's
        // clock does not drive.
        hasta { toast() == "Ese alias ya existe" }
        campo(0).performTextReplacement("ana")
        compose.onNodeWithText("CREAR ALIAS").performScrollTo().performClick()
        hasta { Nucleo.token.value != null }
        compose.onNodeWithText("CONTACTOS").assertIsDisplayed()
    }

    @Test fun entrarConPinYConElTokenGuardado() {
        servidor()
        // Ana is registered with PIN 4321, so the first attempt with 1234 gets the 401 "Alias o
        // PIN incorrectos".
        Otro("ana", "4321")
        Nucleo.aceptoPrivacidad = true
        val app = abrir()
        campo(0).performTextInput("ana")
        campo(1).performTextInput("1234")
        compose.onNodeWithText("ENTRAR").performScrollTo().performClick()
        hasta { toast() == "Alias o PIN incorrectos" }
        compose.onNodeWithText("ENTRAR").assertExists()
        campo(1).performTextReplacement("4321")
        compose.onNodeWithText("ENTRAR").performScrollTo().performClick()
        hasta { Nucleo.datos.value?.yo?.alias == "ana" }
        // Closing the activity and rerunning App.onCreate before reopening means CONTACTOS can
        // only appear through the token kept from the earlier login.
        app.close()
        ApplicationProvider.getApplicationContext<App>().onCreate()
        abrir()
        compose.onNodeWithText("CONTACTOS").assertIsDisplayed()
    }
}
