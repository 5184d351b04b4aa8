/*
 * Polls every 250 ms: while the activity is paused or at frame zero it hides the detect info,
 * otherwise it reads RAM for the local player off the calling thread. It then hands the fighter
 * base and the detection result to the activity, in a fixed order.
 */
package com.taldebex

import android.view.View
import com.taldebex.core.DetectSpec
import com.taldebex.core.detect
import com.taldebex.core.fighterBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Reads the game's RAM every quarter second and feeds detections and fight marks to the activity. */
class DetectionLoop(
    private val activity: GameActivity,
    private val spec: DetectSpec
) {
    private var me = 0

    suspend fun run() {
        while (true) {
            delay(250)
            if (activity.paused || activity.frame == 0L) {
                activity.detectInfo.visibility = View.GONE
                continue
            }
            me = activity.localPlayer
            if (me < 0) continue                       // no local player to read for
            // A null read skips this tick without touching earlier results.
            val read = withContext(Dispatchers.Default) { activity.detectRam(spec) }
            if (read == null) continue
            // Any exception in either computation drops the whole tick, so groundBase and the
            // detection are updated together or not at all.
            val res = runCatching {
                fighterBase(spec, read, me) to detect(spec, read, me)
            }.getOrNull() ?: continue
            activity.groundBase = res.first
            // Fights are checked only when the activity holds fight marks.
            activity.fightMarks?.let { activity.seeFight(res.second, it) }
            activity.onDetected(res.second)
            activity.takeFaces(spec)
        }
    }
}
