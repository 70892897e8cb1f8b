/*
 * Scores a spoken attempt against the expected sentence word by word. Each token keeps its text
 * for display and a canonical key; lcsPairs aligns equal keys, and compareSentence turns the
 * unmatched runs between matches into substituted, missing and extra words. reclassifyMisplaced
 * then relabels an expected word that was heard somewhere else. The result lists each kind of
 * mistake and the share of expected words heard in place, and feedbackMessage turns it into a
 * Polish message.
 */
package pl.weltetor.parlo.core

/**
 * Keeps the apostrophe on the first part, e.g. "l'amico" becomes "l'" and "amico".
 */
private val ELISION = Regex("(\\p{L})'(?=\\p{L})")
/**
 * Punctuation, quotes and dashes become spaces; the hyphen comes last in the class, so it is
 * literal. The apostrophe is not listed, so elisions survive.
 */
private val PUNCTUATION = Regex("[.,;:!?¿¡\"“”„«»()\\[\\]…–—-]")
/**
 * Curly and other apostrophe-like marks become ' before the elision split, so "DOV’È" and "Dov'è"
 * split the same way.
 */
private val APOSTROPHES = Regex("[\\u2019\\u2018`´]")
private val WHITESPACE = Regex("\\s+")

/**
 * Order matters: the elision split needs unified apostrophes and must run before punctuation is
 * blanked. Before splitNumberToken, "Dov'è la stazione?" gives "Dov'", "è", "la", "stazione";
 * empty pieces from leading whitespace are dropped.
 */
fun tokenize(text: String): List<String> =
    nfc(text)
        .replace(APOSTROPHES, "'")
        .replace(ELISION, "$1' ")
        .replace(PUNCTUATION, " ")
        .split(WHITESPACE)
        .filter { it.isNotEmpty() }
        .flatMap { splitNumberToken(it) }

/**
 * Only the canonicalToken key decides matches; the original text is what is shown.
 */
private fun toToks(text: String): List<Tok> =
    tokenize(text).map { Tok(it, canonicalToken(it)) }

/** LCS dopasowanie, zwraca pary indeksow zgodnych tokenow. */
private fun lcsPairs(a: List<Tok>, b: List<Tok>): List<Pair<Int, Int>> {
    val n = a.size
    val m = b.size
    // dp[i][j] = dlugosc LCS suffixu (i..n, j..m); liczone od konca
    val dp = Array(n + 1) { IntArray(m + 1) }
    // Filled from the end so dp[i+1][*] and dp[i][j+1] are ready; row n and column m stay 0 as
    // sentinels.
    for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
        dp[i][j] = if (a[i].key == b[j].key) dp[i + 1][j + 1] + 1
            else maxOf(dp[i + 1][j], dp[i][j + 1])
    }
    // The walk follows dp from the front, e.g. expected keys x y z against heard y z: the tie-free
    // step skips x, then it emits (1,0) and (2,1).
    val out = ArrayList<Pair<Int, Int>>()
    var i = 0
    var j = 0
    while (i < n && j < m) {
        when {
            // Taking equal keys at once keeps the LCS optimal; both indices of the emitted pairs
            // strictly increase, which flushGap relies on.
            a[i].key == b[j].key -> { out.add(i to j); i++; j++ }
            // On ties the expected token is skipped first, which picks one of several equal-length
            // alignments.
            dp[i + 1][j] >= dp[i][j + 1] -> i++
            else -> j++
        }
    }
    return out
}

fun compareSentence(expected: String, recognized: String): CompareResult {
    val exp = toToks(expected)
    val rec = toToks(recognized)
    val alignment = ArrayList<TokenResult>()

    // xs and ys point at the first expected and heard tokens not yet placed in the alignment.
    var xs = 0
    var ys = 0

    // Gap tokens are paired by position as substitutions; surplus on either side becomes MISSING
    // or EXTRA.
    fun flushGap(ex: Int, ry: Int) {
        val missingSeg = exp.subList(xs, ex)
        val extraSeg = rec.subList(ys, ry)
        // e.g. two expected and three heard gap tokens give two substitutions in order, then one
        // EXTRA.
        val pairs = minOf(missingSeg.size, extraSeg.size)
        for (k in 0 until pairs) alignment.add(TokenResult(TokenStatus.SUBSTITUTED, missingSeg[k].shown, extraSeg[k].shown))
        for (k in pairs until missingSeg.size) alignment.add(TokenResult(TokenStatus.MISSING, missingSeg[k].shown))
        for (k in pairs until extraSeg.size) alignment.add(TokenResult(TokenStatus.EXTRA, heard = extraSeg[k].shown))
        xs = ex
        ys = ry
    }

    // Both indices rise from pair to pair, so no subList range in flushGap is ever reversed.
    for ((ex, ry) in lcsPairs(exp, rec)) {
        flushGap(ex, ry)
        alignment.add(TokenResult(TokenStatus.OK, exp[ex].shown, rec[ry].shown))
        xs = ex + 1
        ys = ry + 1
    }
    // Handles tokens after the last match, or everything when nothing matched.
    flushGap(exp.size, rec.size)

    // Relabelling runs on the finished alignment, so a word can pair with a heard word before or
    // after it.
    val reclassified = reclassifyMisplaced(alignment)

    // MISPLACED does not count as OK, e.g. 3 OK of 4 expected gives 0.75; exact also needs no
    // extra entries, and an empty expected sentence is never exact.
    val ok = reclassified.count { it.status == TokenStatus.OK }
    // The lists keep alignment order; each !! holds because every status always carries the field
    // that flushGap or reclassifyMisplaced set for it.
    return CompareResult(
        exact = exp.isNotEmpty() && ok == exp.size && reclassified.size == exp.size,
        tokens = reclassified,
        missing = reclassified.filter { it.status == TokenStatus.MISSING }.map { it.expected!! },
        extra = reclassified.filter { it.status == TokenStatus.EXTRA }.map { it.heard!! },
        substituted = reclassified.filter { it.status == TokenStatus.SUBSTITUTED }
            .map { Substitution(it.expected!!, it.heard!!) },
        misplaced = reclassified.filter { it.status == TokenStatus.MISPLACED }.map { it.expected!! },
        wordAccuracy = if (exp.isEmpty()) 0.0 else ok.toDouble() / exp.size,
    )
}

