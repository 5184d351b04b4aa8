package com.taldebex

/**
 * The entries of the library kept in [prefs]; nothing is stored here, each call asks the library again.
 */
fun savedLibraryEntries(prefs: Prefs): List<Library.Entry> = savedLibrary(prefs).list()

/** The library at the address and key kept in [prefs]. */
fun savedLibrary(prefs: Prefs): Library = Library(prefs.libraryUrl, prefs.libraryKey!!)
