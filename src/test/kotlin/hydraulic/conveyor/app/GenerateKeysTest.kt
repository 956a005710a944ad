package hydraulic.conveyor.app

import com.typesafe.config.ConfigFactory
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import javax.security.auth.x500.X500Principal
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
import picocli.CommandLine

class GenerateKeysTest {
    @TempDir
    lateinit var dir: Path

    private val defaults get() = dir.resolve("conf/defaults.conf")

    private fun app(vararg flags: String) = ConveyorApplication().also {
        CommandLine(it).parseArgs("--conf-dir", dir.resolve("conf").toString(), *flags)
    }

    private fun words() = ConfigFactory.parseFile(defaults.toFile()).getString("app.signing-key")

    @Test
    fun generateStoresTheRootKeyAndWritesTheDerivedSigningRequests() {
        app("--passphrase", "pw").generateKeys("CN=Acme Corp, O=Acme", dir.resolve("out"), noPassphrase = false)
        val root = RootEntropy.parse(words(), "pw", "conveyor")
        for ((file, purpose, subject) in listOf(
            Triple("apple.csr", RootEntropy.Purpose.APPLE_CODE_SIGNING, "CN=NotSpecified"),
            Triple("windows.csr", RootEntropy.Purpose.WINDOWS_CODE_SIGNING, "CN=Acme Corp, O=Acme")
        )) {
            val request = PEMParser(Files.newBufferedReader(dir.resolve("out").resolve(file))).use { it.readObject() } as PKCS10CertificationRequest
            assertEquals(X500Principal(subject), X500Principal(request.subject.encoded))
            assertContentEquals(root.deriveKeyPair(purpose).public.encoded, request.subjectPublicKeyInfo.encoded)
            assertTrue(request.isSignatureValid(JcaContentVerifierProviderBuilder().build(request.subjectPublicKeyInfo)))
        }
    }

    @Test
    fun anExistingRootKeyIsKeptButNoneIsReplaced() {
        Files.createDirectories(defaults.parent)
        defaults.writeText("# my settings\napp.signing-key = none\napp.vendor = Acme\n")
        app().generateKeys(null, dir, noPassphrase = true)
        val first = RootEntropy.parse(words(), null, "conveyor")
        assertContains(defaults.readText(), "# my settings")
        assertEquals("Acme", ConfigFactory.parseFile(defaults.toFile()).getString("app.vendor"))

        assertFailsWith<UserError> { app().generateKeys(null, dir, noPassphrase = true) }
        assertEquals(first, RootEntropy.parse(words(), null, "conveyor"))
    }

    @Test
    fun rootKeyWordsOpenOnlyWithTheirPassphrase() {
        app("--passphrase", "right").generateKeys(null, dir, noPassphrase = false)
        val root = app("--passphrase", "right").loadRootEntropyFromWords(words())
        assertEquals(root, RootEntropy.parse(words(), "right", "conveyor"))
        assertFailsWith<UserError> { app("--passphrase", "wrong").loadRootEntropyFromWords(words()) }
        // Words without a passphrase open without asking for one.
        val plain = root.toWords(null, "conveyor")
        assertEquals(root, app().loadRootEntropyFromWords(plain))
    }
}
