package com.taldebex

import com.taldebex.core.net.Room
import com.taldebex.core.online.OnlineRoom

/** The current netplay session, shared across threads. */
object Netplay {
    /**
     * Volatile makes writes visible to other threads; read once into a local before use.
     */
    @Volatile var room: Room? = null
    @Volatile var online: OnlineRoom? = null
}
