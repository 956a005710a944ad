// Stand-in for the keyring library this program expects (com.github.javakeyring): only the members it calls.
package com.github.javakeyring

/** The keyring holds no password for the service and account asked for. */
class PasswordNotFoundException(message: String) : PasswordAccessException(message)
