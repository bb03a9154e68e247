package uy.prinera.nextelapp

import android.view.KeyEvent
import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

// --- LA PALETA DEL APARATO ---
val Fondo      = Color(0xFFFFFFFF) // Pantalla
val Carcasa    = Color(0xFFFFEFE6) // Cara del telefono: barras y dialogos
val Cristal    = Color(0xFFFFF8F4) // Fondo del LCD
val Naranja    = Color(0xFFFD5501) // Color principal
/**
 * Same orange as Naranja, with alpha 0x99 (153 of 255, about 60%).
 */
val NaranjaTenue = Color(0x99FD5501) // Naranja para rotulos y marcos
val Tinta      = Color(0xFF2A2522) // Texto normal
val Rojo       = Color(0xFFD93025) // Peligro: lo que no se puede deshacer
val Verde      = Color(0xFF1E9E4A) // Encendido

val Esquina = RoundedCornerShape(10.dp)

// Los mismos colores con los nombres en minúscula con que los leen las pantallas;
// sombra es el color de los rótulos y acento el principal. JvmName: si no, en la
// JVM los dos se leerían con el mismo getter (getFondo).
@get:JvmName("fondoMin") val fondo = Fondo
@get:JvmName("carcasaMin") val carcasa = Carcasa
@get:JvmName("cristalMin") val cristal = Cristal
@get:JvmName("naranjaMin") val naranja = Naranja
@get:JvmName("naranjaTenueMin") val naranjaTenue = NaranjaTenue
@get:JvmName("tintaMin") val tinta = Tinta
@get:JvmName("rojoMin") val rojo = Rojo
@get:JvmName("verdeMin") val verde = Verde
@get:JvmName("esquinaMin") val esquina = Esquina
@get:JvmName("sombraMin") val sombra = NaranjaTenue
@get:JvmName("acentoMin") val acento = Naranja

@Composable
fun Tema(contenido: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Naranja,
            background = Fondo, surface = Fondo,
            onPrimary = Fondo, onSurface = Tinta, onBackground = Tinta,
            onSurfaceVariant = Tinta,
            outline = Naranja,
            surfaceContainerHigh = Carcasa
        ),
        content = contenido
    )
}

// --- TEXTO ---
// Tres letras: monospace para lo del LCD, serif cursiva en negrita para los
// titulos y sans serif para el resto.
@Composable
fun Letra(
    t: String,
    m: Modifier = Modifier,
    tam: Int = 16,
    peso: FontWeight = FontWeight.Normal,
    color: Color = Tinta,
    lcd: Boolean = false,    // Monospace: el dialogo y los botones
    titulo: Boolean = false, // Serif cursiva en negrita
    lineas: Int = Int.MAX_VALUE,
    centro: Boolean = false
) = Text(
    text = t,
    modifier = m,
    color = color,
    fontSize = tam.sp,
    fontWeight = if (titulo) FontWeight.Bold else peso,
    fontFamily = if (lcd) FontFamily.Monospace else if (titulo) FontFamily.Serif else FontFamily.SansSerif,
    fontStyle = if (titulo) FontStyle.Italic else FontStyle.Normal,
    textAlign = if (centro) TextAlign.Center else null,
    lineHeight = (tam * 1.3).sp,
    // Si no entra en las lineas permitidas: ...
    overflow = TextOverflow.Ellipsis,
    maxLines = lineas
)

// --- BOTON --- la tecla del aparato: cajita de esquinas redondeadas,
// rellena si es el principal y hueca si es secundario.
@Composable
fun Boton(
    t: String,
    m: Modifier = Modifier,
    activo: Boolean = true,
    hueco: Boolean = false,
    peligro: Boolean = false, // El color de las cosas sin vuelta atras
    alTocar: () -> Unit
) {
    // Red also applies to hollow buttons, in the border and the text.
    val c = if (peligro) Rojo else Naranja
    Box(
        modifier = m
            .heightIn(min = 50.dp)
            .clip(Esquina)
            .then(
                if (hueco) Modifier.border(2.dp, c.copy(alpha = if (activo) 1f else 0.35f), Esquina)
                else Modifier.background(c.copy(alpha = if (activo) 1f else 0.35f))
            )
            .clickable(enabled = activo, onClick = alTocar)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // A hollow button writes its text in the border color; a filled one writes it in Fondo
        // over the fill.
        Letra(
            t.uppercase(), tam = 15, peso = FontWeight.Bold, lcd = true, centro = true,
            color = if (hueco) c else Fondo
        )
    }
}

