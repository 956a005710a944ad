/*
 * AppConfig turns the "app" section of a Typesafe Config into typed properties through the
 * delegates of hydraulic.config, and checks that the combination of values makes sense. Kotlin
 * runs property initializers and init blocks from top to bottom, so the copy-paste check runs
 * first. The machine, Electron and JVM checks run once those properties exist. The signing key is
 * decoded only when first read, using a passphrase fetched on demand. The companion object records
 * which keys each compatibility level added, and it configures the versioned loader so that keys
 * newer than the chosen level are reported.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.read
import hydraulic.config.req
import hydraulic.config.reqAndAlso
import hydraulic.config.reqAndConvert
import hydraulic.conveyor.app.Conveyor
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger

/**
 * Config paths whose values are credentials, written as full dotted paths from the root; one entry
 * sits under conveyor rather than under app.
 */
val KEYS_WITH_CREDENTIALS = setOf(
    "app.mac.notarization.app-specific-password",
    "app.signing-key",
    "app.mac.signing-key",
    "app.windows.signing-key",
    "app.site.github.oauth-token",
    "app.site.s3.access-key-id",
    "app.site.s3.secret-access-key",
    "app.site.move-from.s3.access-key-id",
    "app.site.move-from.s3.secret-access-key",
    "conveyor.license-key",
)

/**
 * Theme names accepted as values; matching is exact, so "Dark" is not in the set.
 */
val SUPPORTED_THEMES = setOf("light", "dark")

/**
 * Prefix on entries of internal.conveyor.warnings; the rest of such an entry is the vendor name
 * that gets printed in the warning.
 */
private const val UNKNOWN_JDK_VENDOR_WARNING_TAG = "unknown-jdk-vendor:"

/**
 * Reads "<machine>.inputs", where the key name comes from machine.toString(). It returns null
 * rather than an empty list when that key is absent, so callers can tell "not configured" from
 * "configured empty". A machine without a CPU is rejected with IllegalArgumentException before any
 * lookup.
 */
fun Config.inputsFor(machine: Machine, initialOrigin: ConfigOrigin): List<InputDefinition>? {
    if (machine.cpu == null)
        throw IllegalArgumentException("Specified machine must include the CPU type.")

    val keyName = machine.toString()

    if (!hasPath(keyName))
        return null

    // Takes the origin's URL path first and falls back to its filename; an origin with neither is
    // treated as a programming error via error(). For example, a URL path of /work/conveyor.conf
    // labels errors as "conveyor.conf" after substringAfterLast.
    val callerName = initialOrigin.url()?.path
        ?: initialOrigin.filename()
        ?: error("Bad origin: $initialOrigin")

    return BaseConfigView.rethrowErrors(callerName.substringAfterLast('/')) {
        InputDefinition.fromConfig("$keyName.inputs", this)
    }
}

/**
 * compatibilityLevel goes both to AppConfigAssembler and into a public property. getPassphrase is
 * stored without being called, so building an AppConfig never prompts for a passphrase by itself.
 */
