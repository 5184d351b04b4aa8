package com.taldebex

// Which tab of the settings screen is up.
enum class SettingsTab(val title: String) {
    /**
     * The order of these entries sets both entries and ordinal, so reordering changes both.
     */
    SCREEN("Screen"), CONTROLS("Controls"), MOVES("Moves"), SOUND("Sound"), CHAT("Chat")
}
