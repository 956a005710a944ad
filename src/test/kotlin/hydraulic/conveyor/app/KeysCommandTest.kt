package hydraulic.conveyor.app

import com.github.javakeyring.Keyring
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** `conveyor keys …` as the command line runs it. Prompts need a console, so these take the paths that don't ask. */
class KeysCommandTest {
    @TempDir
    lateinit var dir: Path

    private val defaults get() = dir.resolve("conf/defaults.conf")

    private fun conveyor(vararg args: String) = ConveyorApplication.test("--conf-dir", dir.resolve("conf").toString(), *args)

    private fun setKey(value: String) {
        Files.createDirectories(defaults.parent)
        defaults.writeText("app.signing-key = $value\n")
    }

    @Test
    fun passphraseLeavesSpecialValuesAloneAndNeedsADefaultsFile() {
        val error = assertFailsWith<UserError> { conveyor("keys", "passphrase") }
        assertContains(error.message!!, "You don't have a user defaults file")
        for (special in listOf("none", "keyring")) {
            setKey(special)
            conveyor("keys", "passphrase")
            assertEquals("app.signing-key = $special\n", defaults.readText())
        }
    }

    @Test
    fun migrateToKeyring() {
        val keyring = runCatching { Keyring.create() }.getOrNull()
        if (keyring == null) {
            val error = assertFailsWith<UserError> { conveyor("keys", "migrate-to-keyring") }
            assertContains(error.message!!, "No usable keyring")
            return
        }
        val root = RootEntropy.generate()
        val words = root.toWords("pw", "conveyor")
        setKey("\"$words\"")
        conveyor("--passphrase", "pw", "keys", "migrate-to-keyring", "--overwrite", "--update-defaults-file=false")
        assertEquals(root, keyring.getRootEntropy(defaults))
        assertContains(defaults.readText(), words)
        conveyor("--passphrase", "pw", "keys", "migrate-to-keyring", "--overwrite")
        assertEquals("app.signing-key = keyring\n", defaults.readText())
    }
}
