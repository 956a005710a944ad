package hydraulic.conveyor.app

import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import com.github.javakeyring.PasswordNotFoundException
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueType
import com.typesafe.config.parser.ConfigDocumentFactory

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine

import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.ExecIncluder
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.KEYS_WITH_CREDENTIALS
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.cryptography.CodeSigningCertificates
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.RootEntropy
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.DefaultBuildContext
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger
import picocli.CommandLine

/**
 * The root command. The application class below it supplies the directories, flags and framework hooks.
 */
@CommandLine.Command(subcommands = [KeysCommand::class])
abstract class Conveyor : AutoCloseable {
    abstract val pathToCache: Path
    abstract val pathToConfiguration: Path
    abstract val progressTracker: ProgressReport.Tracker

    abstract fun submitAsTelemetry(eventName: String, eventValue: String)
    abstract fun redactToken(value: String)

    @set:CommandLine.Option(
        names = ["--passphrase"],
        description = ["The passphrase that protects your root key, if it has one. Asked for when needed and not given."],
        paramLabel = "PASSPHRASE"
    )
    var passphrase: String? = null
        set(value) {
            field = value
            value?.let { redactToken(it) }
        }

    @CommandLine.Command(
        name = "make",
        mixinStandardHelpOptions = true,
        description = ["Builds the named tasks and puts their results in the output directory."]
    )
    fun make(
        @CommandLine.Parameters(paramLabel = "TASK", arity = "1..*", description = ["The tasks to build, for example: site"])
        tasks: List<String>
    ) {
        val appConfig = config as AppConfig
        val targets = tasks.flatMap { taskGraph.tasksNamed(it) }.distinct()
        val order = taskGraph.buildOrder(targets)
        // The root key, and with it the passphrase, is loaded before the build starts rather than in the middle of it.
        if (order.any { it is CanRequireSigningKey && it.requestingSigningKeyAccess } && appConfig.config.getString("signing-key") != "none")
            appConfig.signingKey
        taskGraph.make(order, targets, Path.of("output").toAbsolutePath(), progressTracker)
    }

    /** The tasks of conveyor.conf by name: those of the site and of each machine in app.machines. */
    private val taskGraph: DefaultBuildContext by lazy {
        DefaultBuildContext(DiskCache(pathToCache), Path.of("").toAbsolutePath(), "Hydraulic Conveyor") {
            (listOf<Machine?>(null) + buildContext.appConfig.machines).flatMap { machine ->
                buildContext.tasksForMachine(machine).onEach { if (machine != null) it.taskExtraData.putIfAbsent("machine", machine) }
            }
        }
    }

    /** The build of the conveyor.conf in the current directory. */
    val buildContext: ConveyorBuildContext by lazy { ConveyorBuildContext(taskGraph, config as AppConfig) }

    private val keyringConnection = lazy {
        try {
            Keyring.create()
        } catch (e: Exception) {
            null
        }
    }

    /** The OS keyring, or null when this system has none. */
    open val keyring: Keyring? by keyringConnection

    /** Closes the connection to the keyring, if one was made. */
    override fun close() {
        if (keyringConnection.isInitialized()) keyringConnection.value?.close()
    }

    /** The user's defaults file, the fallback of every project's config; it holds app.signing-key. */
    fun getDefaultsPath(): Path = pathToConfiguration.resolve("defaults.conf")

