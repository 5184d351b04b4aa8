package com.taldebex.core.net

/**
 * Permissive profanity: mask English swear/slur words even when split by symbols
 * (f-u-c-k, f.u.c.k, f*u*c*k) or leetspeak (f4ck, sh1t), and common Bengali (Banglish) swear words.
 * Clean messages are left unchanged.
 */
object ChatFilter {
    // Roots match as a word prefix; those in [wholeOnly] only match the whole word (or its plural).
    private val roots = listOf(
        "fuck", "fuk", "fck", "shit", "bitch", "cunt", "dick", "cock", "pussy", "asshole", "bastard",
        "motherfuck", "whore", "slut", "wank", "twat", "prick", "nigg", "fag", "fagg", "retard",
        "chink", "kike", "spic", "tranny", "rape", "rapist", "porn", "dildo", "jizz", "cum",
        // Bengali/Banglish
        "khanki", "magi", "chudi", "choda", "bokachoda", "baal", "bal", "shala", "haramjada", "haramzada",
    )
    /**
     * These short roots would otherwise match ordinary words by prefix, e.g. "cum" inside
     * "cumulative".
     */
    private val wholeOnly = setOf("cum", "bal", "baal", "magi", "shala", "spic", "fag", "rape", "dick", "cock", "prick")

    private val leet = mapOf('0' to 'o', '1' to 'i', '3' to 'e', '4' to 'a', '5' to 's', '7' to 't', '@' to 'a', '$' to 's')

    /** Returns [text] with any bad word masked as asterisks (one per word char); clean text unchanged. */
    fun clean(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            if (!isWordChar(text[i])) { out.append(text[i]); i++; continue }
            // collect a token of word chars joined by single symbols (f-u-c-k, f.u.c.k, f*u*c*k)
            var j = i
            // A symbol joins the token only when a word char follows it, so a trailing "fuck."
            // keeps its dot outside.
            while (j < text.length && (isWordChar(text[j]) || (text[j] in ".-_*" && j + 1 < text.length && isWordChar(text[j + 1])))) j++
            val token = text.substring(i, j)
            // Symbols get no asterisk: "f.u.c.k" becomes "****".
            out.append(if (bad(token)) "*".repeat(token.count { isWordChar(it) }) else token)
            i = j
        }
        return out.toString()
    }

    /** True if a token starts with a profane root, recovering leetspeak and stretched letters. */
    fun bad(word: String): Boolean {
        // Leet maps first, then other digits and symbols drop: "sh1t" becomes "shit".
        val plain = word.lowercase().mapNotNull { c -> if (c in leet) leet[c] else if (c.isLetter()) c else null }.joinToString("")
        if (plain.isEmpty()) return false
        // Only runs of three or more collapse, so doubled letters as in "asshole" survive.
        val squeezed = plain.replace(Regex("(.)\\1{2,}"), "$1") // fuuuuck -> fuck
        return listOf(plain, squeezed).any { w ->
            roots.any { r -> if (r in wholeOnly) (w == r || w == r + "s") else w.startsWith(r) }
        }
    }

    /**
     * Mapped symbols count as word chars, so "$hit" stays one token.
     */
    private fun isWordChar(c: Char) = c.isLetterOrDigit() || c in leet
}
