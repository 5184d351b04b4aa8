/*
 * Plain record of server URLs with an optional username and credential, both null unless given.
 */
package com.taldebex.core.net

data class IceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
