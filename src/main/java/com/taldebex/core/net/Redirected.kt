package com.taldebex.core.net

/** A refusal that names another address to try instead. */
class Redirected(reason: String, val at: Address) : Refused(reason)
