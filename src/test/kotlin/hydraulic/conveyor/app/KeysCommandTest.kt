package hydraulic.conveyor.app

import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.ConveyorRun
import hydraulic.conveyor.conveyor
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.cryptography.RootEntropy.Purpose
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.security.auth.x500.X500Principal
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** `conveyor keys …` as users run it; passphrases are typed into a terminal made by util-linux's `script`. */
class KeysCommandTest {
    @TempDir
    lateinit var dir: Path

    private val defaults get() = dir.resolve(".home/conf/defaults.conf")

    private fun words() = ConfigFactory.parseFile(defaults.toFile()).getString("app.signing-key")

    private fun inTerminal(cmd: List<String>) = listOf("script", "-qec", cmd.joinToString(" ") { "'$it'" }, "/dev/null")

    private fun ok(run: ConveyorRun) = run.also { assertEquals(0, it.code, it.toString()) }

    /** In a terminal everything the program prints comes out on its standard output. */
    private fun fails(run: ConveyorRun, message: String) {
        assertEquals(1, run.code, run.toString())
        assertContains(run.out + run.err, message)
    }

    private fun project() = dir.resolve("conveyor.conf").writeText("""
        app { fsname = hello, display-name = "Hello World", version = 1.2.3, vendor = "Acme Corp"
              site.base-url = "localhost:8000/hello", machines = [linux.amd64, windows.amd64, mac.amd64, mac.aarch64] }
    """)

