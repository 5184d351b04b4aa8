package com.taldebex.core.online

/** The server will not let you onto the friend's room. */
class CantJoin(message: String) : Exception(message)
