package com.taldebex

import android.content.Context
import com.taldebex.core.online.ListedRoom
import com.taldebex.core.online.OnlineRooms
import kotlin.jvm.internal.Ref

/**
 * Signs in as this device's account, then asks for the open rooms, all as one
 * [Result].
 *
 * The sign-in runs once and is remembered in [signedIn].
 */
suspend fun roomList(
    signedIn: Ref.BooleanRef,
    context: Context,
    rooms: OnlineRooms,
): Result<List<ListedRoom>> = runCatching {
    if (!signedIn.element) Online.account(context).sync(Online.defaultName())
    // This is reached only if sync returns, so a failed sign-in leaves it false and the next call
    // tries again.
    signedIn.element = true
    rooms.list()
}
