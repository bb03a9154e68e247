/*
 * Compose UI tests of first launch. Accepting the privacy policy leads to the login form (ALIAS,
 * PIN, ENTRAR), and after the activity is recreated the login form appears again instead of the
 * policy. Choosing NO ACEPTO finishes the activity.
 */
package uy.prinera.nextelapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Test

class ArranqueTest : Prueba() {
    @Test fun laPoliticaSeAceptaUnaVezYLlevaAlIngreso() {
        val app = abrir()
        compose.onNodeWithText("Política de privacidad").assertIsDisplayed()
        compose.onNodeWithText("ACEPTO").performClick()
        compose.onNodeWithText("ALIAS").assertIsDisplayed()
        compose.onNodeWithText("PIN (4 a 8 números)").assertIsDisplayed()
        // ENTRAR is scrolled into view before the display check, since the form can be taller than
        // the screen.
        compose.onNodeWithText("ENTRAR").performScrollTo().assertIsDisplayed()
        // After recreate the policy is expected not to return, so acceptance must survive the
        // activity's recreation.
        app.recreate()
        compose.onNodeWithText("ALIAS").assertIsDisplayed()
    }

    @Test fun noAceptarCierraLaActividad() {
        val app = abrir()
        compose.onNodeWithText("NO ACEPTO").performClick()
        compose.waitForIdle()
        // isFinishing is read inside onActivity, which runs the check against the live activity
        // instance.
        app.onActivity { assertTrue(it.isFinishing) }
    }
}
