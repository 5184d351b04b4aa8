package com.taldebex.core

/** An invalid-command error. */
class CommandException(message: String) : IllegalArgumentException(message)
