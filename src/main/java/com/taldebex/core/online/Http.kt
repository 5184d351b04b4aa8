package com.taldebex.core.online

import java.io.IOException

/** A transport — the seam for tests and for the platform's client. */
fun interface Http {
    /**
     * @return status + body; throws on a transport failure.
     */
    @Throws(IOException::class)
    fun send(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse
}
