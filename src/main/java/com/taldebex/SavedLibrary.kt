package com.taldebex

/**
 * Nothing is stored here; each call asks libraryDialogLibrary again.
 */
fun libraryDialogLoad(prefs: Prefs): List<Library.Entry> = libraryDialogLibrary(prefs).list()

/** The library at the address and key kept in [prefs]. */
fun libraryDialogLibrary(prefs: Prefs): Library = Library(prefs.libraryUrl, prefs.libraryKey!!)
