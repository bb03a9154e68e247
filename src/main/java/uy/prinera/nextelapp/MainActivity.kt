/*
 * Hosts the app's Compose UI and routes the user through three states: privacy consent, then the
 * alias/PIN sign-in form, then the main screen. The choice is recomputed from a local consent flag
 * and from `Nucleo.token`, so a token appearing there is what leaves the sign-in form. Messages
 * from `Nucleo.errores` become long toasts. Start and stop report visibility to `Nucleo`, and stop
 * calls `ServicioHandy.soltar()` first. Every key event goes to `teclaHandy` before normal
 * dispatch.
 */
package uy.prinera.nextelapp

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Avisos.canales()
        // La prueba de voz sólo corre en compilaciones depurables.
        if (intent.getBooleanExtra("pruebaVoz", false) && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The test runs on its own thread, and any exception is logged under the "Voz" tag
            // instead of propagating.
            thread { runCatching { Voz.probar() }.onFailure { Log.e("Voz", "prueba", it) } }
        }
        // The collection runs in `lifecycleScope`, so it ends when the activity is destroyed; each
        // emitted message becomes one toast.
        lifecycleScope.launch {
            Nucleo.errores.collect { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
        }
        setContent {
            Tema {
                // Collected as state, so a change in `Nucleo.token` recomposes this block and
                // swaps `Ingreso` for `Inicio` without explicit navigation.
                val token by Nucleo.token.collectAsState()
                // A local copy is needed because `Nucleo.aceptoPrivacidad` is read once, not
                // observed; the accept callback therefore updates both.
                var acepto by remember { mutableStateOf(Nucleo.aceptoPrivacidad) }
                Box(Modifier.fillMaxSize().background(fondo).systemBarsPadding()) {
                    // Consent is checked before the token, and rejecting it closes the activity.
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

    /**
     * `soltar()` is called before visibility is turned off.
     */
    override fun onStop() {
        super.onStop()
        ServicioHandy.soltar()
        Nucleo.visible(false)
    }

    /**
     * If `teclaHandy` returns true the event is consumed; otherwise it gets the default dispatch.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean =
        teclaHandy(e) || super.dispatchKeyEvent(e)
}

@Composable
fun Centro(contenido: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally, content = contenido)
}

/** Pantalla de ingreso: entrar con tu alias o crear uno nuevo. */
@Composable
private fun Ingreso() {
    var crear by remember { mutableStateOf(false) }
    var alias by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var ocupado by remember { mutableStateOf(false) }
    var servidor by remember { mutableStateOf<String?>(null) } // borrador, si se está editando

    // The endpoint depends only on `crear`; `ocupado` disables the button until the lambda before
    // the result handler resets it. A response without a "token" string makes `getString` throw a
    // `JSONException`.
    fun ir() {
        ocupado = true
        val ruta = if (crear) "/api/registro" else "/api/login"
        Nucleo.hacer("POST", ruta, obj("alias" to alias, "pin" to pin), { ocupado = false }) { res ->
            val token = JSONObject(res).getString("token")
            Nucleo.entrar(token)
        }
    }

    // Atrás vuelve a "Entrar" si estabas creando un alias.
    BackHandler(enabled = crear) { crear = false }

    // Desplazable y con imePadding para que el teclado no tape los campos.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(28.dp)
    ) {
        Image(painterResource(R.drawable.logo), "Nextra App", Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp))
        Letra("Hablá con tus contactos apretando un botón.", Modifier.fillMaxWidth().padding(bottom = 24.dp), tam = 15, color = tinta, centro = true)
        Pantallita(Modifier.fillMaxWidth()) {
            Letra(if (crear) "> NUEVO ALIAS" else "> ENTRAR", tam = 16, color = naranja, peso = FontWeight.Bold)
            Campo("ALIAS", alias, alias = true, foco = true) { alias = it }
            Campo("PIN (4 a 8 números)", pin, pin = true) { pin = it }
            if (crear) {
                Campo("REPETÍ EL PIN", pin2, pin = true) { pin2 = it }
                Letra("Tu alias es tu contacto: pasáselo a quien quieras que te agregue. Si olvidás el PIN no se puede recuperar.", Modifier.padding(top = 6.dp), tam = 13, color = tinta)
            }
        }
        Spacer(Modifier.height(18.dp))
        // Only minimum lengths and, when creating, equal PINs are checked here. Example: alias
        // "ana", PIN "1234" and repeat "1235" gives false.
        val listo = alias.length >= 3 && pin.length >= 4 && (!crear || pin == pin2)
        Boton(if (ocupado) "…" else if (crear) "Crear alias" else "Entrar", Modifier.fillMaxWidth(), activo = listo && !ocupado, alTocar = { ir() })
        // The mismatch warning waits until the repeated PIN has four characters, so it does not
        // appear while the user is still typing.
        if (crear && pin2.length >= 4 && pin != pin2) Letra("Los PIN no coinciden", Modifier.padding(top = 8.dp), tam = 14, color = rojo)
        Spacer(Modifier.height(12.dp))
        // Switching modes clears both PINs but keeps the alias.
        Boton(if (crear) "Ya tengo alias" else "Crear un alias nuevo", Modifier.fillMaxWidth(), hueco = true, alTocar = { crear = !crear; pin = ""; pin2 = "" })
        Spacer(Modifier.height(28.dp))
        // Tocar la dirección abre el editor del servidor.
        Letra(
            "Servidor: ${Nucleo.servidor.collectAsState().value}",
            Modifier.fillMaxWidth().clickable { servidor = Nucleo.servidor.value }.padding(8.dp),
            12, color = naranjaTenue, peso = FontWeight.Bold, centro = true,
        )
    }

    // Editor del servidor: se abre al tocar la dirección. Confirmar guarda y vuelve;
    // cerrar (tocar afuera / atrás) vuelve como estaba, sin guardar un borrador a medias.
    servidor?.let { borrador ->
        Dialog(onDismissRequest = { servidor = null }) {
            // The draft lives only inside the dialog, seeded from `borrador`; nothing reaches
            // `Nucleo` until a button is tapped.
            var dir by remember { mutableStateOf(borrador) }
            Column(Modifier.background(carcasa).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Letra("Servidor", tam = 22, color = naranja, titulo = true)
                Campo("DIRECCIÓN", dir) { dir = it }
                // A blank address cannot be saved; saving clears `servidor`, which closes the
                // dialog.
                Boton("Guardar", Modifier.fillMaxWidth(), activo = dir.isNotBlank(), alTocar = {
                    Nucleo.guardarServidor(dir); servidor = null
                })
                // Stores `SERVIDOR_POR_DEFECTO` regardless of the draft, then closes the dialog.
                Boton("Volver al de siempre", Modifier.fillMaxWidth(), hueco = true, alTocar = {
                    Nucleo.guardarServidor(Nucleo.SERVIDOR_POR_DEFECTO)
                    servidor = null
                })
            }
        }
    }
}
