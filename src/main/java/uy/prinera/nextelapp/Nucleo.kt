package uy.prinera.nextelapp

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/** Arma un JSONObject omitiendo valores null. */
fun obj(vararg p: Pair<String, Any?>): JSONObject =
    JSONObject().apply { p.forEach { (k, v) -> if (v != null) put(k, v) } }

/**
 * Núcleo: peticiones REST al servidor y socket en tiempo real, con el estado compartido de la app.
 */
object Nucleo {

    val servidor = MutableStateFlow(SERVIDOR_POR_DEFECTO)
    val token = MutableStateFlow<String?>(null)
    val datos = MutableStateFlow<Datos?>(null)
    val conectado = MutableStateFlow(false)
    val disponible = MutableStateFlow(false)
    val destino = MutableStateFlow<Destino?>(null)

    /** Último id visto por clave. Se guarda en las preferencias */
    val vistos = MutableStateFlow<Map<String, Long>>(emptyMap())

    /** Mensajes del servidor y fallos para informar */
    val errores = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Si la app está visible */
    private val visible = MutableStateFlow(false)

    /**
     * Thanks to SupervisorJob, a failing child does not cancel the others.
     */
    val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
    private var ws: WebSocket? = null
    private var bucle: Job? = null
    private lateinit var prefs: SharedPreferences

    /** Oyente de los mensajes del socket que el núcleo no maneja */
    var oyente: ((JSONObject) -> Unit)? = null
    fun iniciar(c: Context) {
        app = c
        prefs = c.getSharedPreferences("nextelapp", Context.MODE_PRIVATE)
        servidor.value = prefs.getString("servidor", null) ?: SERVIDOR_POR_DEFECTO
        token.value = prefs.getString("token", null)
        // Unreadable stored JSON yields an empty map.
        vistos.value = prefs.getString("vistos", null)
            ?.let { runCatching { JSONObject(it).let { o -> o.keys().asSequence().associateWith(o::getLong) } }.getOrNull() }
            ?: emptyMap()
        ambito.launch {
            // The socket runs only while there is a token and the app is visible or available.
            // distinctUntilChanged restarts the loop only when that pair changes, and each change
            // first tears down the old loop and socket.
            combine(token, visible, disponible) { t, v, d -> t to (v || d) }.distinctUntilChanged()
                .collect { (t, activo) ->
                    bucle?.cancel(); ws?.close(1000, null); ws = null; conectado.value = false
                    if (t != null && activo) bucle = launch { mantener(t) }
                }
        }
    }

    fun visible(v: Boolean) { visible.value = v }

    /**
     * This is stored as an int and counts as accepted only at POLITICA_VERSION or above.
     */
    var aceptoPrivacidad: Boolean
        get() = prefs.getInt("privacidad", 0) >= POLITICA_VERSION
        set(v) { prefs.edit().putInt("privacidad", if (v) POLITICA_VERSION else 0).apply() }

    var quiereDisponible: Boolean
        get() = prefs.getBoolean("disponible", true)
        set(v) { prefs.edit().putBoolean("disponible", v).apply() }

    fun guardarServidor(s: String) {
        servidor.value = normalizar(s)
        prefs.edit().putString("servidor", servidor.value).apply()
    }
    fun entrar(t: String) { prefs.edit().putString("token", t).apply(); token.value = t }
    fun olvidar() {
        ServicioHandy.parar(app)
        disponible.value = false
        prefs.edit().remove("token").remove("vistos").apply()
        // Clearing the token also stops the socket through the combine in iniciar.
        token.value = null; datos.value = null; vistos.value = emptyMap()
    }

    /** Anota el último id visto de una clave y lo guarda */
    fun visto(clave: String, id: Long) {
        // Ids only ever rise. Equal or lower ids are ignored, and a missing key counts as 0.
        if ((vistos.value[clave] ?: 0L) >= id) return
        vistos.value = vistos.value + (clave to id)
        prefs.edit().putString("vistos", JSONObject(vistos.value).toString()).apply()
    }

    private fun normalizar(s: String): String {
        val t = s.trim().trimEnd('/')
        return when {
            // An empty address stays empty.
            t.isEmpty() -> t
            t.startsWith("http://") || t.startsWith("https://") -> t
            else -> {
                // Sin esquema: localhost, nombres sin punto e IP van por http, el resto por https
                val host = t.substringBefore('/').substringBefore(':')
                val local = host == "localhost" || host.none { it == '.' } ||
                    host.all { it.isDigit() || it == '.' }
                if (local) "http://$t" else "https://$t"
            }
        }
    }