    private fun certificate(path: Path) = path.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }

    @Test
    fun generate() {
        // A defaults file whose key is "none" gets one, and keeps its other lines.
        defaults.parent.createDirectories()
        defaults.writeText("# my settings\napp.signing-key = none\n")
        ok(conveyor(dir, "keys", "generate", "--no-passphrase", "-s", "CN=Acme Corp, O=Acme", "-o", "csr"))
        assertContains(defaults.readText(), "# my settings")
        val root = RootEntropy.parse(words(), null, "conveyor")
        for ((file, purpose, subject) in listOf(
            Triple("apple.csr", Purpose.APPLE_CODE_SIGNING, "CN=NotSpecified"),
            Triple("windows.csr", Purpose.WINDOWS_CODE_SIGNING, "CN=Acme Corp, O=Acme")
        )) {
            val request = PEMParser(Files.newBufferedReader(dir.resolve("csr/$file"))).use { it.readObject() } as PKCS10CertificationRequest
            assertEquals(X500Principal(subject), X500Principal(request.subject.encoded))
            assertContentEquals(root.deriveKeyPair(purpose).public.encoded, request.subjectPublicKeyInfo.encoded)
            assertTrue(request.isSignatureValid(JcaContentVerifierProviderBuilder().build(request.subjectPublicKeyInfo)))
        }
        // An existing root key is never replaced.
        fails(conveyor(dir, "keys", "generate", "--no-passphrase"), "You already have a root key")
        assertEquals(root, RootEntropy.parse(words(), null, "conveyor"))
    }

    @Test
    fun passphrase() {
        ok(conveyor(dir, "keys", "generate", input = "old\nold\n", wrap = ::inTerminal))
        val root = RootEntropy.parse(words(), "old", "conveyor")
        fails(conveyor(dir, "keys", "passphrase", input = "wrong\n", wrap = ::inTerminal), "The passphrase for the root key is wrong")
        ok(conveyor(dir, "keys", "passphrase", input = "old\nnew\nnew\n", wrap = ::inTerminal))
        assertEquals(root, RootEntropy.parse(words(), "new", "conveyor"))
        assertFailsWith<CryptographicFiles.PasswordException> { RootEntropy.parse(words(), "old", "conveyor") }

        for ((special, message) in listOf("none" to "No signing key set up", "keyring" to "Signing key is stored in your keyring")) {
            defaults.writeText("app.signing-key = $special\n")
            assertContains(ok(conveyor(dir, "keys", "passphrase")).out, message)
            assertEquals("app.signing-key = $special\n", defaults.readText())
        }
        fails(conveyor(dir, "keys", "passphrase", "-f", "nope.conf"), "You don't have a user defaults file in nope.conf")
    }

    /** Checks the files `keys export` wrote into [out] hold the keys derived from [root]. */
    private fun checkExported(out: Path, root: RootEntropy) {
        val apple = KeyStore.getInstance("PKCS12").apply { out.resolve("apple.p12").inputStream().use { load(it, "conveyor".toCharArray()) } }
        assertContentEquals(root.deriveKeyPair(Purpose.APPLE_CODE_SIGNING).public.encoded, apple.getCertificate(apple.aliases().nextElement()).publicKey.encoded)
        val sparkle = Base64.getDecoder().decode(out.resolve("sparkle.key").readText())
        assertEquals(96, sparkle.size)
        // Signers such as Sparkle's use the expanded key's scalar as it stands: clamped as Ed25519's, as its public key's is.
        assertTrue(sparkle[0].toInt() and 7 == 0 && sparkle[31].toInt() and 0xC0 == 0x40, "clamped scalar")
        assertContentEquals(root.deriveKeyPair(Purpose.WINDOWS_CODE_SIGNING).public.encoded, certificate(out.resolve("windows.crt")).publicKey.encoded)
        assertContains(out.resolve("windows.key").readText(), "-----BEGIN PRIVATE KEY-----")
        val home = Files.createTempDirectory(dir, "gnupg").toString()
        val gpg = ProcessBuilder("gpg", "--batch", "--import", out.resolve("gpg.key").toString()).redirectErrorStream(true)
        gpg.environment()["GNUPGHOME"] = home
        val process = gpg.start()
        assertContains(process.inputStream.readAllBytes().decodeToString(), "secret keys imported: 1")
        assertEquals(0, process.waitFor())
        ProcessBuilder("gpgconf", "--homedir", home, "--kill", "all").start().waitFor()  // its agent's sockets would outlive the temp directory
    }

    @Test
    fun export() {
        project()
        ok(conveyor(dir, "keys", "generate", "--no-passphrase"))
        ok(conveyor(dir, "keys", "export", "-o", "out"))
        checkExported(dir.resolve("out"), RootEntropy.parse(words(), null, "conveyor"))
        val before = dir.resolve("out/gpg.key").readText()
        assertEquals(5, ok(conveyor(dir, "keys", "export", "-o", "out")).err.lines().count { it.startsWith("Warning: Skipping") })
        assertEquals(before, dir.resolve("out/gpg.key").readText())
    }

    @Test
    fun migrateToKeyring() {
        fails(conveyor(dir, "keys", "migrate-to-keyring", env = mapOf("DBUS_SESSION_BUS_ADDRESS" to "")), "No usable keyring has been found")

        // Each run gets a D-Bus session with GNOME Keyring, whose login keyring (under HOME) opens with "pw".
        val env = mapOf("HOME" to dir.resolve("user").createDirectories().toString())
        val inSession = { cmd: List<String> -> listOf("dbus-run-session", "--", "sh", "-c",
            "echo pw | gnome-keyring-daemon --unlock --components=secrets >/dev/null && exec \"\$@\"", "sh") + cmd }
        project()
        ok(conveyor(dir, "--passphrase", "root-pass", "keys", "generate"))
        val words = words()
        val root = RootEntropy.parse(words, "root-pass", "conveyor")
        assertContains(ok(conveyor(dir, "--passphrase", "root-pass", "keys", "migrate-to-keyring", "--update-defaults-file=false", env = env, wrap = inSession)).out,
            "set key `app.signing-key = keyring`")
        assertEquals(words, words())
        assertContains(ok(conveyor(dir, "keys", "migrate-to-keyring", env = env, wrap = inSession)).err, "already stored in your keyring")
        ok(conveyor(dir, "--passphrase", "root-pass", "keys", "migrate-to-keyring", "--overwrite", env = env, wrap = inSession))
        assertEquals("keyring", words())

        // With a keyring, export asks before it goes on; the key it exports comes from the keyring.
        ok(conveyor(dir, "keys", "export", "-o", "out", env = env, input = "y\n", wrap = { inSession(inTerminal(it)) }))
        checkExported(dir.resolve("out"), root)
    }
}
