package hydraulic.conveyor.tasks.mac

import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.ConveyorRun
import hydraulic.conveyor.conveyor
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import org.apache.commons.compress.archivers.zip.ZipFile
import standins.TimestampAuthority

/** Signing stamps the time: at a local authority. */
val timestamps by lazy { TimestampAuthority() }
/**
 * A getter, so each use builds a fresh map; the authority starts on first use.
 */
val signing get() = mapOf("conveyor.apple-timestamp-url" to timestamps.url.toString())

/** A Mach-O executable for [arch] (x86_64 or arm64, macOS 11) that links AppKit, built by clang and lld. */
fun machO(out: Path, arch: String, vararg flags: String, code: String = "int main(void) { return 0; }"): Path {
    val source = Files.createTempFile("main", ".c").apply { writeText(code) }
    // -nostdlib with _main as the entry point avoids any SDK runtime; headerpad leaves room for
    // load commands added later, and appkit.tbd links AppKit through a text stub.
    val clang = ProcessBuilder(listOf("clang", "-target", "$arch-apple-macos11", "-fuse-ld=lld", "-nostdlib", "-Wl,-e,_main",
        "-Wl,-headerpad,0x400", *flags, "-o", out.createParentDirectories().toString(), source.toString(),
        Path.of("stubs/native/appkit.tbd").toAbsolutePath().toString())).inheritIO().start()
    check(clang.waitFor() == 0) { "clang failed" }
    return out
}

/**
 * A native app for both Macs in [dir], keys from `keys generate` in its home: conveyor.conf gives the basics, then
 * [conf]. Signing is by zsign, the library this machine has.
 */
fun macProject(dir: Path, conf: String, version: String = "1.0", code: String = "int main(void) { return 0; }"): Path {
    // conf is appended last, so its settings override the defaults written here.
    machO(dir / "amd64/Hello", "x86_64", code = code)
    machO(dir / "aarch64/Hello", "arm64", code = code)
    // Keys are generated once per directory, so later calls and later versions sign with the same
    // keys.
    if (!(dir / ".home/conf/defaults.conf").exists()) check(conveyor(dir, "keys", "generate", "--no-passphrase").code == 0)
    (dir / "conveyor.conf").writeText("""
        app { fsname = hello, display-name = "Hello World", vendor = "Acme Corp", rdns-name = com.acme.hello, version = $version
          site.base-url = "http://localhost:1/hello", site.ignore-connection-issues-for-hosts += localhost
          machines = [mac.amd64, mac.aarch64]
          mac.amd64.inputs += { from = amd64/Hello, to = Contents/MacOS }
          mac.aarch64.inputs += { from = aarch64/Hello, to = Contents/MacOS }
          mac.amd64.info-plist.LSMinimumSystemVersion = "11.0" }
        internal.conveyor.use-zsign = true
        """.trimIndent() + "\n" + conf)
    return dir
}

/**
 * Fails with the run's description when the exit code is nonzero.
 */
fun ConveyorRun.ok(): ConveyorRun = also { check(code == 0) { toString() } }

/** Unpacks [zip] into [dir] keeping modes and links, as an unzip on a Mac does; returns the `.app` in it. */
fun unzipApp(zip: Path, dir: Path): Path {
    // Files.copy refuses to overwrite, so dir must not already hold these files.
    ZipFile.builder().setPath(zip).get().use { file ->
        for (entry in file.entries) {
            val dest = (dir / entry.name).createParentDirectories()
            when {
                entry.isDirectory -> dest.createDirectories()
                entry.isUnixSymlink -> Files.createSymbolicLink(dest, Path.of(file.getUnixSymlink(entry)))
                else -> file.getInputStream(entry).use { Files.copy(it, dest) }
            }
            // Permission i takes mode bit 8-i in PosixFilePermission order, so 0755 gives owner
            // rwx, group r-x and others r-x.
            if (dest.isRegularFile()) dest.setPosixFilePermissions(PosixFilePermission.entries.filterIndexed { i, _ -> entry.unixMode and (1 shl (8 - i)) != 0 }.toSet())
        }
    }
    // Exactly one .app at the top, otherwise single() throws.
    return dir.listDirectoryEntries("*.app").single()
}

fun plist(file: Path) = PropertyListParser.parse(file.toFile()) as NSDictionary

/** Serves the files under [root] over HTTP on a free port, until closed. */
fun serve(root: Path): HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    createContext("/") { exchange ->
        exchange.use {
            val file = root.resolve(it.requestURI.path.removePrefix("/"))
            if (file.isRegularFile()) {
                // The response length is the file size; -1 sends a 404 with no body.
                it.sendResponseHeaders(200, Files.size(file))
                Files.copy(file, it.responseBody)
            } else it.sendResponseHeaders(404, -1)
        }
    }
    start()
}
