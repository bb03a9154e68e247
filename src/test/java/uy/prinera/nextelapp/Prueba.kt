package uy.prinera.nextelapp

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import uy.prinera.nextelapp.stubs.Servidor

/**
 * Base de las pruebas: la app real (App ya corrió Nucleo.iniciar), MainActivity cuando se la abre, el
 * reemplazo del servidor de stubs/ y otros usuarios que la prueba maneja por su API y su socket.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    @get:Rule val compose = createEmptyComposeRule()
    private var servidor: Servidor? = null
    private val http = OkHttpClient()

    private val abiertas = mutableListOf<ActivityScenario<MainActivity>>()
    fun abrir(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { abiertas += it }

    /** Arranca el reemplazo en un puerto libre y apunta la app a él. */
    fun servidor(limiteTurnoMs: Long = 60_000): Servidor =
        Servidor(limiteTurnoMs).iniciar().also { servidor = it; Nucleo.guardarServidor("localhost:${it.puerto}") }

    /** La app con la sesión de [u] abierta y la política aceptada, ya conectada y con los datos cargados. */
    fun adentro(u: Otro): ActivityScenario<MainActivity> {
        Nucleo.aceptoPrivacidad = true
        Nucleo.entrar(u.token)
        return abrir().also { hasta { Nucleo.conectado.value && Nucleo.datos.value != null } }
    }

    /** Espera en tiempo real (la red no sigue al reloj de Robolectric), dejando correr el hilo principal. */
    fun hasta(cond: () -> Boolean) {
        repeat(200) { compose.waitForIdle(); if (cond()) return; Thread.sleep(50) }
        fail("no se cumplió a tiempo")
    }
    /** El campo [i] de la pantalla; sin número, el último (el de un diálogo abierto). */
    fun campo(i: Int = -1) = compose.onAllNodes(hasSetTextAction()).let { if (i < 0) it.onLast() else it[i] }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun boton(t: String) = compose.onAllNodesWithText(t).onLast().performClick()
    fun hay(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    val app: App get() = ApplicationProvider.getApplicationContext()
    fun permisos() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    /** Robolectric no corre solo los servicios pedidos: corre el último que la app arrancó, como Android. */
    fun servicio(): ServiceController<ServicioHandy> {
        var i = shadowOf(app).nextStartedService ?: error("no se arrancó el servicio")
        while (true) i = shadowOf(app).nextStartedService ?: break
        return Robolectric.buildService(ServicioHandy::class.java, i).create().startCommand(0, 1).also { servicios += it }
    }
    private val servicios = mutableListOf<ServiceController<ServicioHandy>>()

    /** Otro usuario: se registra por la API y, si se conecta, junta lo que le manda el socket. */
    inner class Otro(val alias: String, val pin: String = "1234") {
        val token: String = JSONObject(pedir("POST", "/api/registro", """{"alias":"$alias","pin":"$pin"}""", null)).getString("token")
        val id: Long get() = JSONObject(pedir("GET", "/api/todo")).getJSONObject("yo").getLong("id")
        val recibido = LinkedBlockingQueue<Any>()
        lateinit var ws: WebSocket

        fun pedir(metodo: String, ruta: String, cuerpo: String? = null, tok: String? = token): String {
            val r = Request.Builder().url("http://localhost:${servidor!!.puerto}$ruta")
                .method(metodo, cuerpo?.toRequestBody("application/json".toMediaType()))
            tok?.let { r.header("Authorization", "Bearer $it") }
            return http.newCall(r.build()).execute().use { it.body!!.string() }
        }

        fun conectar(): Otro {
            ws = http.newWebSocket(Request.Builder().url("ws://localhost:${servidor!!.puerto}/ws").build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"t":"hola","token":"$token"}""") }
                override fun onMessage(webSocket: WebSocket, text: String) { recibido += JSONObject(text) }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) { recibido += bytes }
            })
            esperar("listo")
            return this
        }

        /** El próximo mensaje del socket de tipo [t]; los demás se descartan. */
        fun esperar(t: String): JSONObject {
            repeat(200) {
                compose.waitForIdle()
                val m = recibido.poll(50, TimeUnit.MILLISECONDS)
                if (m is JSONObject && m.optString("t") == t) return m
            }
            fail("no llegó \"$t\""); error("")
        }
    }

    /** Nucleo es un objeto y vive entre pruebas: se corta lo que quedó andando. */
    @After fun limpiar() {
        abiertas.forEach { runCatching { it.close() } }
        servicios.forEach { runCatching { it.destroy() } } // Robolectric no los termina: ServicioHandy.actual quedaría
        // Se espera a que terminen: lo que quede en la cola del hilo principal se pierde al cambiar de prueba
        // (y con ello, por ejemplo, soltar el candado de Nucleo.cargar).
        Nucleo.ambito.coroutineContext.cancelChildren()
        repeat(200) { if (Nucleo.ambito.coroutineContext.job.children.none()) return@repeat; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        Nucleo.datos.value = null; Nucleo.conectado.value = false; Nucleo.disponible.value = false
        Nucleo.destino.value = null; ServicioHandy.estado.value = EstadoHandy()
        servidor?.parar()
    }
}
