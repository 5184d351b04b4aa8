package com.taldebex.core

/**
 * Face-button index → emulator input ID for each pad layout.
 * -1 means the button has no binding in that layout.
 */
enum class PadMap(private val ids: IntArray) {
    NEO_GEO(intArrayOf(0, 8, 1, 9, -1, -1)),
    CAPCOM_6(intArrayOf(1, 9, 10, 0, 8, 11)),
    ;

    /**
     * index 0..5 follows FACE_KEYS; anything else throws.
     */
    fun id(index: Int) = ids[index]
}