@Suppress("FunctionName")
class AppConfig(
    initialConfig: Config,
    initialConfigOrigin: ConfigOrigin,
    private val getPassphrase: () -> String,
    val compatibilityLevel: Int
) : BaseConfigView(
    initialConfig,
    "app",
    initialConfigOrigin,
    AppConfigAssembler(initialConfigOrigin, compatibilityLevel)
) {
    /**
     * Runs before every property initializer below it, because Kotlin keeps declaration order;
     * nothing it uses may depend on those properties.
     */
    init {
        copyPasteErrorCheck(config, "app")
    }

    /**
     * lazy means getPassphrase is called only when something reads passphrase, which here is the
     * signing-key decode, and at most once after it succeeds.
     */
    val passphrase: String? by lazy { getPassphrase() }

    /**
     * reqAndAlso applies the lambda as a check on the read value, so an empty or all-whitespace
     * fsname fails validation.
     */
    val fsname: String by config.reqAndAlso { it.isNotBlank() }
    val longFsname: String by config.req()
    val longFsnameDir: String by config.req()
    val displayName: String by config.req()
    val vendor: String? by config.opt(true)
    val version: String by config.req()
    val revision: Int by config.req()
    val description: String? by config.opt(true)
    val rdnsName: String by config.req()
    /**
     * The check rejects an empty list, so at least one URL scheme must be configured.
     */
    val urlSchemes: List<String> by config.reqAndAlso { it.isNotEmpty() }
    /**
     * When app.updates is absent, NONE is used.
     */
    val updates: UpdatesMode by config.optOr(UpdatesMode.NONE)
    val compressionLevel: CompressionLevel by config.req()
    val site: SiteConfig by config.req()
    val linux: LinuxConfig? by config.opt(true)
    val mac: MacConfig? by config.opt(true)
    val windows: WindowsConfig? by config.opt(true)
    /**
     * A sub-Config that only serves as the source for http below; it is private because only the
     * parsed HTTP settings are exposed.
     */
    private val server: Config by config.req()
    val http: HTTPServerConfig by server.req()
    /**
     * Passes this AppConfig and the initial origin into JVMConfig, so JVMConfig is built with
     * access to the enclosing config.
     */
    val jvm: JVMConfig by config.reqAndConvert {
        JVMConfig(
            it,
            initialOrigin,
            this
        )
    }
    /**
     * Cache behind signingKey: null means the key has not been loaded or set yet. It is public, so
     * code can assign it directly and bypass loadKey.
     */
    var _signingKey: RootEntropy? = null
    val electron: ElectronConfig by config.reqAndConvert { ElectronConfig(it) }
    /**
     * Blank names are dropped, each remaining name is expanded by Machine.parseAll, and the result
     * is cut down to plausibleMachines. Unsupported targets only produce a warning, while every
     * supported OS must keep its platform section. For example, a list of [mac, ""] keeps only the
     * macOS machines that are both plausible and supported, and it fails if app.mac is null.
     */
    val machines: Set<Machine> by config.reqAndConvert { names: List<String> ->
        val machines = names.filter { it.isNotBlank() }
            .flatMap { Machine.parseAll(it, true) }
            .toSet()
            .intersect(Conveyor.plausibleMachines)

        // We're able to parse all sorts of machine configs to figure out what is needed to build apps
        // for, but we don't actually implement packaging for all of them yet.
        val unsupported = machines - Conveyor.supportedMachines
        if (unsupported.isNotEmpty())
            PrintUtils.warnOnce("Sorry, these machine targets aren't yet supported:\n" + unsupported.bulletedList())

        // Only check for missing target-specific config if the target is supported.
        val supported = machines intersect Conveyor.supportedMachines
        // Reading mac, windows and linux here forces those delegates, so their parse errors can
        // surface while machines is being resolved.
        if (supported.any { it.os == OperatingSystems.macOS } && mac == null)
            throw UserError("app.mac is nulled out, but app.machines includes macOS. This is a contradiction.")
        if (supported.any { it.os == OperatingSystems.Windows } && windows == null)
            throw UserError("app.windows is nulled out, but app.machines includes Windows. This is a contradiction.")
        if (supported.any { it.os == OperatingSystems.Linux } && linux == null)
            throw UserError("app.linux is nulled out, but app.machines includes Linux. This is a contradiction.")

        // An empty supported set is fatal. Otherwise the set is sorted by Machine's natural order,
        // so later iteration over machines is deterministic.
        if (supported.isEmpty())
            throw NoSupportedMachinesException("Your app.machines key doesn't include any supported machine types.")
        else
            supported.toSortedSet().also {
                Logger.debug { "Machines: $it" }
            }
    }
    val deploy: DeployConfig by config.req()

    /**
     * The first read runs loadKey and caches the result in _signingKey; later reads return the
     * cached key, and the setter replaces it.
     */
    var signingKey: RootEntropy
        get() {
            if (_signingKey == null) {
                _signingKey = loadKey()
            }
            return _signingKey!!
        }
        set(newKey) {
            this._signingKey = newKey
        }

    /**
     * The delegate is declared as a local property, so app.signing-key is read and decoded only
     * when this function runs. A wrong passphrase arrives as ConfigException.BadValue caused by
     * PasswordException and becomes a UserError with a troubleshooting hint. Any other BadValue is
     * rethrown unchanged, and rethrowErrors labels failures with the origin's filename or
     * description.
     */
    private fun loadKey(): RootEntropy {
        return BaseConfigView.rethrowErrors(initialOrigin.filename() ?: initialOrigin.description()) {
            try {
                val signingKey: RootEntropy by config.reqAndConvert { encoded: String -> RootEntropy.decode(encoded, passphrase) }
                signingKey
            } catch (e: ConfigException.BadValue) {
                val cause = e.cause
                if (cause is CryptographicFiles.PasswordException) {
                    throw UserError(cause.message + "\n" +
                            "Did you change your passphrase recently? Please see https://docs.example/latest/troubleshooting/troubleshooting-builds/#my-passphrase-is-wrong for tips.")
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Turns the extension's null, meaning no key for this machine, into an empty list for callers
     * that don't need that distinction.
     */
    fun inputsFor(machine: Machine): List<InputDefinition> = config.inputsFor(machine, initialOrigin) ?: listOf()

    /**
     * Both conditions are required: the platform section must be non-null and at least one
     * resolved machine must run that OS.
     */
    val targetingMac: Boolean get() = mac != null && machines.any { it.os == OperatingSystems.macOS }
    val targetingWindows: Boolean get() = windows != null && machines.any { it.os == OperatingSystems.Windows }
    val targetingLinux: Boolean get() = linux != null && machines.any { it.os == OperatingSystems.Linux }

    /**
     * A UserError that carries a fixed message suggesting key generation; it takes no arguments.
     */
    class NoSigningKeySupplied() : UserError("No app.signing-key value was provided. Try running: conveyor keys generate")

    companion object {
        /**
         * The smallest config text, using a placeholder signing key; trimIndent strips the shared
         * leading indentation of the raw string.
         */
        val MINIMAL_CONFIG = """
            app.inputs = [cool-product-1.2.zip]
            app.site.base-url = example.com
            app.signing-key = "SIGNING_KEY_PLACEHOLDER"
        """.trimIndent()

        /**
         * Returns brace patterns unexpanded. The prefix "app.jvm.{,gui.}" yields, for example,
         * "app.jvm.{,gui.}{windows,mac,linux}.options".
         */
        private fun prefixToJVMOptionsKey(prefix: String): Set<String> {
            return setOf(
                "$prefix{windows,mac,linux}.options",
                "$prefix{windows,mac,linux}.{amd64,aarch64}.options",
                "${prefix}linux.{amd64,aarch64}.{glibc,muslc}.options"
            )
        }

        // These indicate at what conveyor.compatibility-level different config keys were added.
        private val compatibilityLevelsToNewKeys: Map<Int, Set<String>> = mutableMapOf(
            2 to (
                prefixToJVMOptionsKey("app.jvm.{,gui.}")
                + "app.jvm.unwanted-jdk-files"
                + "app.jvm.extract-native-libraries"
            ),
            3 to setOf("app.windows.start-on-login"),
            4 to setOf("app.site.extra-header-html"),
            5 to setOf(
                "app.url-schemes", "app.site.copy-to",
                "app.mac.bundle-extras", "app.mac.bundle-extras.amd64",
                "app.mac.bundle-extras.aarch64", "app.updates"),
            6 to setOf("app.site.flat"),
            7 to setOf(
                "app.site.consistency-checks",
                "app.windows.manifests.msix.dependencies",
                "app.windows.override-icon"
            ),
            8 to setOf(
                "app.site.github.oauth-token",
                "app.site.github.pages-branch",
                "app.site.s3.region",
                "app.site.s3.access-key-id",
                "app.site.s3.secret-access-key",
                "app.windows.manifests.msix.additional-properties-xml",
                "app.jvm.windows.override-appdata-env",
                "app.windows.manifests.msix.virtualization.excluded-directories",
            ),
            9 to setOf(
                "app.compression-level",
                "app.mac.check-binary-versions",
                "app.windows.manifests.msix.application-id",
                "app.windows.store.publisher",
                "app.windows.store.publisher-display-name",
                "app.windows.store.identity-name",
            ),
            10 to setOf(
                "app.windows.manifests.msix.update-escape-hatch.exe",
                "app.windows.manifests.msix.update-escape-hatch.run-if",
                "app.windows.manifests.msix.use-update-escape-hatch",
                "app.windows.manifests.msix.append-publisher-id-to-appinstaller",
                "app.windows.manifests.msix.reinstall-if-required",
                "app.site.ignore-connection-issues-for-hosts",
                "app.site.show-conveyor-badge",
                "app.linux.debian.distribution.name",
                "app.linux.debian.distribution.mirrors",
                "app.windows.signing-key.derived",
                "app.windows.signing-key.file.path",
                "app.windows.signing-key.file.password",
                "app.windows.signing-key.file.driver-config",
                "app.windows.signing-key.ssl-esigner.username",
                "app.windows.signing-key.ssl-esigner.password",
                "app.windows.signing-key.ssl-esigner.totp-secret",
                "app.windows.signing-key.ssl-esigner.url",
                "app.windows.signing-key.aws.region",
                "app.windows.signing-key.aws.access-key-id",
                "app.windows.signing-key.aws.secret-access-key",
                "app.windows.signing-key.aws.session-token",
                "app.windows.signing-key.digi-cert-one.api-key",
                "app.windows.signing-key.digi-cert-one.auth-certificate",
                "app.windows.signing-key.digi-cert-one.password",
                ),
            11 to setOf(
                "app.linux.{amd64,aarch64}.{glibc,muslc}.root-inputs",
                "app.mac.{amd64,aarch64}.info-plist",
                "app.mac.deltas",
                "app.mac.notarization.key-id",
                "app.mac.notarization.issuer-id",
                "app.mac.notarization.private-key",
                "app.site.move-from.base-url",
                "app.site.move-from.copy-to",
                "app.site.move-from.github.oauth-token",
                "app.site.move-from.github.pages-branch",
                "app.site.move-from.s3.region",
                "app.site.move-from.s3.access-key-id",
                "app.site.move-from.s3.secret-access-key",
                "app.windows.exe-installer-basename",
                "app.windows.manifests.msix.package-extensions-xml",
                ),
            12 to setOf(
                "app.electron.asar",
                "app.electron.prune",
                "app.windows.installer.theme",
                "app.site.theme",
                "app.theme",
            ),
            13 to setOf(
                "app.windows.signing-key.azure-key-vault.vault-name",
                "app.windows.signing-key.azure-key-vault.api-access-token",
                "app.site.s3.endpoint",
                "app.site.move-from.s3.endpoint",
            ),
            14 to setOf(
                "app.jvm.additional-ca-certs",
                "app.mac.sign.scripts.app",
                "app.mac.sign.scripts.binary",
                "app.mac.notarization.best-effort-stapling",
                "app.mac.notarization.script",
                "app.mac.notarization.timeout-seconds",
                "app.windows.sign.scripts.msix",
                "app.windows.sign.scripts.binary")
        )

        /**
         * Computed from the map's keys, so adding a new level entry above raises this
         * automatically. The map must never be empty, or max() throws during class initialization.
         */
        val HIGHEST_SCHEMA_VERSION = compatibilityLevelsToNewKeys.keys.max()

        /**
         * Ignores the Config and returns every level above the given one. With level 12, the
         * result holds the sets for levels 13 and 14.
         */
        private val newKeyCheck: (Config, Int) -> Map<Int, Set<String>> = { _, level ->
            compatibilityLevelsToNewKeys.filterKeys { it > level }
        }

        /**
         * Must be called on a loader before it is used so that these keys are marked unimportant
         * and the schema key and new-key callback are set. The first pattern expands to 2 × 6 = 12
         * input keys, such as app.inputs and app.jvm.linux.aarch64.inputs. The second expands to 4
         * old muslc keys.
         */
        fun customizeConfigLoader(loader: VersionedConfigFileLoader<AppConfig>) {
            // Changes to the input keys aren't reported to the user.
            for (key in braceExpand("app{,.jvm}{,.windows,.mac,.linux{,.amd64,.aarch64}}.inputs"))
                loader.unimportantKeys.add(key)
            // The old muslc keys are unimportant too.
            for (key in braceExpand("app{,.jvm}.linux{.amd64.muslc,.aarch64.muslc}"))
                loader.unimportantKeys.add(key)

            // The loader reads the user's compatibility level from this key and passes it to
            // newKeyCheck as the level.
            loader.schemaVersionKey = "conveyor.compatibility-level"
            loader.checkForNewKeysCallback = newKeyCheck
        }
    }

    /**
     * A non-null Electron version marks an Electron app; then every machine must have null or
     * empty JVM inputs, or a UserError is raised.
     */
    private fun checkNotCombiningJVMAndElectron() {
        if (electron.version != null) {
            for (machine in machines) {
                UserError.verify(jvm.inputsFor(machine).isNullOrEmpty(),
                    "You cannot package an Electron and JVM app together.")
            }
        }
    }

    /**
     * Runs after every property declared above has been initialized, and it forces machines,
     * electron and jvm to be resolved. useZSign is declared below, so it is not yet initialized
     * when this block runs.
     */
    init {
        checkNotCombiningJVMAndElectron()
        checkForMultipleJDKImports()

        printConfigDrivenWarnings()
    }

    /**
     * Read from app.updates; NONE is used when the key is missing.
     */
    enum class UpdatesMode {
        NONE,
        BACKGROUND,
        AGGRESSIVE
    }

    /**
     * True only when the key exists and holds true; a missing key reads as null and gives false.
     */
    val useZSign = resolved.read<Boolean>("internal.conveyor.use-zsign") == true

    /**
     * The !! requires internal.conveyor.jdk-imports to exist in the resolved config. Two or more
     * entries raise a UserError that lists them.
     */
    private fun checkForMultipleJDKImports() {
        val list = resolved.read<List<*>>("internal.conveyor.jdk-imports")!!
        if (list.size > 1)
            throw UserError(
                "More than one JDK snippet has been imported. If you've recently upgraded the Conveyor Gradle " +
                "plugin to 1.1 or higher, the JDK is now being automatically imported from your Java " +
                "toolchain specification and you can therefore remove the JDK import from your config.\n" +
                list.bulletedList()
            )
    }

    /**
     * A missing warnings list means there is nothing to print. Unknown tags are logged as errors
     * instead of being thrown, so they never stop the build.
     */
    private fun printConfigDrivenWarnings() {
        val list = resolved.read<List<String>>("internal.conveyor.warnings") ?: return
        for (warning in list) {
            when {
                warning.startsWith(UNKNOWN_JDK_VENDOR_WARNING_TAG) -> {
                    // Only warn if no machine has a JDK among its inputs.
                    if (machines.all { inputIsNotAJDK(it) }) {
                        PrintUtils.warnOnce("Unrecognized JVM vendor ${warning.removePrefix(UNKNOWN_JDK_VENDOR_WARNING_TAG)} in " +
                            "Gradle build. No JDK has been imported, please do it manually.")
                    }
                }
                else -> Logger.error("Unknown warning tag: $warning")
            }
        }
    }

    /**
     * Drops inputs whose "to" is "jmods" or "Contents/Home/jmods", then returns true if nothing is
     * left or the JVM has no inputs for this machine. For example, inputs going only to "jmods"
     * give true, while adding one input going elsewhere gives false.
     */
    private fun inputIsNotAJDK(machine: Machine): Boolean =
        jvm.inputsFor(machine)
            ?.filterNot { it.to == "jmods" || it.to == "Contents/Home/jmods" }
            .isNullOrEmpty()

    /**
     * Read by the required key app.compression-level; a missing value fails the req() delegate.
     */
    enum class CompressionLevel { NONE, LOW, MEDIUM, HIGH }
}
