/*
 * Implements the "keys" command group: generating keys, changing the passphrase that protects the
 * root key in the user defaults file, moving that root key into the system keyring, and exporting
 * derived signing keys to files other tools can read. Each subcommand gets its config, keyring and
 * build context from the injected parent command. The defaults-file commands share one flow: read
 * the "app.signing-key" value with parseConfig, act on it, then rewrite only that value through a
 * ConfigDocument. Export resolves every output name against a shell moved into the output
 * directory, and never overwrites an existing file.
 */
package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.parser.ConfigDocumentFactory
import dev.hydraulic.types.machines.OperatingSystems
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.HashShortcuts
import hydraulic.cryptography.PGPClearSigner
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import java.awt.AWTError
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.EdECPublicKey
import java.util.Base64
import javax.swing.JOptionPane
import kotlin.io.path.exists
import kotlin.io.path.writeText
import picocli.CommandLine

@CommandLine.Command(
    name = "keys",
    mixinStandardHelpOptions = true,
    description = ["Create and manage signing keys."]
)
class KeysCommand {
    /**
     * Injected by picocli before any subcommand method runs; every subcommand reads the keyring,
     * config, build context and defaults path from it.
     */
    @CommandLine.ParentCommand
    lateinit var parent: Conveyor

    @CommandLine.Command(
        name = "generate",
        mixinStandardHelpOptions = true,
        description = ["Generates root entropy and deterministically derived CSRs for Mac and Windows."]
    )
    /**
     * Passes the options on unchanged, so a null subject or output is left for generateKeys to
     * default.
     */
    fun generate(
        @CommandLine.Option(
            names = ["--subject", "-s"],
            description = ["An X.500 name to use for the Windows code signing certificate signing request. Defaults to CN=NotSpecified, because CAs will generally ignore this field."],
            paramLabel = "NAME"
        )
        subject: String?,
        @CommandLine.Option(
            names = ["-o", "--output"],
            description = ["The directory to place the generated keys in."],
            paramLabel = "DIR"
        )
        output: Path?,
        @CommandLine.Option(
            names = ["--no-passphrase"],
            description = ["Don't prompt for a passphrase."]
        )
        noPassphrase: Boolean
    ) = parent.generateKeys(subject, output, noPassphrase)

    /**
     * Missing included files do not fail the parse; they go to the callback, which prints a
     * warning and lets parsing go on.
     */
    private fun parseConfig(path: Path): Config {
         return ConfigFactory.parseFile(
                path.toFile(), ConfigParseOptions.defaults()
                    .setIncluder(
                        ExecIncluder(ExecIncluder.Mode.IGNORE)
                            .handleMissingFiles { PrintUtils.printWarning("Could not load included file: ${it.message}") }
                    )
            )
    }

    @CommandLine.Command(
        name = "passphrase",
        mixinStandardHelpOptions = true,
        description = ["Change the passphrase used to encrypt the root key."]
    )
    /**
     * Order matters: the current words are loaded with the old passphrase before the new one is
     * asked for. If loading throws, the file has not been touched yet.
     */
    fun changePassphrase(
        @CommandLine.Option(names = ["--file", "-f"], description = ["Path to the .conf holding your app.signing-key data."], paramLabel = "FILE")
        keyFilePath: Path? = null
    ) {
        PrintUtils.printWarning("This command doesn't change any passphrases on HSMs or key store files, but they must all match.\nYou may need to change the password on your other key stores too.")

        // With no --file given, the same defaults path that migrate-to-keyring uses is edited.
        val path = keyFilePath ?: parent.getDefaultsPath()

        UserError.verify(Files.exists(path), "You don't have a user defaults file in $path")
        val config = parseConfig(path)

        val key = "app.signing-key"
        UserError.verify(config.hasPath(key), "No $key setting is found in your user defaults file.")

        val keyValue = config.getString(key)
        // "none" and "keyring" are plain markers, not encoded words, so there is nothing to
        // re-encrypt.
        if (keyValue == "none") {
            PrintUtils.printInfo("No signing key set up, so no need for a passphrase.")
            return
        }
        if (keyValue == "keyring") {
            PrintUtils.printInfo("Signing key is stored in your keyring, no need to set up a passphrase.")
            return
        }

        val oldPassphrase = askPassphrase("Enter current passphrase or press enter for none: ")
        val roots = loadRootEntropy(keyValue, oldPassphrase)

        // Ask for the new passphrase.
        val newPassphrase = askPassphrase("Enter the new passphrase or press enter for none: ")
        // A second entry is asked for only when the new passphrase is not null, so choosing no
        // passphrase skips the confirmation.
        if (newPassphrase != null) {
            val newPassphrase2 = askPassphrase("Enter the new passphrase again: ")
            UserError.verify(newPassphrase == newPassphrase2, "The two passphrases didn't match.")
        }

        // The raw file is parsed again as a ConfigDocument rather than rendering the resolved
        // Config, so includes stay unexpanded and the rest of the file's text is kept as written.
        val src = ConfigDocumentFactory.parseFile(path.toFile())
        // The encoded words are wrapped in double quotes so the rendered config keeps the value as
        // one quoted string.
        val quote = '"'
        // The root entropy is re-encoded as words under the new passphrase; a null passphrase is
        // passed straight to toWords.
        val out = src.withValueText(key, "${quote}${roots.toWords(newPassphrase, "conveyor")}${quote}").render()
        path.writeText(out)
        PrintUtils.printInfo("Passphrase changed.")
    }

