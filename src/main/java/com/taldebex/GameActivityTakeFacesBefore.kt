/*
 * Reads RAM over the spec's own windows through the activity when invoked.
 */
package com.taldebex

import com.taldebex.core.DetectSpec

class GameActivityTakeFacesBefore(private val activity: GameActivity, private val spec: DetectSpec) { suspend operator fun invoke() = activity.readRam(spec, spec.windows) }
