// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

/** Reading and writing key and certificate files. */
object CryptographicFiles {
    /** A passphrase or password was missing or wrong. */
    class PasswordException(message: String, cause: Throwable? = null) : Exception(message, cause)
}
