// Stand-in for the keyring library this program expects (com.github.javakeyring): only the members it calls.
package com.github.javakeyring

/** A password could not be read from or written to the keyring. */
open class PasswordAccessException(message: String, cause: Throwable? = null) : Exception(message, cause)