    /** Petición REST; lanza ApiError si falla. Un 401 con el token vigente cierra la sesión */
    suspend fun pedir(metodo: String, ruta: String, cuerpo: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            // The token is captured before the request, so a late 401 from a request made with an
            // older token does not end a newer session.
            val usado = token.value
            val req = try {
                Request.Builder().url(servidor.value + ruta)
            } catch (e: IllegalArgumentException) {
                throw ApiError(0, "Dirección del servidor inválida")
            }
            if (usado != null) req.header("Authorization", "Bearer $usado")
            // GET and a DELETE with no body send no body. Every other method sends at least "{}",
            // because OkHttp requires a body for POST, PUT and PATCH.
            req.method(metodo, if (metodo == "GET" || (metodo == "DELETE" && cuerpo == null)) null
                else (cuerpo ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
            try {
                http.newCall(req.build()).execute().use { resp ->
                    val texto = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // Solo si el token usado sigue siendo el vigente
                        if (resp.code == 401 && usado != null && usado == token.value)
                            withContext(Dispatchers.Main) { olvidar() }
                        // The message comes from the JSON "error" field. Otherwise it falls back
                        // to, for example, "Error 500".
                        val error = runCatching { JSONObject(texto).getString("error") }.getOrNull() ?: "Error ${resp.code}"
                        throw ApiError(resp.code, error)
                    }
                    texto
                }
            } catch (e: IOException) { throw ApiError(0, "Sin conexión con el servidor") }
        }

    /** Petición y, si sale bien, recarga de los datos. Los errores van por errores */
    fun hacer(metodo: String, ruta: String, cuerpo: JSONObject? = null, siFalla: () -> Unit = {}, ok: suspend (String) -> Unit = {}) {
        ambito.launch {
            // Data is reloaded only if the session is still open after ok.
            try { ok(pedir(metodo, ruta, cuerpo)); if (token.value != null) cargar() }
            catch (e: ApiError) { errores.tryEmit(e.message ?: "Error"); siFalla() }
        }
    }

    /** Recarga todos los datos del servidor, de a una carga por vez */
    private val cargando = Mutex()
    /**
     * Loads run one at a time, and a caller that has to wait still makes its own full load.
     */
    suspend fun cargar() = cargando.withLock {
        if (token.value == null) return@withLock
        val texto = try { pedir("GET", "/api/todo") } catch (e: ApiError) { return@withLock }
        val d = try { withContext(Dispatchers.Default) { json.decodeFromString<Datos>(texto) } }
                catch (e: ApiError) { return@withLock }
        // The token is checked again so that data loaded during a logout is not restored.
        if (token.value != null) datos.value = d
    }

    /** Envía por el socket; false si no hay conexión */
    fun enviar(o: JSONObject): Boolean = ws?.send(o.toString()) ?: false
    /** Oyente de los mensajes binarios (audio) del socket */
    var oyenteAudio: ((ByteArray) -> Unit)? = null
    fun enviarAudio(b: ByteString): Boolean = ws?.send(b) ?: false

    /** Mantiene el socket abierto, reconectando con espera creciente */
    private suspend fun mantener(t: String) {
        // The wait between reconnects goes 500, 1000, 2000, 4000, then stays at 5000 ms.
        var pausa = 500L
        while (true) {
            val fin = CompletableDeferred<Unit>()
            val s = try {
                http.newWebSocket(
                    Request.Builder().url(servidor.value.replaceFirst("http", "ws") + "/ws").build(),
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            // The token goes in the first message, not in a header.
                            webSocket.send(JSONObject().put("t", "hola").put("token", t).toString())
                        }
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                            ambito.launch {
                                // Messages from a socket that has since been replaced are dropped.
                                // The check runs on the main thread, where ws is assigned.
                                if (webSocket != ws) return@launch
                                when (m.optString("t")) {
                                    "cambio", "presencia" -> cargar()
                                    "contacto" -> { Avisos.contacto(m.optString("alias")); cargar() }
                                    "listo" -> { pausa = 500; conectado.value = true; cargar() }
                                    "mensaje" -> Avisos.mensaje(m)
                                    else -> oyente?.invoke(m)
                                }
                            }
                        }
                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            // This is called on OkHttp's socket thread, not on the main thread.
                            oyenteAudio?.invoke(bytes.toByteArray())
                        }
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); fin.complete(Unit) }
                        override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) { fin.complete(Unit) }
                    })
            } catch (e: IllegalArgumentException) { return } // servidor con formato inválido
            ws = s
            // The socket is cancelled even when the loop itself is cancelled, so it never outlives
            // the loop.
            try { fin.await() } finally { s.cancel() }
            conectado.value = false
            // Listeners learn about the disconnection, and the data is reloaded.
            oyente?.invoke(JSONObject().put("t", "desconectado"))
            cargar()
            delay(pausa); pausa = (pausa * 2).coerceAtMost(5000)
        }
    }

    const val PAGINA_DESCARGA = "https://servidor.example"
    const val SERVIDOR_POR_DEFECTO = "https://servidor.example"
    lateinit var app: Context
}
