/*
 * Declares Asked, an enum with just two constants, ASKED and FRIENDS.
 */
package com.taldebex.core.online

enum class Asked { ASKED, FRIENDS }
