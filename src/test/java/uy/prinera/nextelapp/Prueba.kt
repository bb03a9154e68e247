package uy.prinera.nextelapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.cancelChildren
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base de las pruebas: la app real (App ya corrió Nucleo.iniciar), y MainActivity cuando se la abre. */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    @get:Rule val compose = createEmptyComposeRule()

    fun abrir(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Nucleo es un objeto y vive entre pruebas: se corta lo que quedó andando. */
    @After fun limpiar() {
        Nucleo.ambito.coroutineContext.cancelChildren()
        Nucleo.datos.value = null; Nucleo.conectado.value = false; Nucleo.disponible.value = false
        Nucleo.destino.value = null; ServicioHandy.estado.value = EstadoHandy()
    }
}
