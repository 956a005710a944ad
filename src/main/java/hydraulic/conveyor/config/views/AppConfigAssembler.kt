/*
 * Builds an application's final configuration by layering the user's settings over the static
 * defaults, then filling the gaps with values calculated from what is already known.
 * AppConfigAssembler.assemble first adds legacy defaults for older compatibility levels, then
 * merges the user config on top. Next it guesses the fsname and version from the first input's
 * file name, chooses target machines, and derives vendor, display-name, site, Windows and Mac
 * keys. It then resolves the result and applies final fixes. Resolution failures are turned into
 * UserErrors with suggestions for the user.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.Machine

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigAssembler
import hydraulic.config.ConfigBuilder
import hydraulic.config.buildConfig
import hydraulic.conveyor.app.Conveyor
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import hydraulic.utils.os.OperatingSystemPaths

import java.nio.file.Paths
import java.util.Locale
import java.util.SortedSet
import java.util.TreeSet

import org.tinylog.kotlin.Logger

/**
 * The origin is passed to every inputsFor lookup when choosing machines, and compatibilityLevel
 * gates both the legacy defaults and the forced Conveyor badge.
 */
class AppConfigAssembler(
    private val origin: ConfigOrigin,
    private val compatibilityLevel: Int
) : ConfigAssembler {

    override fun assemble(initial: Config, defaults: Config): Config {
        // Legacy defaults are layered over the static ones first, so user settings in initial
        // still win over both once merged below.
        val enhancedDefaults = enhancedDefaults(defaults)

        val merged = initial.withFallback(enhancedDefaults)

        // The builder reads from merged, so any key the user set explicitly is seen as present;
        // calculated values only fill in what is missing.
        val calcedDefaults = try {
            merged.buildConfig("Calculated defaults") {
                val inputDefinitions = try {
                    // If the inputs depend on unresolved substitutions, the inputs are treated as
                    // empty, so fsname and version must then be given explicitly.
                    InputDefinition.fromConfig("app.inputs", partial)
                } catch (e: ConfigException.NotResolved) {
                    val msg = "Your base inputs list depends on one or more unresolved values. Default values won't be calculated from them."
                    PrintUtils.printWarning(msg)
                    listOf()
                }

                // With no inputs there is nothing to parse a name from, so both keys are mandatory
                // and fsname is taken as written.
                val fsname = if (inputDefinitions.isEmpty()) {
                    if (!partial.hasPath("app.fsname") || !partial.hasPath("app.version"))
                        throw UserError("Your config must specify the fsname and version keys if you have no generic inputs.")
                    partial.getString("app.fsname")
                } else {
                    // Only the first URL of the first input is used. The file scheme keeps its
                    // scheme-specific part without leading slashes, data URIs yield no path, and a
                    // path containing * or ? is skipped because a glob has no single file name.
                    val fileNameInfo = inputDefinitions.first().expandToURLs(null).let { urls ->
                        if (urls.isNotEmpty()) {
                            val uri = urls.first()
                            Logger.trace { "Calculating fsname from $uri" }
                            val path = when (uri.scheme) {
                                "file" -> uri.schemeSpecificPart.trimStart('/')
                                "data" -> null
                                else -> uri.path
                            }
                            val fileName = if (path != null && '*' !in path && '?' !in path) {
                                Paths.get(path).fileName
                            } else {
                                null
                            }
                            if (fileName != null) extractNameAndVersionFromFileName(fileName.toString()) else null
                        } else null
                    }

                    // This check runs only when a key actually needs deriving, so an unparseable
                    // first input is accepted as long as fsname and version are both set.
                    fun rejectUnparseableFirstFile() {
                        if (fileNameInfo == null)
                            throw UserError(
                                "No explicit name/version are supplied but the first input could not be parsed, so we can't derive appropriate default " +
                                        "values. Please specify the fsname and version keys specifically, or make sure your primary application file is " +
                                        "the first input (without globbing)."
                            )
                    }

                    val name = if (!partial.hasPath("app.fsname")) {
                        rejectUnparseableFirstFile()
                        // The derived fsname is lowercased; for example, a first input
                        // MyApp-1.0.jar gives fsname myapp and version 1.0.
                        val lowercased = fileNameInfo!!.first.lowercase()
                        put("app.fsname", lowercased)
                        lowercased
                    } else {
                        partial.getString("app.fsname")
                    }
                    if (!partial.hasPath("app.version")) {
                        rejectUnparseableFirstFile()
                        // A name parsed without a version, as from a single-part file name like
                        // app.jar, gives a null second element, which fails here.
                        val version = fileNameInfo!!.second ?: throw UserError(
                            "No version key is given and the version number couldn't be extracted from the path of the first input."
                        )
                        put("app.version", version)
                    }
                    name
                }

                // Machines are calculated only when the user has not listed them.
                if (!partial.hasPath("app.machines"))
                    calculateMachinesKey()

                // Default vendor fsname: the vendor without dots, made path safe.
                derive("app.vendor", "app.vendor-fsname") { OperatingSystemPaths.pathify(it.filter { c -> c != '.' }) }

                // Default long fs name.
                derive("app.vendor-fsname", "app.long-fsname") { it.vendorFsnameToLongFsname(fsname) }
                // Both vendor-based and fsname-based rules target the same long-fsname keys; the
                // vendor-based rules are registered first.
                derive("app.vendor-fsname", "app.long-fsname-dir") { it.vendorFsnameToLongFsnameDir(fsname) }
                derive("app.fsname", "app.long-fsname") { it.fsnameToLongFsname() }
                derive("app.fsname", "app.long-fsname-dir") { it.fsnameToLongFsnameDir() }

                // Default display name.
                derive("app.vendor", "app.display-name") { "$it ${fsNameToDisplayName(fsname)}" }
                derive("app.fsname", "app.display-name") { fsNameToDisplayName(it) }

                // Default download base URL, if not explicitly specified.
                derive("app.vcs-url", "app.site.base-url") { it.vcsUrlToBaseUrl() }
                derive("app.site.host", "app.site.base-url") { it.siteHostToBaseUrl() }
                derive("app.site.base-url", "app.site.copy-to") { it.baseUrlToCopyTo() }
                // A base URL that is missing or can't be resolved means neither app.site.base-url nor
                // app.site.host could be worked out, so this is reported as a user error.
                try {
                    // Deriving the host and then reading base-url throws a ConfigException if
                    // neither base-url nor host could give a value, and that is reported as a
                    // single UserError.
                    derive("app.site.base-url", "app.site.host") { it.baseUrlToSiteHost() }
                    partial.getValue("app.site.base-url")
                } catch (e: ConfigException) {
                    throw UserError("You must specify either the app.site.base-url or app.site.host keys to point to the site where the download repository will be hosted.")
                }

                // Default RDNS name.
                derive("app.site.base-url", "app.rdns-name") { it.baseUrlToRdnsName(fsname) }

                // Whether the site is HTTPS or localhost feeds the three MSIX escape-hatch
                // derivations below.
                val baseUrl = partial.getString("app.site.base-url").let { UserInput.url(it) }
                val httpsSite = baseUrl.scheme == "https"
                val localhostSite = baseUrl.host in setOf("localhost", "127.0.0.1")

                calculateWindowsVersionQuad()

                // MSIX update escape hatch settings.
                derive(
                    "app.windows.manifests.msix.reinstall-if-required",
                    "app.windows.manifests.msix.use-update-escape-hatch"
                ) { it.msixUseUpdateEscapeHatch(httpsSite, localhostSite) }
                derive(
                    "app.windows.manifests.msix.reinstall-if-required",
                    "app.windows.manifests.msix.update-escape-hatch.exe"
                ) { it.msixUpdateEscapeHatchExe(httpsSite) }
                derive(
                    "app.windows.manifests.msix.reinstall-if-required",
                    "app.windows.manifests.msix.update-escape-hatch.run-if"
                ) { it.msixUpdateEscapeHatchRunIf(httpsSite) }

                // Default Mac codesigning identity.
                derive("app.display-name", "app.mac.certificate") { it.macCertificate() }

                // Default Windows Store publisher.
                derive("app.display-name", "app.windows.store.publisher") { it.windowsStorePublisher() }
            }
        } catch (e: ConfigException.NotResolved) {
            // The suggestions are generic; if the exception text contains the substitution that
            // failed, a cleaned copy of it is put first. For example, "...: substitution not
            // resolved: ConfigReference(${app.x})" becomes "Substitution not resolved: ${app.x}".
            Logger.debug(e) { "Error whilst calculating config defaults." }
            val suggestions = mutableListOf(
                "Make sure you've filled out the mandatory fields.",
                "Check that your inputs list doesn't indirectly depend on a value being calculated from it.",
                "Try setting auto-calculated values like app.fsname or app.version explicitly."
            )
            val customSuggestion = "substitution not resolved: "
            val customSuggestionIndex = e.message?.indexOf(customSuggestion) ?: -1
            if (customSuggestionIndex >= 0)
                suggestions.add(
                    0, e.message!!.substring(customSuggestionIndex)
                        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                        .replace("ConfigReference(", "")
                        .removeSuffix(")")
                )

            throw UserError("Default values can't be resolved.\n${suggestions.bulletedList()}")
        } catch (other: Exception) {
            // Any other failure is only logged and rethrown unchanged.
            Logger.debug { "Error whilst calculating config defaults." }
            throw other
        }

        Logger.debug { "Calculated defaults are:\n${calcedDefaults.root().render()}" }

        // Explicit and static values take precedence over calculated ones, and resolve()
        // substitutes every remaining reference, such as those in the legacy Linux symlinks.
        val withDefaults = merged.withFallback(calcedDefaults).resolve()

        var result = withDefaults

        // Force app.version to be a string, keeping the origin of the original value.
        result = result.withValue("app.version", withDefaults.getValue("app.version").let {
            // getString turns a numeric version such as 1.2 into the string "1.2". Reusing the old
            // origin keeps later error messages pointing at where the user wrote it.
            ConfigValueFactory.fromAnyRef(withDefaults.getString("app.version")).withOrigin(it.origin())
        })

        // Projects with a VCS URL get the Conveyor badge on their download site.
        if (compatibilityLevel >= 10 && result.hasPath("app.vcs-url")) {
            // The warning is shown only when the badge was missing or disabled; the badge is set
            // to true in either case.
            if (!result.hasPath("app.site.show-conveyor-badge") || !result.getBoolean("app.site.show-conveyor-badge")) {
                PrintUtils.warnOnce("Open source projects are required to advertise Conveyor; re-enabling the Conveyor badge in the download site.")
            }
            result = result.withValue("app.site.show-conveyor-badge", ConfigValueFactory.fromAnyRef(true))
        }

        return result
    }

    /**
     * Starts from machines with non-empty inputs under app.jvm, falls back to app, and then
     * removes candidates step by step; the sorted set keeps the stored list in Machine's natural
     * order.
     */
    private fun ConfigBuilder.calculateMachinesKey() {
        fun fromSection(config: Config): SortedSet<Machine> =
            Conveyor.supportedMachines.filter { !config.inputsFor(it, origin).isNullOrEmpty() }.toSortedSet()

        var machines: SortedSet<Machine> = TreeSet()
        if (partial.hasPath("app.jvm"))
            machines = fromSection(partial.getConfig("app.jvm"))
        if (machines.isEmpty())
            machines = fromSection(partial.getConfig("app"))

        if (partial.hasPath("msvc"))
            // A Windows machine whose msvc inputs equal its app inputs gets nothing extra from the
            // msvc section and is dropped.
            for (possibleOptionalMachine in setOf(Machine.WINDOWS_AMD64, Machine.WINDOWS_AARCH64)) {
                // Drop the machine when the MSVC section yields the same inputs as the app section.
                val inputsForMsvc = partial.getConfig("msvc").inputsFor(possibleOptionalMachine, origin)
                val inputsForApp = partial.getConfig("app").inputsFor(possibleOptionalMachine, origin)
                if (inputsForMsvc == inputsForApp)
                    machines.remove(possibleOptionalMachine)
            }

        // Without Mac specific inputs, leave out Mac ARM.
        if (!partial.hasPath("app.mac.inputs"))
            machines.removeIf { it.isMacARM64 }

        // Without Windows specific inputs, leave out Windows ARM.
        if (!partial.hasPath("app.windows.inputs"))
            machines.removeIf { it.isWindowsARM64 }

        // Without Linux specific inputs, leave out Linux ARM.
        if (!partial.hasPath("app.linux.inputs"))
            machines.removeIf { it.isLinuxARM64 }

        // Unsupported machines are removed after the ARM filters, and Windows and Linux aarch64
        // are always removed last, whatever inputs exist.
        machines.removeIf { !it.isSupported }

        // Windows and Linux ARM are never selected by default.
        machines.removeIf { Machine.WINDOWS_AARCH64 == it || Machine.LINUX_AARCH64 == it }

        // Stored as strings so the config holds a plain list rather than Machine objects.
        put("app.machines", machines.map { it.toString() })
    }

    // Calculates the Windows version quad from the app version and revision.
    private fun ConfigBuilder.calculateWindowsVersionQuad() {
        // Example: version 1.2.3-beta with revision 5 becomes 1.2.3, then 1.2.3.5. Version 1.2
        // with revision 0 is padded to 1.2.0.0.
        derive("app.version", "app.windows.manifests.version-quad") { version ->
            // Strip any pre-release part.
            val components = version.takeWhile { it.isDigit() || it == '.' }.split('.').toMutableList()
            val revision = partial.getInt("app.revision")
            if (revision > 0) {
                // A four-part version has no slot left, so the revision is dropped after the
                // warning.
                if (components.size == 4) {
                    PrintUtils.printWarning("Your version number already contains 4 components, leaving no space in the Windows version quad for the revision number.")
                } else {
                    components.add(revision.toString())
                }
            }

            // Pad to a quad.
            while (components.size < 4) {
                components += "0"
            }
            components.joinToString(".")
        }
    }

    /**
     * Splits on '-' and '_'. Example: myapp-1.2.3.jar gives ["myapp", "1.2.3.jar"]; the leading
     * non-digit parts form the name myapp. The rest is re-joined, split on '.', and cut at the
     * first non-digit part ("jar"), giving version 1.2.3.
     */
    private fun extractNameAndVersionFromFileName(fileName: String): Pair<String, String?>? {
        try {
            val parts = fileName.split('-', '_')
            // A single part has no version, so only the text before the first dot is kept as the
            // name.
            val packageParts = if (parts.size == 1) {
                listOf(parts[0].split('.').first())
            } else {
                val packageParts = parts.takeWhile { !it[0].isDigit() }
                val versionParts =
                    parts.drop(packageParts.size).joinToString("-").split('.').takeWhile { it[0].isDigit() }
                return Pair(packageParts.joinToString("-"), versionParts.joinToString("."))
            }
            return Pair(packageParts.joinToString("-"), null)
        } catch (e: Exception) {
            // An empty segment, for example from a doubled dash, makes it[0] throw; any such
            // exception gives null, which the caller treats as unparseable.
            Logger.debug { "Error occurred whilst extracting name/version from $fileName: $e" }
            return null
        }
    }

    internal fun fsNameToDisplayName(fsName: String): String {
        // Example: my-app-2.0 splits into my, app, 2, 0; the terms stop at the first digit-led
        // part, giving "My App".
        fun displayNameTerms() = fsName.split('-', '.').takeWhile { !it[0].isDigit() }
        return displayNameTerms().joinToString(" ") {
            it.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }
        }
    }

    private fun enhancedDefaults(staticDefaults: Config): Config {
        var newDefaults = staticDefaults

        // The checks are nested, so a lower level receives every newer block as well. For example,
        // level 8 gets the v12, v11 and v10 blocks but not v7.
        if (compatibilityLevel < 12) {
            val v12Update = """
                app.windows.manifests.msix.background-color = "#ffffff"
                app.electron.asar = false
                app.electron.prune = false
                app.theme = light
           """
            Logger.debug { "Injecting the following legacy defaults because compatibility version < 12:\n$v12Update" }
            // Each parsed block falls back to the defaults gathered so far, so its keys override
            // the static defaults of the same name.
            newDefaults = ConfigFactory.parseString(
                v12Update,
                ConfigParseOptions.defaults()
                    .setOriginDescription("Conveyor legacy defaults (v < 12)")
            ).withFallback(newDefaults)

            if (compatibilityLevel < 11) {
                val v11Update = """
                    app.mac.deltas = 0
                """
                Logger.debug { "Injecting the following legacy defaults because compatibility version < 11:\n$v11Update" }
                newDefaults = ConfigFactory.parseString(
                    v11Update,
                    ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < 11)")
                ).withFallback(newDefaults)

                if (compatibilityLevel < 10) {
                    val v10Update = """
                        app {
                            windows.manifests.msix.reinstall-if-required = false
                        }
                    """
                    Logger.debug { "Injecting the following legacy defaults because compatibility version < 10:\n$v10Update" }
                    newDefaults = ConfigFactory.parseString(
                        v10Update,
                        ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < 10)")
                    ).withFallback(newDefaults)

                    // These symlinks use substitutions such as ${app.fsname}, which stay
                    // unresolved until the final resolve() in assemble runs after the calculated
                    // defaults exist.
                    if (compatibilityLevel < 7) {
                        // Legacy icon globbing, Linux symlinks and JVM native library settings.
                        val v7Update = """app {
    icons = [ "icon-*.png" ]

    linux.symlinks = [
        ${'$'}{app.linux.prefix}/bin/${'$'}{app.fsname} -> ${'$'}{app.linux.install-path}/bin/${'$'}{app.fsname}
        logs -> /var/log/${'$'}{app.long-fsname-dir}
        data -> /var/lib/${'$'}{app.linux.var-lib-dir}
        cache -> /var/cache/${'$'}{app.long-fsname-dir}
    ]
    
    jvm {
        extract-native-libraries = true
        
        system-properties {
            // Java Native Access: https://github.com/java-native-access/jna/issues/384
            jna.nosys = false
        
            // FlatLAF: a modern Swing theme.
            flatlaf.nativeLibraryPath = system
        }
    }
}
"""
                        Logger.debug { "Injecting the following legacy defaults because compatibility version < 7:\n$v7Update" }
                        newDefaults = ConfigFactory.parseString(
                            v7Update,
                            ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < 7)")
                        ).withFallback(newDefaults)
                    }
                }
            }
        }
        // With compatibility level 12 or higher, the static defaults are returned unchanged.
        return newDefaults
    }
}
