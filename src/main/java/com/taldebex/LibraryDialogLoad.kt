package com.taldebex

/**
 * Nothing is stored here; each call asks libraryDialogLibrary again.
 */
fun libraryDialogLoad(prefs: Prefs): List<Library.Entry> = libraryDialogLibrary(prefs).list()
