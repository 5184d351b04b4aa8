package com.taldebex

import com.swordfish.libretrodroid.LibretroDroid

// In a room the netplay state is used without its first four bytes; otherwise,
// or when it is too short, the view's own state is serialized.
suspend fun GameActivity.captureState(): ByteArray? =
    (if (room != null) LibretroDroid.getNetState().let { if (it.size > 4) it.copyOfRange(4, it.size) else null } else null)
        ?: retroView.serializeState()
