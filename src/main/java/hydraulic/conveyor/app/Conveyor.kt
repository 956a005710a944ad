package hydraulic.conveyor.app

import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import com.github.javakeyring.PasswordNotFoundException

import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrintUtils
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError

import java.nio.file.Path

import org.tinylog.kotlin.Logger
import picocli.CommandLine

/**
 * The root command. The application class below it supplies the directories, flags and framework hooks.
 */
@CommandLine.Command
abstract class Conveyor {
    abstract val pathToCache: Path
    abstract val pathToConfiguration: Path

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
        throw UserError("Building tasks is not available yet: ${tasks.joinToString()}")
    }
}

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
