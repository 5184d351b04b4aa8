package com.taldebex

/** Home screen invites interval, in milliseconds. */
private const val HOME_INVITES_MS = 20_000L