// --- CAMPO --- la etiqueta arriba y abajo solo la raya para escribir.
@Composable
fun Campo(
    rotulo: String,
    v: String,
    m: Modifier = Modifier,
    pin: Boolean = false,
    alias: Boolean = false,
    lineas: Int = 1,
    foco: Boolean = false, // Pide el foco al aparecer
    cambia: (String) -> Unit
) {
    val pedido = remember { FocusRequester() }
    if (foco) LaunchedEffect(pedido) { pedido.requestFocus() }
    Column(modifier = m.padding(vertical = 6.dp)) {
        Letra(rotulo, tam = 13, color = NaranjaTenue, lcd = true)
        BasicTextField(
            value = v,
            onValueChange = remember(cambia, pin, alias) {
                {
                    // Filters run on every change, pasting included, and the limit is applied
                    // after filtering. For example, the PIN "12a34" becomes "1234", and the alias
                    // "Ana.B_1!" becomes "ana.b_1". isLetterOrDigit also accepts non-ASCII
                    // letters.
                    cambia(when {
                        // PIN: solo digitos, hasta 8.
                        pin -> it.filter(Char::isDigit).take(8)
                        // Alias: minusculas, letras, digitos, punto y guion bajo; hasta 20.
                        alias -> it.lowercase().filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' }.take(20)
                        // Texto libre: hasta 2000.
                        else -> it.take(2000)
                    })
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(pedido)
                .drawBehind { drawLine(Naranja, Offset(0f, size.height), Offset(size.width, size.height), 2.dp.toPx()) }
                .padding(vertical = 10.dp),
            textStyle = TextStyle(color = Naranja, fontSize = 20.sp, fontFamily = FontFamily.Monospace),
            // El alias va sin autocorreccion ni mayusculas automaticas.
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = !alias,
                capitalization = if (alias || pin) KeyboardCapitalization.None else KeyboardCapitalization.Sentences,
                keyboardType = when {
                    pin -> KeyboardType.NumberPassword
                    // The keyboard type is only a hint; the alias filter above is what decides
                    // which characters are kept.
                    alias -> KeyboardType.Ascii
                    else -> KeyboardType.Text
                }
            ),
            // Una linea, o hasta 5 si se pidio mas de una.
            singleLine = lineas == 1,
            maxLines = if (lineas == 1) 1 else 5,
            visualTransformation = if (pin) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Naranja)
        )
    }
}

// --- PANTALLITA --- el LCD: un recuadro con borde tenue.
@Composable
fun Pantallita(
    m: Modifier = Modifier,
    contenido: @Composable ColumnScope.() -> Unit
) = Column(
    modifier = m
        .clip(Esquina)
        .background(Cristal)
        .border(1.dp, NaranjaTenue, Esquina)
        .padding(horizontal = 14.dp, vertical = 10.dp),
    content = contenido
)

// --- PUNTO --- un led de estado: verde encendido, apagado solo el borde naranja.
@Composable
fun Punto(encendido: Boolean, m: Modifier = Modifier) = Box(
    modifier = m
        .size(10.dp)
        .clip(RoundedCornerShape(50))
        .then(
            if (encendido) Modifier.background(Verde)
            else Modifier.border(1.dp, NaranjaTenue, RoundedCornerShape(50))
        )
)

// --- PARLANTE --- la marca de quien habla: verde mientras suena, apagado solo el borde.
@Composable
fun Parlante(activo: Boolean, m: Modifier = Modifier) = Box(
    modifier = m
        .semantics { contentDescription = if (activo) "habla" else "callado" }
        .clip(Esquina)
        .then(if (activo) Modifier.background(Verde) else Modifier.border(1.dp, NaranjaTenue, Esquina))
)

// La tecla de bajar volumen hace de handy: apretar transmite y soltar corta.
// Mientras el nucleo esta disponible la tecla se da por consumida.
fun teclaHandy(e: KeyEvent) = if (e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && Nucleo.disponible.value) {
    // Holding the key sends repeated ACTION_DOWN events; only the first, with repeatCount 0,
    // starts a transmission. Any other action, such as ACTION_UP, calls soltar.
    if (e.action == KeyEvent.ACTION_DOWN) { if (e.repeatCount == 0) ServicioHandy.pulsar() }
    else ServicioHandy.soltar()
    // Returning true consumes the key, so the system does not also change the volume while the
    // nucleo is available.
    true
} else false

// Los dialogos tienen ventana propia: se envuelve su callback mientras el
// dialogo existe para que la tecla del handy tambien funcione ahi.
@Composable
private fun TeclaEnDialogo() {
    // If the view is not inside a dialog window, nothing is wrapped and the handy key is left to
    // whatever window is handling keys.
    val w = (LocalView.current.parent as? DialogWindowProvider)?.window ?: return
    // Keyed on the window, so a new window gets its own wrapper and the old one is restored.
    DisposableEffect(w) {
        val fondo = w.callback
        // Only dispatchKeyEvent is overridden; `by fondo` forwards every other Window.Callback
        // method to the dialog's own callback. teclaHandy is asked first, so a volume-down it
        // consumes never reaches the dialog.
        w.callback = object : Window.Callback by fondo {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                teclaHandy(event) || fondo.dispatchKeyEvent(event)
        }
        // Puts the dialog's own callback back when the dialog leaves composition, so the wrapper
        // does not outlive it.
        onDispose { w.callback = fondo }
    }
}

