package com.taldebex.core

/**
 * A move's input — one or more steps (just one for a direction + buttons; more for a multi-press
 * sequence). Each step has its own button code.
 */
data class Command(val steps: List<Step>) {
    /** The single-step convenience (most moves) — parts + one button code. */
    constructor(parts: List<Part>, buttons: String) : this(listOf(Step(parts, buttons)))

    /**
     * A single step is not a sequence, so the one-step constructor always gives false. An empty
     * steps list makes buttons throw.
     */
    val isSequence: Boolean get() = steps.size > 1
    /** All parts across every step. */
    val parts: List<Part> get() = steps.flatMap { it.parts }
    /** The final/representative button code (the last step's). */
    val buttons: String get() = steps.last().buttons
}
