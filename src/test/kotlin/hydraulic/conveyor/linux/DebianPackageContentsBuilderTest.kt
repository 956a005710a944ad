/*
 * Runs DebianPackageContentsBuilder on three inputs made here: a config loaded from a temporary
 * conveyor.conf, an executable compiled with gcc, and a small gzipped Debian contents index. It
 * then reads the files the builder writes under root. Because config, app and index all write into
 * the shared temporary directory, a test that builds twice clears it first. Also checks the
 * version strings the Linux builders use.
 */
package hydraulic.conveyor.linux

import dev.hydraulic.progress.utils.IgnoreProgress
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.linux.DebianPackageContentsBuilder.AptSupport
import hydraulic.conveyor.tasks.linux.LinuxConfigAccess
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

class DebianPackageContentsBuilderTest {
    @TempDir
    lateinit var dir: Path

    private val cpu = Machine.current().cpu
    /**
     * These are Debian's names for this CPU, so the index file and library paths match the
     * executable gcc builds here.
     */
    private val arch = if (cpu == CPUArchitectures.AARCH64) "arm64" else "amd64"
    private val triplet = if (cpu == CPUArchitectures.AARCH64) "aarch64-linux-gnu" else "x86_64-linux-gnu"

    /** The config of conveyor.conf holding [conf], with a fixed root key. */
    private fun config(conf: String): LinuxConfigAccess {
        val file = (dir / "conveyor.conf").also {
            it.writeText("""
                app.fsname = my-app
                app.display-name = "My App"
                app.version = 1.2.3
                app.site.base-url = "https://downloads.example.com/my-app"
                app.signing-key = none
                app.machines = [ linux.amd64 ]
            """.trimIndent() + "\n" + conf)
        }
        val app = ConveyorApplication()
        CommandLine(app).parseArgs("--conf-dir", (dir / "conf").toString())
        val appConfig = app.loadConfig(file)
        // Replaces the key that app.signing-key = none leaves, before LinuxKeys is built from it.
        appConfig.signingKey = RootEntropy(ByteArray(RootEntropy.SIZE))
        return LinuxConfigAccess(appConfig, appConfig.linux!!, Machine.LINUX_AMD64, LinuxKeys(appConfig, appConfig.linux!!))
    }

    /** An app whose one executable, built for this machine, needs libc.so.6. */
    private fun app(): Path {
        val app = Files.createDirectories(dir / "app" / "bin")
        val source = (dir / "main.c").also { it.writeText("int main(void) { return 0; }\n") }
        // check stops the test if compiling fails.
        check(ProcessBuilder("gcc", "-o", (app / "my-app").toString(), source.toString()).inheritIO().start().waitFor() == 0)
        return app.parent
    }

    /** A gzipped Debian contents index of these lines. */
    private fun index(vararg lines: String) = DebianIndexAccess((dir / "Contents-$arch.gz").also { file ->
        GZIPOutputStream(Files.newOutputStream(file)).bufferedWriter().use { it.write(lines.joinToString("\n", postfix = "\n")) }
    })

    /**
     * Every call builds into dir/root. The builder is returned so tests can compare its control
     * text with the file written.
     */
    private fun build(config: LinuxConfigAccess, index: DebianIndexAccess, apt: AptSupport): Pair<DebianPackageContentsBuilder, Path> {
        val root = dir / "root"
        val builder = DebianPackageContentsBuilder(root, config, app(), IgnoreProgress, cpu, index, emptyList(), apt)
        builder.build(root)
        return builder to root
    }

    @Test
    fun `control file, scripts and apt source of a packaged service`() {
        val config = config("""
            app.linux.services."my-app.service" { Service.ExecStart = /usr/bin/my-app }
            app.linux.debian.control.Depends = "python3, -python3-minimal"
            app.linux.debian.postinst = "echo installed"
        """.trimIndent())
        // The index puts libc.so.6 in libc6. The control field then holds that computed libc6
        // first, then the configured python3, while the minus-prefixed entry is not listed.
        val (builder, root) = build(config, index("lib/$triplet/libc.so.6          libs/libc6", "usr/bin/python3   python/python3"), AptSupport.FLAT)

        // The control fields and service scripts of a plain app are checked in LinuxPackagesTest.
        val control = (root / "DEBIAN" / "control").readText()
        assertEquals(builder.controlFile, control)
        assertContains(control.lines(), "Depends: libc6, python3", control)
        assert(control.startsWith("Package: my-app\n"))
        assert((root / "DEBIAN" / "postinst").readText().trimEnd().endsWith("echo installed"))

        // FLAT apt support writes a flat-repository source: the site's base URL with a trailing
        // slash, then ./ as the distribution.
        assertEquals("deb https://downloads.example.com/my-app/ ./\n", (root / "etc/apt/sources.list.d/my-app.list").readText())
        // The trusted key file holds the PGP signer's armored public key.
        assertEquals(config.pgpSigner.publicKeyText, (root / "etc/apt/trusted.gpg.d/my-app.asc").readText())
    }

    @Test
    fun `a library in no Debian package is an error unless ignored`() {
        // The index holds only coreutils, so no package provides libc.so.6; the error names the
        // library and the executable that needs it.
        val error = assertFailsWith<UserError> { build(config(""), index("usr/bin/true  admin/coreutils"), AptSupport.NONE) }
        assertContains(error.message!!, "libc.so.6 (needed by my-app)")

        // Clears the first build's files, so the second build writes into an empty root.
        dir.toFile().listFiles()!!.forEach { it.deleteRecursively() }
        val (builder, root) = build(config("app.linux.ignore-dangling-dependencies = [ libc.so.6 ]"), index("usr/bin/true  admin/coreutils"), AptSupport.NONE)
        // The only dependency is ignored, so no Depends field is written.
        assertFalse(builder.controlFile.contains("Depends"))
        // A plain app needs no maintainer scripts, and without apt support there is no apt source.
        assertEquals(listOf("control"), Files.list(root / "DEBIAN").map { it.fileName.toString() }.toList())
        assertFalse((root / "etc").exists())
    }

    @Test
    fun `version strings`() {
        // A nonzero revision is appended after a hyphen. With zero, the version is kept as given,
        // + and ~ included.
        assertEquals("1.2-3", LinuxPackageContentsBuilder.ConfigAccess.versionString("1.2", 3))
        assertEquals("1.2+b~rc1", LinuxPackageContentsBuilder.ConfigAccess.versionString("1.2+b~rc1", 0))
        // A leading letter, an underscore and 0.0 are each refused.
        for (bad in listOf("v1.2", "1.2_3", "0.0"))
            assertFailsWith<UserError> { LinuxPackageContentsBuilder.ConfigAccess.versionString(bad, 0) }
    }
}
