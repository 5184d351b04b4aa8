/*
 * Reads RAM for a detect spec by handing readRam the spec's own windows.
 */
package com.taldebex

import com.taldebex.core.DetectSpec
import com.taldebex.core.Ram

suspend fun GameActivity.detectRam(detect: DetectSpec): Ram? = readRam(detect, detect.windows)