    /**
     * Makes a new root key and stores its words as app.signing-key in the defaults file, protected by the passphrase
     * (given with --passphrase, else asked for unless [noPassphrase]). Writes PEM certificate signing requests for the
     * keys derived from it into [output] (the current directory by default): apple.csr, and windows.csr naming
     * [subject]. An existing root key is never replaced: the keys already derived from it and certified would be lost.
     */
    fun generateKeys(subject: String?, output: Path?, noPassphrase: Boolean) {
        val defaults = getDefaultsPath()
        val document = if (Files.exists(defaults)) ConfigDocumentFactory.parseFile(defaults.toFile()) else ConfigDocumentFactory.parseString("")
        if (document.hasPath(SIGNING_KEY)) {
            val existing = ConfigFactory.parseFile(defaults.toFile()).getString(SIGNING_KEY)
            UserError.verify(existing == "none", "You already have a root key in $defaults. It isn't replaced, as the keys derived from it would be lost: remove $SIGNING_KEY from that file first if you really want a new one.")
        }
        val windowsSubject = subject ?: CodeSigningKey.DEFAULT_SUBJECT
        val newPassphrase = when {
            noPassphrase -> null
            passphrase != null -> passphrase
            else -> askPassphrase("Enter a passphrase to protect your root key, or press enter for none: ")?.also {
                UserError.verify(it == askPassphrase("Enter the passphrase again: "), "The two passphrases didn't match.")
            }
        }
        val root = RootEntropy.generate()
        val dir = (output ?: Path.of(".")).createDirectories()
        for ((file, purpose, name) in listOf(
            Triple("apple.csr", RootEntropy.Purpose.APPLE_CODE_SIGNING, CodeSigningKey.DEFAULT_SUBJECT),
            Triple("windows.csr", RootEntropy.Purpose.WINDOWS_CODE_SIGNING, windowsSubject)
        )) {
            val request = CodeSigningCertificates.signingRequest(root.deriveKeyPair(purpose), name)
            dir.resolve(file).writeText(DelimitedBase64("CERTIFICATE REQUEST", request).toASCII())
        }
        defaults.parent.createDirectories()
        defaults.writeText(document.withValueText(SIGNING_KEY, "\"${root.toWords(newPassphrase, "conveyor")}\"").render())
        PrintUtils.printInfo("Your root key is in $defaults: back that file up, and keep it secret. " +
                "Certificate signing requests for your keys are in ${dir.resolve("apple.csr")} and ${dir.resolve("windows.csr")}.")
    }

    /** The root key written as [words], asking for its passphrase when they are protected by one and none was given. */
    fun loadRootEntropyFromWords(words: String): RootEntropy {
        if (passphrase == null) {
            try {
                return RootEntropy.parse(words, null, "conveyor")
            } catch (e: CryptographicFiles.PasswordException) {
                // Protected by a passphrase: ask for it below.
            } catch (e: RootEntropy.FormatException) {
                throw UserError(e)
            }
        }
        return loadRootEntropy(words, passphrase ?: askPassphrase("Passphrase for your root key: "))
    }

    /** The conveyor.conf of the current directory, over the user's defaults, read on first use. */
    val config: BaseConfigView by lazy { loadConfig(Path.of("conveyor.conf").toAbsolutePath()) }

    internal fun loadConfig(path: Path): AppConfig {
        UserError.verify(Files.exists(path), "There is no conveyor.conf in ${path.parent}.")
        return BaseConfigView.rethrowErrors(path.fileName.toString()) {
            val options = ConfigParseOptions.defaults().setIncluder(ExecIncluder())
            val project = ConfigFactory.parseFile(path.toFile(), options)
            val defaults = getDefaultsPath()
            val merged = if (Files.exists(defaults)) project.withFallback(ConfigFactory.parseFile(defaults.toFile(), options)) else project
            val loader = VersionedConfigFileLoader<AppConfig>(AppConfig.HIGHEST_SCHEMA_VERSION)
            AppConfig.customizeConfigLoader(loader)
            val appConfig = loader.load(merged, project.origin()) { config, origin, level ->
                AppConfig(config, origin, { passphrase ?: (if (rootKeyNeedsPassphrase(config)) askPassphrase("Passphrase for your root key: ") else null) ?: "" }, level)
            }
            for (key in KEYS_WITH_CREDENTIALS) {
                val value = appConfig.resolved.takeIf { it.hasPath(key) }?.getValue(key)
                if (value?.valueType() == ConfigValueType.STRING && value.unwrapped() !in setOf("derived", "keyring", "none"))
                    redactToken(value.unwrapped() as String)
            }
            setUpSigningKey(appConfig)
            appConfig
        }
    }

