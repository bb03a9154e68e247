package uy.prinera.nextelapp

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Avisos.canales()
        // La prueba de voz sólo corre en compilaciones depurables.
        if (intent.getBooleanExtra("pruebaVoz", false) && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Runs off the main thread; any failure is only logged.
            thread { runCatching { Voz.probar() }.onFailure { Log.e("Voz", "prueba", it) } }
        }
        lifecycleScope.launch {
            // Collection stops with the activity; each emitted error shows one long toast.
            Nucleo.errores.collect { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
        }
        setContent {
            Tema {
                val token by Nucleo.token.collectAsState()
                // Seeded once from Nucleo; accepting sets both, so the screen switches at once.
                // Declining closes the activity.
                var acepto by remember { mutableStateOf(Nucleo.aceptoPrivacidad) }
                Box(Modifier.fillMaxSize().background(fondo).systemBarsPadding()) {
                    // Privacy acceptance comes before login.
                    if (!acepto) AceptarPrivacidad(
                        { finish() },
                        { Nucleo.aceptoPrivacidad = true; acepto = true }
                    )
                    else if (token == null) Ingreso()
                    else Inicio()
                }
            }
        }
    }

    override fun onStart() { super.onStart(); Nucleo.visible(true) }

    override fun onStop() {
        super.onStop()
        ServicioHandy.soltar()
        Nucleo.visible(false)
    }

    /**
     * teclaHandy sees every key first; when it returns true the event is consumed and default key
     * handling never runs.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean =
        teclaHandy(e) || super.dispatchKeyEvent(e)
}
