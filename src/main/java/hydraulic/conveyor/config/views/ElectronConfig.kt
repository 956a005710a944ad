package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.utils.hashing.fingerprint
import java.net.URI
import java.nio.file.Path

/** Electron specific settings. */
class ElectronConfig(config: Config) {
    /** The version of Electron to use. */
    val version: String? by OptProvider(preread = true, config)

    /** The URL base from which Electron binaries will be downloaded. */
    val downloadBaseURL: URI by ReqProvider(config)

    /** ASAR options, or null if none are configured. */
    val asar: AsarOptions? by OptAndConvertProvider(config, Config::class.java) { AsarOptions(it as Config) }

    /** Whether to prune files. Defaults to true. */
    val prune: Boolean by PruneProvider(preread = true, config, default = true)

    /**
     * Reads each delegated property at most once here; with preread providers the values were
     * fixed at construction, so this only formats them.
     */
    override fun toString() = buildString {
        if (asar != null) {
            appendLine("ASAR: Enabled")
            // The ordering path is shown as a fingerprint rather than verbatim, so the summary
            // changes whenever that path changes without printing it.
            asar?.ordering?.let { ordering -> appendLine("  Ordering (hash): ${ordering.fingerprint()}") }
            asar?.unpack?.let { unpack -> appendLine("  Unpack: $unpack") }
            asar?.unpackDir?.let { unpackDir -> appendLine("  Unpack-dir: $unpackDir") }
        } else {
            appendLine("ASAR: Disabled")
        }
        appendLine("Prune: $prune")
    }

    /**
     * Built only by the asar converter, so every option here reads keys from the nested asar block
     * rather than the Electron block.
     */
    class AsarOptions(config: Config) {
        /** Path of a file giving the order of entries in the ASAR. */
        val ordering: Path? by AsarOrderingProvider(preread = true, config)

        /** Globs of files to leave unpacked. */
        val unpack: List<String> by AsarUnpackProvider(preread = true, config, default = emptyList<String>())

        /** Directories to leave unpacked. */
        val unpackDir: List<String> by AsarUnpackDirProvider(preread = true, config, default = emptyList<String>())

        /** The version of ASAR to use. Defaults to 3.2.7. */
        val version: String by AsarVersionProvider(preread = true, config, default = "3.2.7")
    }
}
