// Stand-in for the maker's utility library (hydraulic.utils.error): only the members this program calls.
package hydraulic.utils.error

/** A mistake of the user's: reported as a plain message rather than as a crash. */
open class UserError : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause.message, cause)
    constructor(message: String, cause: Throwable) : super(message, cause)

    companion object {
        @JvmStatic
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }

        @JvmStatic
        fun <T> verifyNotNull(value: T?, message: String): T = value ?: throw UserError(message)
    }
}
