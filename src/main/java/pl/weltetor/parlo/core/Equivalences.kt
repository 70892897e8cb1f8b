package pl.weltetor.parlo.core

import java.text.Normalizer

// Canonicalization: one normalization used to compare spoken against expected
// text. Digits become Italian words, case is ignored.

// Words treated as the same token.
private val WORD_EQUIVALENTS: Map<String, String> = mapOf(
    "okay" to "ok",
    "menu" to "menù",
)

// -- numbers -> Italian ------------------------------------------------------------

private val UNITS = listOf(
    "zero", "uno", "due", "tre", "quattro", "cinque", "sei", "sette", "otto", "nove",
    "dieci", "undici", "dodici", "tredici", "quattordici", "quindici", "sedici",
    "diciassette", "diciotto", "diciannove",
)
private val TENS = listOf(
    "", "", "venti", "trenta", "quaranta", "cinquanta", "sessanta", "settanta", "ottanta", "novanta",
)

// Supports 0..9999.
fun numberToItalian(n: Int): String {
    require(n in 0..9999) { "unsupported number $n" }
    if (n < 20) return UNITS[n]
    if (n < 100) {
        val t = TENS[n / 10]; val u = n % 10
        val s = if (u == 1 || u == 8) t.dropLast(1) else t   // venti -> vent+uno
        return when (u) {
            0 -> s
            3 -> s + "tré"
            else -> s + UNITS[u]
        }
    }
    if (n < 1000) {
        val c = n / 100; val r = n % 100
        val s = (if (c == 1) "" else UNITS[c]) + "cento"
        return if (r == 0) s else s + numberToItalian(r)
    }
    val k = n / 1000; val r = n % 1000
    val s = if (k == 1) "mille" else numberToItalian(k) + "mila"
    return if (r == 0) s else s + numberToItalian(r)
}

// A number token is spelled out in Italian words; anything else is kept as is.
private val NUMBER_TOKEN = Regex("\\d+")

fun splitNumberToken(raw: String): List<String> {
    if (!NUMBER_TOKEN.matches(raw)) return listOf(raw)
    return raw.split(*charArrayOf()).map { tok ->
        val n = tok.toLongOrNull()
        if (n != null && n <= 9999) numberToItalian(n.toInt()) else tok
    }
}

// -- the rest ----------------------------------------------------------------------

private val APOSTROPHES = Regex("[\\u2019\\u2018`´]")

fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)

fun canonicalToken(word: String): String {
    val w = nfc(word).lowercase()
        .replace(APOSTROPHES, "'")
        .trimEnd('\'')
    return WORD_EQUIVALENTS[w] ?: w
}
