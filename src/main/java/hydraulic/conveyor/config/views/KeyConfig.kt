package hydraulic.conveyor.config.views

import java.nio.file.Path

/** The signing settings of one operating system: where the key comes from and its certificate. */
interface KeyConfig {
    val signingKey: SigningKeyConfig

    /** A certificate file, or "self signed" (optionally followed by the subject, as in "self signed by CN=Name"). */
    val certificate: String
    /**
     * Resolves certificate as a file path. A self-signed value does not name a file.
     */
    val certificateAsPath: Path
    val signingKeyAlias: String?

    val isSelfSigned: Boolean get() = certificate.startsWith("self signed")
}