    /** Only root key words that are protected by a passphrase need one to be asked for. */
    private fun rootKeyNeedsPassphrase(config: Config): Boolean = try {
        !config.hasPath(SIGNING_KEY) || RootEntropy.parse(config.getString(SIGNING_KEY), null, "conveyor") == null
    } catch (e: CryptographicFiles.PasswordException) {
        true
    } catch (e: RootEntropy.FormatException) {
        false
    }

    /** The special values of app.signing-key: "keyring" takes the root key from the keyring, "none" sets none up. */
    private fun setUpSigningKey(appConfig: AppConfig) {
        if (!appConfig.config.hasPath("signing-key"))
            throw AppConfig.NoSigningKeySupplied()
        if (appConfig.config.getString("signing-key") == "keyring") {
            val keyring = keyring ?: throw UserError("app.signing-key is set to keyring, but no usable keyring has been found in your system.")
            appConfig.signingKey = keyring.getRootEntropy(getDefaultsPath())
                ?: throw UserError("app.signing-key is set to keyring, but your keyring holds no root key for ${getDefaultsPath()}. Try running: conveyor keys migrate-to-keyring")
        }
    }

    companion object {
        /** The machines that packages can be made for. */
        val supportedMachines: Set<Machine> = setOf(
            Machine.WINDOWS_AMD64, Machine.WINDOWS_AARCH64,
            Machine.MACOS_AMD64, Machine.MACOS_AARCH64,
            Machine.LINUX_AMD64, Machine.LINUX_AARCH64
        )

        /** The machines a config may name: the supported ones and those only warned about. */
        val plausibleMachines: Set<Machine> =
            supportedMachines + listOf(CPUArchitectures.AMD64, CPUArchitectures.AARCH64).map { LinuxMachine.of(it, CLibraries.MUSLC) }
    }
}

private const val SIGNING_KEY = "app.signing-key"

private const val HYDRAULIC_KEYRING_DOMAIN = "Hydraulic Conveyor Root Key"

/**
 * Blank input counts as no passphrase and returns null.
 */
fun askPassphrase(msg: String): String? {
    Logger.trace { "Asking for passphrase" }
    try {
        val pw = PrintUtils.prompt(hideInput = true, message = msg)
        return pw?.takeIf { it.isNotBlank() }.also { Logger.trace { "Passphrase prompt finished" } }
    } catch (e: NoTerminalException) {
        throw UserError("To enter a passphrase you must have an attached console. Check for accidental redirection of Conveyor's output, or use the --passphrase flag.")
    }
}

/**
 * Bad passphrases and malformed entropy become UserErrors, so they are reported as user mistakes.
 */
fun loadRootEntropy(entropy: String, currentPassphrase: String?): RootEntropy {
    return try {
        RootEntropy.parse(entropy, currentPassphrase, "conveyor")
    } catch (e: CryptographicFiles.PasswordException) {
        throw UserError(e)
    } catch (e: RootEntropy.FormatException) {
        throw UserError(e)
    }
}

/**
 * The account is the path's string form, so two spellings of the same file map to different
 * keyring entries.
 */
private fun rootEntropyKeyringAccount(p: Path) = p.toString()

fun Keyring.setRootEntropy(p: Path, key: RootEntropy) =
    setPassword(HYDRAULIC_KEYRING_DOMAIN, rootEntropyKeyringAccount(p), key.toWords(null, ""))

fun Keyring.getRootEntropy(p: Path): RootEntropy? {
    return try {
        loadRootEntropy(getPassword(HYDRAULIC_KEYRING_DOMAIN, rootEntropyKeyringAccount(p)), null)
    } catch (e: PasswordNotFoundException) {
        null
    } catch (e: PasswordAccessException) {
        throw UserError(e.message + "\nIf you're connected via a headless session, try running `security unlock-keychain` first.")
    }
}
