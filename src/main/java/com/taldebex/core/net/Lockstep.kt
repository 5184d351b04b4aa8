package com.taldebex.core.net

class Lockstep(
    delay: Int,
    val localPlayer: Int,
    val players: Int = 2,
    val partners: List<Int> = (0 until players).filter { it != localPlayer },
    // Peers that get our inputs and ack them; anything they send as input is ignored.
    val watchers: List<Int> = emptyList()
) {
    var delay: Int = delay
        set(value) {
            require(value >= 1) { "delay must be at least one frame" }
            field = value
        }

    // A negative local player only watches and samples no input.
    val playing: Boolean get() = localPlayer >= 0

    var nextLocal = 0
        private set
    // Local inputs from the lowest ack up to our last sampled frame. Outgoing re-sends
    // everything since the ack, so a lost packet leaves no hole.
    private val local = HashMap<Int, Int>()
    // Remote inputs by partner id, received but not yet taken.
    private val remote = Array(MAX_IDS) { HashMap<Int, Int>() }
    private val known = IntArray(MAX_IDS)
    private val taken = IntArray(MAX_IDS)
    // Per peer, the prefix they hold ours for ("everything before this is yours").
    private val acked = IntArray(MAX_IDS)

    init {
        // The constructor value sets the field without passing through the setter, so it is
        // checked here too.
        require(delay >= 1) { "delay must be at least one frame" }
        require(players in 2..4) { "2 to 4 players" }
        // -1 is the watch-only local player.
        require(localPlayer in -1 until MAX_IDS)
        require((partners + watchers).all { it in 0 until MAX_IDS && it != localPlayer }) {
            "bad partners $partners $watchers"
        }
    }

    // First frame not yet received contiguously from a player, and first frame not yet taken.
    @Synchronized fun known(player: Int): Int = known[player]
    val remoteKnown: Int
        @Synchronized get() = partners.minOfOrNull { known[it] } ?: Int.MAX_VALUE
    @Synchronized fun taken(player: Int): Int = taken[player]
    val localAcked: Int
        @Synchronized get() = (partners + watchers).minOfOrNull { acked[it] } ?: nextLocal

    // Samples local input for every frame up to emulated + delay; returns the first new frame
    // and the sampled masks.
    @Synchronized fun sampleUpTo(emulated: Int, input: () -> Int): Pair<Int, IntArray> {
        val start = nextLocal
        if (!playing) return start to IntArray(0)
        val out = ArrayList<Int>()
        // With emulated 10 and delay 2, frames up to 12 are sampled.
        while (nextLocal <= emulated + delay) {
            val m = input()
            local[nextLocal] = m
            out += m
            nextLocal++
        }
        // Without partners or watchers nothing will ever ack, so nothing is kept.
        if (partners.isEmpty() && watchers.isEmpty()) local.clear()
        return start to out.toIntArray()
    }

    // Direct partners and watchers alike may call: a partner's frames advance our knowledge.
    @Synchronized fun receive(from: Int, start: Int, masks: IntArray, ack: Int) {
        require(from in partners || from in watchers) { "not in the game: $from" }
        // Watchers don't send inputs; any frames they forward are ignored. A partner re-sends
        // from our ack, which is never past what we know, so a run starting beyond that is dropped.
        if (from in partners && start <= known[from]) {
            val got = remote[from]
            for ((i, m) in masks.withIndex()) {
                val f = start + i
                // Frames already taken are skipped so they never re-enter the buffer; putIfAbsent
                // keeps the first copy of a re-sent frame.
                if (f >= taken[from]) got.putIfAbsent(f, m)
            }
            // Stops at the first gap, so known only covers a contiguous run.
            while (got.containsKey(known[from])) known[from]++
        }
        if (ack > acked[from]) {
            // Capped at nextLocal so a peer acking frames we never sampled cannot push outgoing's
            // start past our last frame.
            acked[from] = minOf(ack, nextLocal)
            // Prunes only below the lowest ack across partners and watchers; with acks 10 and 7,
            // frames from 7 on are kept.
            localAcked.let { local.keys.removeAll { f -> f < it } }
        }
    }

    // Hands over every contiguous frame received since the last take and drops them from the buffer.
    @Synchronized fun takeRemote(from: Int): Pair<Int, IntArray> {
        val start = taken[from]
        // The !! holds because every frame from taken up to known was stored and not yet removed.
        val masks = IntArray(known[from] - start) { i -> remote[from].remove(start + i)!! }
        taken[from] = known[from]
        return start to masks
    }

    // Everything since the peer's ack, capped at max frames; frames no longer held read as 0.
    @Synchronized fun outgoing(to: Int, max: Int = InputPacket.MAX_MASKS): Pair<Int, IntArray> {
        val start = acked[to]
        val end = minOf(nextLocal, start + max)
        return start to IntArray(maxOf(0, end - start)) { local[start + it] ?: 0 }
    }
}

// One frame of delay per 33ms of round trip, rounded, kept within 1..MAX_ONLINE_DELAY.
internal fun startingDelay(rttMs: Int): Int = ((rttMs + 16) / 33).coerceIn(1, MAX_ONLINE_DELAY)

// Upper bound for the starting delay.
internal const val MAX_ONLINE_DELAY = 4

// Net ids range over 0 until MAX_IDS.
const val MAX_IDS = 16

// How far our advantage exceeds the other side's, counting each side's input delay.
internal fun frameLead(advantage: Int, delay: Int, theirAdvantage: Int, theirDelay: Int) =
    advantage + theirDelay - (theirAdvantage + delay)
