package hydraulic.conveyor.mac

import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createParentDirectories
import kotlin.io.path.div
import kotlin.io.path.toPath
import kotlin.io.path.writeText
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MacBundleTest {
    @TempDir
    lateinit var dir: Path

    private fun write(path: Path, text: String) = path.createParentDirectories().writeText(text)

    private fun infoPList(id: String, exe: String) = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "https://www.apple.com/DTDs/PropertyList-1.0.dtd">
        <plist version="1.0"><dict><key>CFBundleIdentifier</key><string>$id</string>
        <key>CFBundleExecutable</key><string>$exe</string></dict></plist>"""

    private fun machO(path: Path) = javaClass.getResource("/macho/thin-x86_64")!!.toURI().toPath().copyTo(path.createParentDirectories())

    private fun digest(algorithm: String, text: String) = MessageDigest.getInstance(algorithm).digest(text.toByteArray())

    @Test
    fun `scans a bundle and seals its resources`() {
        val app = dir / "My.app"
        val contents = app / "Contents"
        write(contents / "Info.plist", infoPList("com.example.my", "My"))
        write(contents / "PkgInfo", "APPL????")
        machO(contents / "MacOS/My")
        machO(contents / "MacOS/tool")
        write(contents / "Resources/a.txt", "a")
        write(contents / "Resources/en.lproj/x.strings", "x")
        val framework = contents / "Frameworks/Nested.framework"
        write(framework / "Versions/A/Resources/Info.plist", infoPList("com.example.nested", "Nested"))
        machO(framework / "Versions/A/Nested")
        Files.createSymbolicLink(framework / "Versions/Current", Path("A"))
        write(contents / "Resources/Plain.bundle/Contents/Info.plist", infoPList("com.example.plain", "Plain"))

        val bundle = MacBundle.from(app)
        assertEquals(listOf(contents / "MacOS/My", contents / "MacOS/tool"), bundle.scanResults.machOFiles)
        assertEquals(listOf(framework, contents / "Resources/Plain.bundle"), bundle.scanResults.nestedBundles.map { it.directory })
        val nested = bundle.scanResults.nestedBundles.first()
        assertEquals(framework / "Versions/A/Nested", nested.exe)
        assertEquals(emptyMap(), nested.loadAttributes(dir).cdHashes)
        val cdHash = "ab".repeat(32)
        nested.saveAttributes(dir, MacBundle.BundleAttributes("Developer ID Application: Ex (T1)", mapOf("amd64" to cdHash)))

        bundle.codeResources = bundle.generateCodeResources(null, dir)
        val seal = PropertyListParser.parse((contents / "_CodeSignature/CodeResources").toFile()) as NSDictionary
        val files = seal["files"] as NSDictionary
        val files2 = seal["files2"] as NSDictionary
        assertEquals(setOf("Resources/a.txt", "Resources/en.lproj/x.strings", "Resources/Plain.bundle/Contents/Info.plist"), files.keys)
        assertContentEquals(digest("SHA-1", "a"), (files["Resources/a.txt"] as NSData).bytes())
        assertEquals(true, (files["Resources/en.lproj/x.strings"] as NSDictionary)["optional"]!!.toJavaObject())

        // Info.plist, PkgInfo and the executable are bound by the signature itself, not sealed.
        assertEquals(setOf("MacOS/tool", "Resources/a.txt", "Resources/en.lproj/x.strings", "Resources/Plain.bundle/Contents/Info.plist",
            "Frameworks/Nested.framework"), files2.keys)
        assertContentEquals(digest("SHA-256", "a"), ((files2["Resources/a.txt"] as NSDictionary)["hash2"] as NSData).bytes())
        val nestedSeal = files2["Frameworks/Nested.framework"] as NSDictionary
        assertContentEquals(ByteArray(20) { 0xab.toByte() }, (nestedSeal["cdhash"] as NSData).bytes())
        assertEquals("identifier \"com.example.nested\" and anchor apple generic and certificate leaf[subject.CN] = " +
                "\"Developer ID Application: Ex (T1)\"", nestedSeal["requirement"]!!.toJavaObject())
        assertEquals(true, (seal["rules2"] as NSDictionary)["^.*"]!!.toJavaObject())

        // A self-signed certificate is named by its SHA-1, and the seal never covers itself.
        val selfSigned = PropertyListParser.parse(bundle.generateCodeResources("00ff", dir).toByteArray()) as NSDictionary
        val requirement = ((selfSigned["files2"] as NSDictionary)["Frameworks/Nested.framework"] as NSDictionary)["requirement"]!!.toJavaObject()
        assertEquals("identifier \"com.example.nested\" and certificate root = H\"00ff\"", requirement)
        assertFalse((selfSigned["files2"] as NSDictionary).keys.any { it.startsWith("_CodeSignature") })
        assertTrue(bundle.codeResources!!.contains("<key>files2</key>"))
    }
}
