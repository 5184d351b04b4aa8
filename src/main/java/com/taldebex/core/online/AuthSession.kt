package com.taldebex.core.online

/** Signed-in session: the server user plus the current access token. */
data class AuthSession(
    val user: String,
    val access: String,
    val refresh: String,
    /** Wall-clock ms when [access] expires. */
    val expiresAtMs: Long,
)
