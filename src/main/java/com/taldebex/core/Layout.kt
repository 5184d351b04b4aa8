/*
 * A closed set of three layout choices: FIGHTER, SHOOTER and BRAWLER.
 */
package com.taldebex.core

enum class Layout { FIGHTER, SHOOTER, BRAWLER }
