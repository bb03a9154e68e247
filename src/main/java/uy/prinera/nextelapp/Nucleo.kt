package uy.prinera.nextelapp

import org.json.JSONObject

/** Arma un JSONObject omitiendo valores null. */
fun obj(vararg p: Pair<String, Any?>): JSONObject =
    JSONObject().apply { p.forEach { (k, v) -> if (v != null) put(k, v) } }
