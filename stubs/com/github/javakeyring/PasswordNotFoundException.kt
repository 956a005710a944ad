// Stand-in for a member of the keyring library this program expects: thrown when no password is stored for a key.
package com.github.javakeyring

class PasswordNotFoundException(message: String) : PasswordAccessException(message)
