/*
 * Checks how code-signing keys and certificates are resolved from a config whose root signing key
 * is stored as words protected by a passphrase. load writes the config and passes the same
 * passphrase on the command line, so loadConfig can open the key. The Windows, Mac and Linux key
 * classes are then built from the loaded AppConfig. Their keys are compared with keys derived
 * directly from the root, or with keys and certificates written to files in the temporary
 * directory.
 */
package hydraulic.conveyor.config.models

import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.cryptography.CodeSigningCertificates
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.KeyStore
import javax.security.auth.x500.X500Principal
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

class CodeSigningKeyTest {
    @TempDir
    lateinit var dir: Path

    /**
     * JUnit makes a new instance for each test, so every test gets its own random root, shared by
     * all the configs that test loads.
     */
    private val root = RootEntropy.generate()

    /** Loads conveyor.conf as the program does, the root key protected by the passphrase "pw" given with --passphrase. */
    private fun load(extra: String): AppConfig {
        val file = Files.writeString(dir.resolve("conveyor.conf"), """
            app.fsname = my-app
            app.display-name = "My App"
            app.version = 1.0
            app.site.base-url = "localhost:8080"
            app.signing-key = "${root.toWords("pw", "conveyor")}"
            app.machines = [ windows.amd64, mac.aarch64, linux.amd64 ]
        """ + extra)
        val app = ConveyorApplication()
        CommandLine(app).parseArgs("--conf-dir", dir.resolve("conf").toString(), "--passphrase", "pw")
        return app.loadConfig(file)
    }

    /**
     * Writes the bytes as delimited Base64 under the given label and returns the path as a string,
     * ready to embed in the config.
     */
    private fun pem(name: String, label: String, bytes: ByteArray) =
        Files.writeString(dir.resolve(name), DelimitedBase64(label, bytes).toASCII()).toString()

    @Test
    fun derivedKeysAreCertifiedAsTheConfigSays() {
        val selfSigned = "app.windows.certificate = \"self signed by CN=Acme, O=Acme Corp\""
        val windows = WindowsKeys(load(selfSigned))
        val key = windows.signingKey!!
        // The Windows key is derived from the root for its own purpose, not read from a file.
        assertContentEquals(root.deriveKeyPair(RootEntropy.Purpose.WINDOWS_CODE_SIGNING).public.encoded, key.keyPair.public.encoded)
        assertEquals(X500Principal("CN=Acme, O=Acme Corp"), windows.certificate.subjectX500Principal)
        // The same root key gives the same certificate every time, so what depends on it stays cached.
        assertEquals(key.certificatesFingerprint, WindowsKeys(load(selfSigned)).signingKey!!.certificatesFingerprint)

        // Certified for the Apple key derived from this same root, so the certificate file matches
        // the key MacKeys derives and is returned unchanged.
        val issued = CodeSigningCertificates.selfSigned(root.deriveKeyPair(RootEntropy.Purpose.APPLE_CODE_SIGNING), "CN=Developer ID Application: Acme")
        val certificateFile = pem("apple.pem", "CERTIFICATE", issued.encoded)
        assertEquals(listOf(issued), MacKeys(load("app.mac.certificate = \"$certificateFile\"")).codeSigningKey!!.certificates)
    }

    @Test
    fun keyStoreAndKeyFiles() {
        val entries = listOf("first", "second").map { name ->
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            KeyStore.PrivateKeyEntry(pair.private, arrayOf(CodeSigningCertificates.selfSigned(pair, "CN=$name")))
        }
        val store = dir.resolve("keys.p12")
        // The store's password is the root key's passphrase, as the config gives none.
        CryptographicFiles.saveToPKCS12(store, "pw", false, *entries.toTypedArray())
        val storeConfig = "app.windows.signing-key.file.path = \"$store\"\n"
        // The store holds two entries and no alias is set, so the key can't be chosen; the error
        // names the setting that picks one.
        val error = assertFailsWith<UserError> { WindowsKeys(load(storeConfig)).signingKey }
        assertContains(error.message!!, "signing-key-alias")
        val second = WindowsKeys(load(storeConfig + "app.windows.signing-key-alias = second")).signingKey!!
        assertEquals(entries[1].privateKey, second.keyPair.private)
        assertEquals(listOf(entries[1].certificate), second.certificates)

        // A key file without certificates takes them from the certificate file.
        val keyFile = pem("key.pem", "PRIVATE KEY", entries[0].privateKey.encoded)
        val certificateFile = pem("cert.pem", "CERTIFICATE", entries[0].certificate.encoded)
        val first = WindowsKeys(load("app.windows.signing-key.file.path = \"$keyFile\"\napp.windows.certificate = \"$certificateFile\"")).signingKey!!
        assertEquals(entries[0].certificate.publicKey, first.keyPair.public)
        assertEquals(listOf(entries[0].certificate), first.certificates)
    }

    @Test
    fun linuxPackagesAreSignedWithTheDerivedPGPKey() {
        val config = load("app.linux.contact-email = \"ops@acme.example\"")
        // The PGP user id joins the display name with the contact email in angle brackets. The
        // signer's public key must match one derived from the root for that id.
        assertEquals(root.derivePGPSigner("My App <ops@acme.example>").publicKeyText, LinuxKeys(config, config.linux!!).signer.publicKeyText)
    }
}
