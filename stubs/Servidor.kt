/*
 * Reemplazo del servidor de la app (stand-in): el servidor real no se puede tener acá. Sirve el contrato
 * que la app usa (REST bajo /api y el socket /ws) sobre MockWebServer de OkHttp, con el estado en memoria:
 * usuarios (PIN con sal y hash), tokens, contactos, bloqueos, grupos, mensajes, tickets, y los turnos del
 * handy con su voz. Solo para las pruebas y para probar la app a mano; no va en la app.
 */
package uy.prinera.nextelapp.stubs

import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

/** Error de la API: código HTTP y texto para {"error": ...}. */
class Fallo(val codigo: Int, texto: String) : Exception(texto)

class Servidor(
    /** Cuánto puede durar un turno del handy antes de "ptt_fin". */
    val limiteTurnoMs: Long = 60_000,
) {
    class Usuario(val id: Long, val alias: String, val sal: ByteArray, val hash: ByteArray)
    class Grupo(val id: Long, val nombre: String, val creador: Long, val miembros: MutableSet<Long>)
    class Mensaje(val id: Long, val de: Long, val para: Long?, val grupo: Long?, val texto: String, val fecha: Long, val clientId: String)
    class Ticket(val id: Long, val usuario: Long, val tipo: String, val texto: String, val creado: Long,
                 var resuelto: Boolean = false, var respuesta: String? = null, var respondido: Long? = null)
    /** Un turno del handy: quien habla, a quiénes y en qué canal. */
    class Turno(val canal: String, val quien: Long, val oyentes: Set<Long>, val grupo: Long?, var corte: ScheduledFuture<*>? = null)

    private var ultimoId = 0L
    private fun nuevoId() = ++ultimoId
    private val usuarios = mutableMapOf<Long, Usuario>()
    private val tokens = mutableMapOf<String, Long>()
    private val contactos = mutableMapOf<Long, MutableSet<Long>>()
    private val bloqueos = mutableMapOf<Long, MutableSet<Long>>()
    private val grupos = mutableMapOf<Long, Grupo>()
    private val mensajes = mutableListOf<Mensaje>()
    val tickets = mutableListOf<Ticket>()
    private val sockets = mutableMapOf<Long, MutableSet<WebSocket>>()
    private val turnos = mutableMapOf<String, Turno>()
    private val reloj = Executors.newSingleThreadScheduledExecutor { Thread(it, "servidor-turnos").apply { isDaemon = true } }
    private val web = MockWebServer()
    private val azar = SecureRandom()

    val puerto get() = web.port

    fun iniciar(puerto: Int = 0, host: String = "127.0.0.1"): Servidor {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = atender(request)
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.SEVERE // sin avisos por cada conexión
        web.start(InetAddress.getByName(host), puerto)
        return this
    }

    fun parar() { web.shutdown(); reloj.shutdownNow() }

    // --- HTTP ----------------------------------------------------------------

    private fun atender(r: RecordedRequest): MockResponse {
        val ruta = r.requestUrl?.encodedPath ?: ""
        if (ruta == "/ws") return MockResponse().withWebSocketUpgrade(Oyente())
        return try {
            val cuerpo = r.body.readUtf8().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
            val res = synchronized(this) { api(r.method ?: "GET", ruta, cuerpo, r.getHeader("Authorization")) }
            MockResponse().setHeader("Content-Type", "application/json").setBody(res.toString())
        } catch (f: Fallo) {
            MockResponse().setResponseCode(f.codigo).setHeader("Content-Type", "application/json")
                .setBody(buildJsonObject { put("error", f.message) }.toString())
        } catch (e: Exception) {
            MockResponse().setResponseCode(400).setBody(buildJsonObject { put("error", "Pedido inválido") }.toString())
        }
    }

    private fun JsonObject.texto(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.numero(k: String) = (this[k] as? JsonPrimitive)?.longOrNull

    private fun api(metodo: String, ruta: String, c: JsonObject, auth: String?): JsonElement {
        val p = ruta.removePrefix("/api/").split('/')
        when ("$metodo ${p[0]}") {
            "POST registro" -> return registro(c.texto("alias") ?: "", c.texto("pin") ?: "")
            "POST login" -> return login(c.texto("alias") ?: "", c.texto("pin") ?: "")
        }
        val yo = auth?.removePrefix("Bearer ")?.let { tokens[it] } ?: throw Fallo(401, "Sesión vencida")
        val id = p.getOrNull(1)?.toLongOrNull()
        return when {
            metodo == "GET" && ruta == "/api/todo" -> todo(yo)
            metodo == "POST" && ruta == "/api/mensajes" -> mensaje(yo, c)
            metodo == "POST" && ruta == "/api/contactos" -> agregarContacto(yo, c.texto("alias") ?: "")
            metodo == "DELETE" && p[0] == "contactos" && id != null -> quitarContacto(yo, id)
            metodo == "POST" && ruta == "/api/bloqueos" -> bloquear(yo, c.numero("id") ?: throw Fallo(400, "Falta el contacto"))
            metodo == "DELETE" && p[0] == "bloqueos" && id != null -> desbloquear(yo, id)
            metodo == "POST" && ruta == "/api/grupos" -> nuevoGrupo(yo, c.texto("nombre")?.trim() ?: "")
            metodo == "POST" && p[0] == "grupos" && id != null && p.getOrNull(2) == "miembros" -> agregarMiembro(yo, id, c.texto("alias") ?: "")
            metodo == "DELETE" && p[0] == "grupos" && id != null && p.getOrNull(2) == "yo" -> salirDelGrupo(yo, id)
            metodo == "GET" && ruta == "/api/tickets" -> JsonArray(tickets.filter { it.usuario == yo }.map { ticketJson(it) })
            metodo == "POST" && ruta == "/api/tickets" -> nuevoTicket(yo, c.texto("tipo") ?: "", c.texto("texto")?.trim() ?: "")
            metodo == "DELETE" && ruta == "/api/cuenta" -> borrarCuenta(yo)
            else -> throw Fallo(404, "No existe")
        }
    }

    private fun ok() = buildJsonObject { put("ok", true) }

    private fun hash(pin: String, sal: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pin.toCharArray(), sal, 10_000, 256)).encoded

    private fun token(u: Long): JsonElement {
        val t = ByteArray(24).also(azar::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        tokens[t] = u
        return buildJsonObject { put("token", t) }
    }

    private fun porAlias(alias: String) = usuarios.values.firstOrNull { it.alias == alias.trim().lowercase() }

    private fun registro(alias: String, pin: String): JsonElement {
        val a = alias.trim().lowercase()
        if (a.length < 3 || pin.length < 4) throw Fallo(400, "Alias de 3 letras o más y PIN de 4 a 8 números")
        if (porAlias(a) != null) throw Fallo(409, "Ese alias ya existe")
        val sal = ByteArray(16).also(azar::nextBytes)
        val u = Usuario(nuevoId(), a, sal, hash(pin, sal))
        usuarios[u.id] = u
        return token(u.id)
    }

    private fun login(alias: String, pin: String): JsonElement {
        val u = porAlias(alias)
        if (u == null || !hash(pin, u.sal).contentEquals(u.hash)) throw Fallo(401, "Alias o PIN incorrectos")
        return token(u.id)
    }

    private fun enLinea(u: Long) = sockets[u].orEmpty().isNotEmpty()
    private fun contactoJson(u: Long) = buildJsonObject {
        put("id", u); put("alias", usuarios[u]?.alias ?: "?"); put("en_linea", enLinea(u))
    }
    private fun ticketJson(t: Ticket) = buildJsonObject {
        put("id", t.id); put("tipo", t.tipo); put("texto", t.texto); put("creado", t.creado)
        put("resuelto", t.resuelto); put("respuesta", t.respuesta); put("respondido", t.respondido)
    }

    private fun todo(yo: Long): JsonElement {
        val misGrupos = grupos.values.filter { yo in it.miembros }
        return buildJsonObject {
            put("yo", buildJsonObject { put("id", yo); put("alias", usuarios.getValue(yo).alias) })
            put("ahora", System.currentTimeMillis())
            put("contactos", JsonArray(contactos[yo].orEmpty().sorted().map(::contactoJson)))
            put("grupos", JsonArray(misGrupos.map { g ->
                buildJsonObject {
                    put("id", g.id); put("nombre", g.nombre); put("creador", g.creador)
                    put("miembros", JsonArray(g.miembros.sorted().map(::contactoJson)))
                }
            }))
            put("mensajes", JsonArray(mensajes.filter { m ->
                if (m.grupo != null) misGrupos.any { it.id == m.grupo } else m.de == yo || m.para == yo
            }.map { m ->
                buildJsonObject {
                    put("id", m.id); put("de", m.de); put("alias", usuarios[m.de]?.alias ?: "?")
                    put("para", m.para); put("grupo_id", m.grupo); put("texto", m.texto); put("fecha", m.fecha)
                }
            }))
            put("bloqueados", JsonArray(bloqueos[yo].orEmpty().sorted().map(::contactoJson)))
        }
    }

    private fun sonContactos(a: Long, b: Long) = contactos[a]?.contains(b) == true
    private fun bloqueado(a: Long, b: Long) = bloqueos[a]?.contains(b) == true || bloqueos[b]?.contains(a) == true

    private fun mensaje(yo: Long, c: JsonObject): JsonElement {
        val texto = c.texto("texto")?.trim().orEmpty()
        if (texto.isEmpty()) throw Fallo(400, "El mensaje está vacío")
        val clientId = c.texto("client_id") ?: throw Fallo(400, "Falta client_id")
        mensajes.firstOrNull { it.de == yo && it.clientId == clientId }?.let { return buildJsonObject { put("id", it.id) } }
        val para = c.numero("para"); val gid = c.numero("grupo")
        val g = gid?.let { grupos[it] }
        val a = when {
            g != null && yo in g.miembros -> g.miembros - yo
            gid == null && para != null && sonContactos(yo, para) && !bloqueado(yo, para) -> setOf(para)
            else -> throw Fallo(403, "No le podés escribir")
        }
        val m = Mensaje(nuevoId(), yo, if (g == null) para else null, g?.id, texto, System.currentTimeMillis(), clientId)
        mensajes += m
        enviar(a, buildJsonObject {
            put("t", "mensaje"); put("de", yo); put("alias", usuarios.getValue(yo).alias)
            put("grupo", g?.id); put("nombre", g?.nombre); put("texto", texto)
        })
        cambio(a + yo)
        return buildJsonObject { put("id", m.id) }
    }

    private fun agregarContacto(yo: Long, alias: String): JsonElement {
        val otro = porAlias(alias) ?: throw Fallo(404, "No existe ese alias")
        if (otro.id == yo) throw Fallo(400, "Ese alias es el tuyo")
        if (bloqueado(yo, otro.id)) throw Fallo(403, "No podés agregar a ese alias")
        if (!sonContactos(yo, otro.id)) {
            contactos.getOrPut(yo) { mutableSetOf() } += otro.id
            contactos.getOrPut(otro.id) { mutableSetOf() } += yo
            enviar(setOf(otro.id), buildJsonObject { put("t", "contacto"); put("alias", usuarios.getValue(yo).alias) })
            cambio(setOf(yo, otro.id))
        }
        return ok()
    }

    private fun separar(a: Long, b: Long) {
        contactos[a]?.remove(b); contactos[b]?.remove(a)
    }

    private fun quitarContacto(yo: Long, otro: Long): JsonElement {
        separar(yo, otro); cambio(setOf(yo, otro)); return ok()
    }

    private fun bloquear(yo: Long, otro: Long): JsonElement {
        if (otro !in usuarios) throw Fallo(404, "No existe ese contacto")
        separar(yo, otro)
        bloqueos.getOrPut(yo) { mutableSetOf() } += otro
        cambio(setOf(yo, otro)); return ok()
    }

    private fun desbloquear(yo: Long, otro: Long): JsonElement {
        bloqueos[yo]?.remove(otro); cambio(setOf(yo)); return ok()
    }

    private fun nuevoGrupo(yo: Long, nombre: String): JsonElement {
        if (nombre.isEmpty()) throw Fallo(400, "El grupo necesita un nombre")
        val g = Grupo(nuevoId(), nombre, yo, mutableSetOf(yo))
        grupos[g.id] = g
        cambio(setOf(yo))
        return buildJsonObject { put("id", g.id) }
    }

    private fun agregarMiembro(yo: Long, gid: Long, alias: String): JsonElement {
        val g = grupos[gid]?.takeIf { yo in it.miembros } ?: throw Fallo(404, "No existe ese grupo")
        if (g.creador != yo) throw Fallo(403, "Solo quien creó el grupo agrega miembros")
        val otro = porAlias(alias)?.takeIf { sonContactos(yo, it.id) } ?: throw Fallo(404, "Ese alias no es tu contacto")
        g.miembros += otro.id
        cambio(g.miembros); return ok()
    }

    private fun salirDelGrupo(yo: Long, gid: Long): JsonElement {
        val g = grupos[gid]?.takeIf { yo in it.miembros } ?: throw Fallo(404, "No existe ese grupo")
        g.miembros -= yo
        if (g.miembros.isEmpty()) grupos.remove(gid)
        cambio(g.miembros + yo); return ok()
    }

    private fun nuevoTicket(yo: Long, tipo: String, texto: String): JsonElement {
        if (tipo.isEmpty() || texto.length < 5) throw Fallo(400, "Elegí un tipo y escribí al menos 5 letras")
        val t = Ticket(nuevoId(), yo, tipo, texto, System.currentTimeMillis())
        tickets += t
        return ticketJson(t)
    }

    private fun borrarCuenta(yo: Long): JsonElement {
        val tocados = contactos[yo].orEmpty() + grupos.values.filter { yo in it.miembros }.flatMap { it.miembros }
        contactos.remove(yo)?.forEach { contactos[it]?.remove(yo) }
        grupos.values.forEach { it.miembros -= yo }
        grupos.values.removeIf { it.miembros.isEmpty() }
        mensajes.removeIf { it.de == yo || it.para == yo }
        bloqueos.remove(yo); bloqueos.values.forEach { it -= yo }
        tokens.values.removeIf { it == yo }
        usuarios.remove(yo)
        sockets.remove(yo)?.forEach { it.close(1000, null) }
        cambio(tocados - yo)
        return ok()
    }

    // --- Socket --------------------------------------------------------------

    private fun enviar(a: Collection<Long>, o: JsonObject) {
        val t = o.toString()
        a.forEach { u -> sockets[u]?.forEach { it.send(t) } }
    }

    private fun cambio(a: Collection<Long>) = enviar(a, buildJsonObject { put("t", "cambio") })

    /** Contactos y compañeros de grupo: a quiénes les importa si [u] está en línea. */
    private fun allegados(u: Long) = contactos[u].orEmpty() + grupos.values.filter { u in it.miembros }.flatMap { it.miembros } - u

    private fun presencia(u: Long) = enviar(allegados(u), buildJsonObject { put("t", "presencia"); put("id", u) })

    /** Un socket: hasta el "hola" con token válido no es de nadie. */
    private inner class Oyente : WebSocketListener() {
        private var yo: Long? = null

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Servidor) {
            val m = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return@synchronized
            val u = yo
            when {
                u == null && m.texto("t") == "hola" -> {
                    val t = tokens[m.texto("token")] ?: run { webSocket.close(4001, "token"); return@synchronized }
                    yo = t
                    val nuevo = !enLinea(t)
                    sockets.getOrPut(t) { mutableSetOf() } += webSocket
                    webSocket.send(buildJsonObject { put("t", "listo") }.toString())
                    if (nuevo) presencia(t)
                }
                u != null && m.texto("t") == "ptt" ->
                    if ((m["on"] as? JsonPrimitive)?.booleanOrNull == true) pedirTurno(u, webSocket, m.numero("a"), m.numero("g"))
                    else terminarTurno(u)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val u = yo ?: return
            val a = synchronized(this@Servidor) { turnos.values.firstOrNull { it.quien == u }?.oyentes.orEmpty().flatMap { sockets[it].orEmpty() } }
            a.forEach { it.send(bytes) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); cerrado(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = cerrado(webSocket)

        private fun cerrado(webSocket: WebSocket) = synchronized(this@Servidor) {
            val u = yo ?: return@synchronized
            yo = null
            sockets[u]?.remove(webSocket)
            if (!enLinea(u)) { terminarTurno(u); presencia(u) }
        }
    }

    // --- Handy ---------------------------------------------------------------

    private fun pedirTurno(yo: Long, ws: WebSocket, a: Long?, g: Long?) {
        val grupo = g?.let { grupos[it] }
        val (canal, otros) = when {
            grupo != null && yo in grupo.miembros -> "g${grupo.id}" to grupo.miembros - yo
            g == null && a != null && sonContactos(yo, a) && !bloqueado(yo, a) -> "u${minOf(yo, a)}-${maxOf(yo, a)}" to setOf(a)
            else -> { ws.send(no("No podés hablar con ese contacto")); return }
        }
        val oyentes = otros.filter(::enLinea).toSet()
        when {
            turnos[canal]?.let { it.quien != yo } == true -> ws.send(no("Está hablando otro"))
            oyentes.isEmpty() -> ws.send(no("No hay nadie conectado"))
            else -> {
                terminarTurno(yo)
                val t = Turno(canal, yo, oyentes, grupo?.id)
                turnos[canal] = t
                t.corte = reloj.schedule({
                    synchronized(this) {
                        if (turnos[canal] === t) { enviar(setOf(yo), buildJsonObject { put("t", "ptt_fin") }); terminarTurno(yo) }
                    }
                }, limiteTurnoMs, TimeUnit.MILLISECONDS)
                ws.send(buildJsonObject { put("t", "ptt_ok") }.toString())
                enviar(oyentes, habla(t, true))
            }
        }
    }

    private fun no(motivo: String) = buildJsonObject { put("t", "ptt_no"); put("motivo", motivo) }.toString()

    private fun habla(t: Turno, on: Boolean) = buildJsonObject {
        put("t", "habla"); put("on", on); put("id", t.quien); put("alias", usuarios[t.quien]?.alias ?: "?")
        put("g", t.grupo?.let(::JsonPrimitive) ?: JsonNull)
    }

    private fun terminarTurno(yo: Long) {
        val t = turnos.values.firstOrNull { it.quien == yo } ?: return
        turnos.remove(t.canal)
        t.corte?.cancel(false)
        enviar(t.oyentes, habla(t, false))
    }
}

/** Arranca el reemplazo solo: puerto y dirección por NEXTRA_PUERTO y NEXTRA_HOST (8080 en 127.0.0.1). */
fun main() {
    val host = System.getenv("NEXTRA_HOST") ?: "127.0.0.1"
    val s = Servidor().iniciar(System.getenv("NEXTRA_PUERTO")?.toInt() ?: 8080, host)
    println("Servidor de reemplazo en http://$host:${s.puerto} (Ctrl+C para parar)")
    Thread.currentThread().join()
}
