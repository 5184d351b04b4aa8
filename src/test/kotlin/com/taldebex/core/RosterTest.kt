package com.taldebex.core

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RosterTest {
    /** Each fighting game's roster loads, and every fighter's move compiles to buttons its game's pad has. */
    @Test
    fun everyRosterLoadsAndEachMoveIsOneThePadCanPlay() {
        for (game in GAMES.filter { it.teamSize > 0 }) {
            val roster = loadRoster(game.roster!!)
            assertNotNull("no roster for ${game.id}", roster)
            for (c in roster!!.characters) {
                for (m in c.moves) {
                    val buttons = compile(m.cmd).flatMap { it.buttons.toList() }
                    assertTrue("${game.id}: ${c.id}'s ${m.name} (${m.cmd})", game.faceButtons.containsAll(buttons))
                }
            }
        }
    }
}
