package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport

import java.nio.file.Path

/**
 * Describes a collection of operations required to correctly code sign macOS app bundles.
 */
interface MacSignerLibrary {
    /**
     * Signs individual Mach-O files.
     */
    interface SigningContext {
        /**
         * Signs a Mach-O file in place. binaryID can be null.
         */
        fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String)
    }

    /**
     * Runs [block] with a [SigningContext] for signing individual files.
     */
    fun signingContext(block: SigningContext.() -> Unit)

    /**
     * Code signs a bundle in place.
     */
    fun signBundle(bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path, progress: ProgressReport.Tracker)
}
