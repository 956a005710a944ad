package hydraulic.conveyor.mac

/** An Apple server (notarization, ticket delivery) answered with an error status or an unusable body. */
class AppleServerException(val statusCode: Int, message: String) : Exception(message)

/** The native rcodesign library failed; [log] holds what it logged up to then. */
class RCodeSignException(message: String, val log: String) : Exception(message)

/**
 * Turns on the signing libraries' trace logging and zsign's debug files (under /tmp/zsign_debug). Set by the
 * `conveyor.debug-mac-signing` system property.
 */
val debugMacSigning: Boolean = java.lang.Boolean.getBoolean("conveyor.debug-mac-signing")