    @CommandLine.Command(
        name = "export",
        mixinStandardHelpOptions = true,
        description = ["Export all the derived private keys to formats importable by other tools."]
    )
    fun export(
        @CommandLine.Option(names = ["-o", "--output-path"], description = ["The directory in which to place the files."], defaultValue = ".")
        outputPath: Path
    ) {
        // Confirmation is asked only when a keyring is in use, since keys stored there would
        // otherwise leave it silently.
        if (parent.keyring != null) {
            // Turns headless mode off so Swing will try to open a window; if no display exists,
            // showConfirmDialog throws AWTError, handled below.
            System.setProperty("java.awt.headless", "false")
            val answer = try { JOptionPane.showConfirmDialog(
                null,
                "Exporting private keys will make them accessible by other programs.\nAre you sure you want to proceed?",
                "Exporting private keys",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
            ) } catch (e: AWTError) {
                // No display for the dialog: the question is asked on the console, and without one the export is cancelled.
                val reply = runCatching { PrintUtils.prompt(false, "Exporting private keys will make them accessible by other programs. Proceed? [y/N] ") }
                // Only an exact "y" after trimming counts as yes: "y " proceeds, while "Y", "yes"
                // or a failed prompt all map to NO_OPTION.
                if (reply.getOrNull()?.trim() == "y") JOptionPane.YES_OPTION else JOptionPane.NO_OPTION
            }
            if (answer != JOptionPane.YES_OPTION) {
                PrintUtils.printInfo("Export cancelled.")
                return
            }
        }

        // The shell starts in the working directory and then changes into outputPath, so a
        // relative -o is resolved against the working directory; use closes the shell after all
        // exports.
        Shell.at(Path.of(".")).use { sh ->
            sh.cd(outputPath)

            // Load the passphrase up front.
            (parent.config as AppConfig).passphrase

            // A null result means there are no Mac keys, and both Mac files are skipped; otherwise
            // apple.p12 and sparkle.key are decided separately, so one file that already exists
            // does not block the other.
            val macKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.macOS, MacKeys::class)
            if (macKeys != null) {
                val pfxFile = outputFilePath(sh, "apple.p12")
                if (pfxFile != null) {
                    val codeSigningKey = macKeys.codeSigningKey
                    if (codeSigningKey == null) {
                        println(Notice.Warning("No Mac signing keys found to export."))
                    } else {
                        exportApplePKCS12Key(codeSigningKey, pfxFile)
                    }
                }
                val sparkleFile = outputFilePath(sh, "sparkle.key")
                if (sparkleFile != null)
                    exportSparkleKey(sh, macKeys.sparkleSigningKey.keyPair, sparkleFile)
            }

            val windowsKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.Windows, WindowsKeys::class)
            // hasKeyQuickCheck guards the later signingKey!! uses; without it a missing key would
            // throw NullPointerException.
            if (windowsKeys != null && windowsKeys.hasKeyQuickCheck) {
                val keyFile = outputFilePath(sh, "windows.key")
                if (keyFile != null)
                    exportPemKey(sh, "Windows", windowsKeys.signingKey!!.keyPair, keyFile)

                // The certificate is written only for self-signed setups; index 0 is taken as the
                // signing certificate of the chain.
                if ((parent.config as AppConfig).windows!!.isSelfSigned) {
                    val certFile = outputFilePath(sh, "windows.crt")
                    if (certFile != null)
                        exportPemCertificate(sh, "Windows", windowsKeys.signingKey!!.certificates[0], certFile)
                }
            }

