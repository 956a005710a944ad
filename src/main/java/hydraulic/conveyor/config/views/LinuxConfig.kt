/*
 * Exposes the Linux packaging settings in a Typesafe Config tree as typed properties, each read
 * through a delegate that requires or optionally reads its key, some passed through a normalising
 * converter. debianControlFile merges caller defaults with the keys under debian.control into
 * Debian control text, and other methods look up per-machine root inputs and optional package
 * scripts. Signing is fixed: a SigningKeyConfig(true) is exposed, while the certificate and alias
 * accessors throw.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.config.ConfigAsINIFile
import hydraulic.config.applyItemRemovalsPrefixedWith
import hydraulic.config.opt
import hydraulic.config.optAndConvertOr
import hydraulic.config.read
import hydraulic.config.renderToFlatProperties
import hydraulic.config.req
import hydraulic.config.reqAndAlso
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import java.net.URI
import java.nio.file.Path

class LinuxConfig(private val obj: Config) : KeyConfig {
    val prefix: String by obj.req()
    val installPath: String by obj.req()
    val confDir: String? by obj.opt()
    val symlinks: Map<String, String> by obj
        .reqAndConvert(::normaliseLinuxSymlinks)
    val compressionLevel: AppConfig.CompressionLevel by obj.req()
    val contactEmail: String by obj.req()
    val mainBinary: String by obj.req()
    val ignoreDanglingDependencies: Set<String> by obj.req()
    val appstream: AppStream by obj.req()
    val services: List<ConfigAsINIFile> by obj
        .reqAndConvert(::normaliseLinuxServices)
    val desktopFile: Config by obj.req()
    val fileAssociations: List<FileAssociation> by obj.optAndConvertOr(emptyList(), ::parseFileAssociations)
    /**
     * getConfig runs when the object is built, so a config without a "debian" path fails at
     * construction rather than on first access.
     */
    val distribution: DebianDistroConfig by obj.getConfig("debian").req()

    /**
     * The key joins the machine's CPU and C library identifiers, so each CPU and libc pair has its
     * own root-inputs list.
     */
    fun rootInputs(forMachine: LinuxMachine): List<InputDefinition>
        = InputDefinition.fromConfig("${forMachine.cpu.identifier}.${forMachine.cLibrary.identifier}.root-inputs", obj)

    override val signingKey = SigningKeyConfig(true)
    /**
     * These accessors throw on every read, so callers must not ask a Linux config for a
     * certificate or alias.
     */
    override val certificate: String get() = throw IllegalStateException("Linux packages are always self signed.")
    override val certificateAsPath: Path get() = throw IllegalStateException("Linux packages are always self signed.")
    override val signingKeyAlias: String get() = throw IllegalStateException("Linux packages are always self signed.")

    class DebianDistroConfig(obj: Config) {
        val name: String by obj.req()
        val mirrors: List<URI> by obj.reqAndAlso(::normaliseLinuxMirrors)
        override fun toString() = """
                Name: $name
                Mirrors: ${mirrors.joinToString(separator=" ") }
                """.trimIndent()
    }

    /** AppStream metadata config file. */
    class AppStream(obj: Config) {
        val fileName: String by obj.req()
        val content: String by obj.req()
    }

    /**
     * User keys under debian.control override the defaults, except Depends. Its value is the
     * default dependencies followed by the user's, passed through applyItemRemovalsPrefixedWith
     * with "-".
     */
    fun debianControlFile(defaults: Map<String, String>, defaultDependencies: List<String>): String {
        val map = defaults.toMutableMap()
        val dependenciesAsSeparateList = defaultDependencies.toMutableList()
        dependenciesAsSeparateList.addAll(getUserDefinedDependencies())
        // getObject throws if debian.control is absent.
        for ((key, _) in obj.getObject("debian.control").filterNot { (k, _) -> k == "Depends" })
            map[key] = obj.getString("debian.control.$key")
        // With no dependencies at all, a Depends entry from defaults is left as given.
        if (dependenciesAsSeparateList.isNotEmpty())
            map["Depends"] = applyItemRemovalsPrefixedWith(dependenciesAsSeparateList, "-").joinToString(", ")
        if (map.containsKey("Description"))
            // Debian control format marks blank lines inside a multi-line Description with a lone
            // ".".
            map["Description"] = map["Description"]!!.replace("\n\n", "\n.\n")
        // sortedBy on a boolean puts "Package" keys first and the keys not starting with "Package"
        // after them, because false sorts before true; the sort is stable, so the other keys keep
        // their map order.
        return map.entries
                .sortedBy { (key, _) -> !key.startsWith("Package") }
                .joinToString("\n") { (key, value) ->  "$key: $value"} + "\n"
    }

    private fun getUserDefinedDependencies(): List<String> {
        val deps = obj.read<List<String>>("debian.control.Depends") ?: return emptyList()
        // A single string entry is split on commas, so "libc6, libx11" becomes ["libc6",
        // "libx11"].
        return if (deps.size == 1) deps[0].split(",").map { it.trim() } else deps
    }

    /**
     * Returns null when debian.<name> is absent.
     */
    fun debianPackageScript(name: String): String?
        = if (obj.hasPath("debian.$name")) obj.getString("debian.$name") else null

    override fun toString(): String {
        return renderToFlatProperties(obj)
    }
}
