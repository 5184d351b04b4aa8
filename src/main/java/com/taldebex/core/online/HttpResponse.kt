/*
 * Holds one HTTP reply's status code and body text from Http.send.
 */
package com.taldebex.core.online

class HttpResponse(val status: Int, val body: String)
