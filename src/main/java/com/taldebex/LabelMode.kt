package com.taldebex

/**
 * Each mode's text is in label, so renaming a constant leaves it unchanged.
 */
enum class LabelMode(
    val label: String,
) {
    SUPERS("Supers only"), // labels on supers only
    ALL("All moves"), // every move gets a label
    OFF("None"), // no labels at all
}
