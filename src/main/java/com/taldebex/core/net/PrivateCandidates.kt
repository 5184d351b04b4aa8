package com.taldebex.core.net

/**
 * Redacts addresses from SDP and ICE candidates.
 *
 * Only relay candidates and host candidates on a local-only address are kept, with their related
 * address and port zeroed. `c=IN` and `a=rtcp:` addresses that are not local-only are replaced by
 * the unspecified address of their IP version.
 */
object PrivateCandidates {

    fun sdp(sdp: String): String {
        // Output keeps the input's line separator. Splitting CRLF text on "\n" alone would leave a
        // trailing "\r" on each address field.
        val newline = if ("\r\n" in sdp) "\r\n" else "\n"
        return sdp.split(newline).mapNotNull { line ->
            when {
                line.startsWith("a=candidate:") -> candidate(line)
                line.startsWith("c=IN ") -> {
                    val parts = line.split(" ")
                    // In "c=IN IP4 <address>" the address is the third field. Shorter lines are
                    // kept unchanged.
                    if (parts.size >= 3 && !localOnly(parts[2]))
                        "${parts[0]} ${parts[1]} ${if (parts[1] == "IP6") "::" else UNSPECIFIED}"
                    else line
                }
                // a=rtcp:<port> IN <IP version> <address>
                line.startsWith("a=rtcp:") && " IN " in line -> {
                    val parts = line.split(" ")
                    if (parts.size >= 4 && !localOnly(parts[3]))
                        "${parts[0]} ${parts[1]} ${parts[2]} ${if (parts[2] == "IP6") "::" else UNSPECIFIED}"
                    else line
                }
                else -> line
            }
        }.joinToString(newline)
    }

    /**
     * `null` drops the candidate. Relay candidates are kept, and host candidates only when their
     * address is local-only; everything else is dropped. The related address and port are zeroed.
     */
    fun candidate(candidate: String): String? {
        val prefix = if (candidate.startsWith("a=")) "a=" else ""
        // Trimming first stops a leading space from producing an empty field that would shift
        // every index.
        val parts = candidate.removePrefix(prefix).trim().split(Regex("\\s+")).toMutableList()
        val type = parts.indexOf("typ").takeIf { it >= 0 && it + 1 < parts.size }?.let { parts[it + 1] }
            ?: return null
        // Eight fields are the minimum that can hold the address (field 4), the port, "typ" and
        // the type.
        if (parts.size < 8) return null
        when (type) {
            "relay" -> Unit
            "host" -> if (!localOnly(parts[4])) return null
            else -> return null
        }
        // raddr and rport are rewritten only when a value follows them. A dangling keyword is left
        // as is.
        parts.indexOf("raddr").takeIf { it >= 0 && it + 1 < parts.size }?.let { parts[it + 1] = UNSPECIFIED }
        parts.indexOf("rport").takeIf { it >= 0 && it + 1 < parts.size }?.let { parts[it + 1] = "0" }
        return prefix + parts.joinToString(" ")
    }

    fun localOnly(address: String): Boolean {
        if (address.endsWith(".local", ignoreCase = true)) return true
        if (address == UNSPECIFIED || address == "::") return true
        // Any non-numeric part means the address is not dotted IPv4. So an IPv6 address such as
        // "fe80::1" is never local-only, except "::".
        val octets = address.split(".").map { it.toIntOrNull() ?: return false }
        // These are 10/8, 172.16/12, 192.168/16 and the 169.254/16 link-local range.
        return octets.size == 4 && (octets[0] == 10 ||
            octets[0] == 172 && octets[1] in 16..31 ||
            octets[0] == 192 && octets[1] == 168 ||
            octets[0] == 169 && octets[1] == 254)
    }

    private const val UNSPECIFIED = "0.0.0.0"
}