// --- HOJA --- dialogo a pantalla completa: barra con el titulo, los extras y
// CERRAR, y abajo el contenido.
@Composable
fun Hoja(
    titulo: String,
    cerrar: () -> Unit,
    extra: @Composable RowScope.() -> Unit = {},
    contenido: @Composable ColumnScope.() -> Unit
) = Dialog(
    onDismissRequest = cerrar,
    // Ancho completo en vez del ancho de dialogo de la plataforma.
    properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = true)
) {
    TeclaEnDialogo()
    // imePadding keeps the content above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(Fondo).imePadding()) {
        // Barra: titulo, extras y CERRAR.
        Row(
            Modifier.fillMaxWidth().background(Carcasa).padding(start = 18.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title only the leftover width, so the extras and CERRAR keep
            // their size and a long title is cut to one line with an ellipsis.
            Letra(titulo, tam = 24, color = Naranja, titulo = true, lineas = 1, m = Modifier.weight(1f))
            extra()
            Box(
                Modifier
                    .heightIn(min = 48.dp)
                    .clickable(onClick = cerrar)
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Letra("CERRAR", tam = 14, peso = FontWeight.Bold, lcd = true, color = Tinta)
            }
        }
        contenido()
    }
}

// --- CONFIRMAR --- pregunta antes de hacer algo: el si cierra y hace, el No
// solo cierra.
@Composable
fun Confirmar(
    pregunta: String,
    si: String,
    cerrar: () -> Unit,
    peligro: Boolean = false,
    hacer: () -> Unit
) = Dialog(onDismissRequest = cerrar) {
    TeclaEnDialogo()
    Column(
        modifier = Modifier
            .clip(Esquina)
            .background(Carcasa)
            .border(2.dp, Naranja, Esquina)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Letra(pregunta, tam = 18)
        // cerrar runs before hacer, so the dialog is closed before the action starts.
        Boton(si, Modifier.fillMaxWidth(), peligro = peligro, alTocar = remember(cerrar, hacer) { { cerrar(); hacer() } })
        Boton("No", Modifier.fillMaxWidth(), hueco = true, alTocar = cerrar)
    }
}

// --- OPCIONES --- un titulo y un boton por accion; las peligrosas van
// rellenas en rojo, las demas huecas.
@Composable
fun Opciones(titulo: String, cerrar: () -> Unit, vararg acciones: Triple<String, Boolean, () -> Unit>) =
    Dialog(onDismissRequest = cerrar) {
        TeclaEnDialogo()
        Column(
            modifier = Modifier
                .clip(Esquina)
                .background(Carcasa)
                .border(2.dp, Naranja, Esquina)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Letra(titulo, tam = 20, color = Naranja, titulo = true)
            // Buttons follow the order of the vararg, each a (text, dangerous, action) triple, and
            // Cancelar always comes last.
            acciones.forEach { (texto, peligro, hacer) ->
                Boton(texto, Modifier.fillMaxWidth(), peligro = peligro, hueco = !peligro,
                    alTocar = remember(cerrar, hacer) { { cerrar(); hacer() } })
            }
            Boton("Cancelar", Modifier.fillMaxWidth(), hueco = true, alTocar = cerrar)
        }
    }

// --- PEDIR --- pide un texto en un dialogo; el boton se activa cuando hay
// algo escrito y entrega el texto sin espacios en los bordes.
@Composable
fun Pedir(
    titulo: String, rotulo: String, boton: String, alias: Boolean = false,
    cerrar: () -> Unit, listo: (String) -> Unit
) = Dialog(onDismissRequest = cerrar) {
    TeclaEnDialogo()
    // Starts empty each time the dialog enters composition.
    var v by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .clip(Esquina)
            .background(Carcasa)
            .border(2.dp, Naranja, Esquina)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Letra(titulo, tam = 22, color = Naranja, titulo = true)
        Campo(rotulo, v, alias = alias) { v = it }
        // Text that is only spaces keeps the button off, so listo never receives an empty string
        // after trim.
        Boton(boton, Modifier.fillMaxWidth(), activo = v.isNotBlank(),
            alTocar = remember(listo) { { listo(v.trim()) } })
        Boton("Cancelar", Modifier.fillMaxWidth(), hueco = true, alTocar = cerrar)
    }
}
