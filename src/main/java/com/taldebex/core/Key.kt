/*
 * Twelve input keys: six lettered buttons, COIN, START and four directions, in declaration order.
 */
package com.taldebex.core

enum class Key { A, B, C, D, E, F, COIN, START, UP, DOWN, LEFT, RIGHT }