/**
 * Wykrywa zlij kolejnosci: slowo oczekiwane w zla pozycje da sie w LCS jako brakuje
 * + extra (albo zamiennik). Re-label do MISPLACED.
 */
private fun reclassifyMisplaced(tokens: List<TokenResult>): List<TokenResult> {
    // Each slot is a list so a token can be emptied or expanded to two entries without shifting
    // indices mid-scan.
    val result = tokens.map { mutableListOf(it) }.toMutableList()
    // For each MISSING or SUBSTITUTED expected word, looks through all other slots for an EXTRA or
    // SUBSTITUTED heard word with the same key. With "Non capisco." against "capisco non", Non is
    // MISSING before the matched capisco and non is EXTRA after it, so Non becomes MISPLACED and
    // the EXTRA slot is emptied.
    for (i in result.indices) {
        // Emptied slots are skipped; an expanded slot starts with MISPLACED, so it is never
        // handled twice.
        val a = result[i].firstOrNull() ?: continue
        if (a.status == TokenStatus.MISSING || a.status == TokenStatus.SUBSTITUTED) {
            // Keys are computed again, because TokenResult holds only the shown text.
            val canon = canonicalToken(a.expected!!)
            for (j in result.indices) {
                if (i == j) continue
                val b = result[j].firstOrNull() ?: continue
                if (b.status == TokenStatus.EXTRA || b.status == TokenStatus.SUBSTITUTED) {
                    if (canonicalToken(b.heard!!) == canon) {
                        // Przemapuj: missing(i) -> misplaced(i), extra(j) usuniety
                        result[i] = mutableListOf(TokenResult(TokenStatus.MISPLACED, a.expected))
                        if (a.status == TokenStatus.SUBSTITUTED) {
                            // dodaj EXTRA dla rozpoznanego w i
                            result[i].add(TokenResult(TokenStatus.EXTRA, heard = a.heard))
                        }
                        if (b.status == TokenStatus.SUBSTITUTED) {
                            // A reused substitution leaves its expected word MISSING; if j > i it
                            // can still be matched later in this scan.
                            result[j] = mutableListOf(TokenResult(TokenStatus.MISSING, b.expected))
                        } else {
                            result[j] = mutableListOf()
                        }
                        // Only one heard token is consumed per expected word.
                        break
                    }
                }
            }
        }
    }
    // Emptied slots vanish here, and a relabelled substitution's heard word stays as an EXTRA
    // right after its MISPLACED entry.
    return result.flatten()
}

/** Komunikat informacji zwrotnej dla gracza. */
fun feedbackMessage(r: CompareResult): String {
    // An exact result returns here, so it never gets the retry prompt.
    if (r.exact) return "Brawo! Zdanie jest dokładnie takie jak wzorzec."
    // Parts keep a fixed order (missing, substituted, misplaced, extra) and always end with the
    // retry prompt; a list of one word uses the singular form.
    val parts = mutableListOf<String>()
    if (r.missing.isNotEmpty()) parts.add((if (r.missing.size == 1) "Brakuje słowa" else "Brakuje słów") + ": " + r.missing.joinToString(", ") + ".")
    if (r.substituted.isNotEmpty()) parts.add("Zamiast " + r.substituted.joinToString("; ") { "„${it.expected}” rozpoznano „${it.heard}”" } + ".")
    if (r.misplaced.isNotEmpty()) parts.add("Zła kolejność: " + r.misplaced.joinToString(", ") + ".")
    if (r.extra.isNotEmpty()) parts.add((if (r.extra.size == 1) "Dodatkowe słowo" else "Dodatkowe słowa") + ": " + r.extra.joinToString(", ") + ".")
    parts.add("Spróbuj jeszcze raz.")
    return parts.joinToString(" ")
}
