package com.taldebex.core.net

import java.io.IOException

/** Thrown when a request is refused, carrying the reason. */
open class Refused(reason: String) : IOException(reason)
