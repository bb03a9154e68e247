/*
 * Compresses 16-bit mono PCM into 4-bit IMA ADPCM blocks and expands them back. Codificador
 * carries pred and idx across calls and writes them into each block's header, and decodificar
 * starts from that header, so any block decodes without the ones before it.
 */
package uy.prinera.nextelapp

// ADPCM IMA de 4 bits por muestra.
object Adpcm {
    private val INDICE = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)
    private val PASO = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
        37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143,
        157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
        544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
        1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428,
        4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
        12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
        29794, 32767
    )

    // PCM16 mono -> ADPCM. El estado sigue de un bloque al siguiente y cada
    // bloque lleva un header de 4 bytes (pred little-endian + índice).
    class Codificador {
        private var pred = 0
        private var idx = 0

        // Encodes the first n samples into 4 header bytes plus one byte per two samples, so n=5
        // gives 7 bytes; byte 3 stays zero.
        fun codificar(pcm: ShortArray, n: Int): ByteArray {
            val out = ByteArray(4 + (n + 1) / 2)
            out[0] = pred.toByte()
            out[1] = (pred shr 8).toByte()
            out[2] = idx.toByte()
            for (i in 0 until n) {
                var diff = pcm[i] - pred
                var code = 0
                if (diff < 0) { code = 8; diff = -diff }
                // Example: with PASO[idx]=7 and diff=10, d starts at 0, bit 4 takes 7 and bit 2
                // takes 3, so code=6, d=10, pred rises by 10 and idx moves by INDICE[6]=6.
                var d = PASO[idx] shr 3
                if (diff >= PASO[idx]) { code = code or 4; diff -= PASO[idx]; d += PASO[idx] }
                if (diff >= PASO[idx] shr 1) { code = code or 2; diff -= PASO[idx] shr 1; d += PASO[idx] shr 1 }
                if (diff >= PASO[idx] shr 2) { code = code or 1; d += PASO[idx] shr 2 }
                // Rebuilding pred exactly as decodificar does keeps both sides on the same
                // prediction.
                pred = (if (code and 8 != 0) pred - d else pred + d).coerceIn(-32768, 32767)
                idx = (idx + INDICE[code and 7]).coerceIn(0, 88)
                // Even samples fill the low nibble and odd ones go into the high nibble.
                out[4 + i / 2] = if (i % 2 == 0) code.toByte()
                                 else (out[4 + i / 2].toInt() or (code shl 4)).toByte()
            }
            return out
        }
    }

    // ADPCM -> PCM16 mono
    fun decodificar(b: ByteArray): ShortArray {
        if (b.size < 5) return ShortArray(0)
        // b[1] is not masked, so its sign carries and pred comes back as a signed 16-bit value.
        var pred = (b[0].toInt() and 0xff) or (b[1].toInt() shl 8)
        var idx = b[2].toInt().coerceIn(0, 88)
        return ShortArray((b.size - 4) * 2) { i ->
            val nibble = b[4 + i / 2].toInt().let { if (i % 2 == 0) it and 0xf else (it shr 4) and 0xf }
            val paso = PASO[idx]
            var d = paso shr 3
            if (nibble and 4 != 0) d += paso
            if (nibble and 2 != 0) d += paso shr 1
            if (nibble and 1 != 0) d += paso shr 2
            pred = (if (nibble and 8 != 0) pred - d else pred + d).coerceIn(-32768, 32767)
            idx = (idx + INDICE[nibble and 7]).coerceIn(0, 88)
            pred.toShort()
        }
    }
}