            val linuxKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.Linux, LinuxKeys::class)
            if (linuxKeys != null) {
                val gpgKeyFile = outputFilePath(sh, "gpg.key")
                if (gpgKeyFile != null)
                    exportGPGKey(sh, linuxKeys.signer, gpgKeyFile)
            }
        }
    }

    @CommandLine.Command(
        name = "migrate-to-keyring",
        description = ["Migrate root key into system keyring when available."]
    )
    fun migrateToKeyring(
        @CommandLine.Option(names = ["--update-defaults-file"], description = ["Whether to update the defaults file in place."], defaultValue = "true")
        updateDefaults: Boolean,
        @CommandLine.Option(names = ["--overwrite"], description = ["Whether to overwrite a root entropy already present at the keyring."], defaultValue = "false")
        overwrite: Boolean
    ) {
        // The keyring is required up front because the root entropy is stored there by the
        // defaults path.
        UserError.verify(parent.keyring != null, "No usable keyring has been found in your system.")
        val keyring = parent.keyring!!
        val path = parent.getDefaultsPath()
        UserError.verify(Files.exists(path), "You don't have a user defaults file in $path")
        val config = parseConfig(path)
        val key = "app.signing-key"
        UserError.verify(config.hasPath(key), "No $key setting is found in your user defaults file.")
        val keyValue = config.getString(key)
        // Comparing with the literal marker stops the marker itself from being decoded as words.
        if (keyValue == "keyring") {
            PrintUtils.printInfo("Your root key is already stored in the keyring, nothing to do.")
            return
        }
        // Without --overwrite, an entry already stored for this defaults path is left alone and
        // nothing else changes.
        if (!overwrite && keyring.getRootEntropy(path) != null) {
            PrintUtils.printWarning("A root key is already stored in your keyring. If you want to overwrite it, use --overwrite.")
            return
        }
        // Unlike changePassphrase, no passphrase is asked here; decoding the words is left to the
        // parent.
        val roots = parent.loadRootEntropyFromWords(keyValue)
        // The keyring is written before the defaults file, so if rewriting the file fails, the
        // keyring already holds the key and the file still holds the words, which still work.
        keyring.setRootEntropy(path, roots)
        PrintUtils.printInfo("Your default root key has been successfully stored in the keyring.")
        if (updateDefaults) {
            val src = ConfigDocumentFactory.parseFile(path.toFile())
            // The marker is written unquoted, matching the value that the check above compares
            // against.
            val out = src.withValueText(key, "keyring").render()
            path.writeText(out)
            println(MimeTypedString.markdown("Your defaults file at `$path` has been updated to load the root key from the keyring."))
        } else {
            println(MimeTypedString.markdown("To use the value stored in the keyring, set key `$key = keyring` in your defaults file at `$path`."))
        }
    }

    /**
     * Resolves the name in the shell's current directory, which export has already set to the
     * output directory; null tells the caller to skip this file.
     */
    private fun outputFilePath(shell: Shell, filename: String): Path? {
        val file = with(shell) { dir() / filename }
        if (file.exists()) {
            PrintUtils.printWarning("Skipping $file because it already exists.")
            return null
        }
        return file
    }

    /**
     * The full certificate chain is stored with the private key; the password is fixed and printed
     * so the user can open the file.
     */
    private fun exportApplePKCS12Key(key: X509SigningKey, out: Path) {
        val password = "conveyor"
        CryptographicFiles.saveToPKCS12(out, password,true, KeyStore.PrivateKeyEntry(key.keyPair.private, key.certificates.toTypedArray()))
        PrintUtils.printInfo("Apple private key exported to PKCS12 file with password '$password': $out")
    }

    private fun exportGPGKey(shell: Shell, signer: PGPClearSigner, out: Path) {
        shell.subshell { write(out, signer.exportSecretKey()) }
        PrintUtils.printInfo("Linux GPG key exported to: $out")
    }

    /**
     * Worked example: if the hash starts with byte 0x57 it becomes 0x50, and a byte 31 of 0xA3
     * becomes 0x63. The 96-byte result encodes to 128 Base64 characters with no padding.
     */
    private fun exportSparkleKey(shell: Shell, sparkleKey: KeyPair, out: Path) {
        // The 32-byte Ed25519 seed is hashed with SHA-512 and its scalar half clamped as Ed25519 does, to get the
        // 64-byte expanded private key; with the 32-byte raw public key appended this gives 96 bytes, written as Base64.
        val seed = (sparkleKey.private as EdECPrivateKey).bytes.get()
        val privateKeyBytes = HashShortcuts.sha512(seed)
        privateKeyBytes[0] = (privateKeyBytes[0].toInt() and 0xF8).toByte()
        privateKeyBytes[31] = (privateKeyBytes[31].toInt() and 0x7F or 0x40).toByte()
        // SHA-512 always yields 64 bytes, and the raw Ed25519 public key is 32, so these checks
        // throw IllegalStateException only if the inputs are not Ed25519.
        check(privateKeyBytes.size == 64)
        val publicKeyBytes = CurvePoints.encodeRaw(sparkleKey.public as EdECPublicKey)
        check(publicKeyBytes.size == 32)
        // The private part comes first (bytes 0 to 63) and the public key follows (64 to 95).
        val sparkleKeyBytes = privateKeyBytes + publicKeyBytes

        shell.subshell { write(out, Base64.getEncoder().encodeToString(sparkleKeyBytes)) }
        PrintUtils.printInfo("Sparkle key exported to: $out")
    }

    private fun exportPemKey(shell: Shell, type: String, key: KeyPair, out: Path) {
        // The key's own encoded form is wrapped in a "PRIVATE KEY" armour, with no password.
        shell.subshell { write(out, DelimitedBase64("PRIVATE KEY", key.private.encoded).toASCII()) }
        PrintUtils.printInfo("$type keys exported to PEM: $out")
    }

    private fun exportPemCertificate(shell: Shell, type: String, certificate: X509Certificate, out: Path) {
        // X509Certificate.getEncoded returns the DER bytes, which are then armoured as a PEM
        // "CERTIFICATE" block.
        val certificateBytes = certificate.encoded
        shell.write(out, DelimitedBase64("CERTIFICATE", certificateBytes).toASCII())
        PrintUtils.printInfo("$type certificate exported to PEM: $out")
    }
}
