/*
 * Contract for a server endpoint whose accept returns a Link per connection.
 */
package com.taldebex.core.net

import java.io.IOException

interface Listener {
    val port: Int

    @Throws(IOException::class)
    fun accept(): Link

    fun close()
}
