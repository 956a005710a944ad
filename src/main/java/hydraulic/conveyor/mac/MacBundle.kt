package hydraulic.conveyor.mac

import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.NSObject
import com.dd.plist.NSString
import com.dd.plist.PropertyListParser

import java.nio.ByteBuffer
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.HexFormat
import java.util.Properties
import java.util.TreeMap

import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText

/**
 * A macOS bundle on disk: an app, a framework, or another bundle with the app layout such as a plug-in or an XPC
 * service. It reads the bundle's Info.plist, finds the Mach-O files and the bundles nested in it, writes its resource
 * seal, and keeps the signing attributes of a signed bundle in a directory beside the build.
 */
class MacBundle private constructor(val directory: Path, val type: Type) {
    /**
     * Anything that is neither an app nor a framework is a PLUGIN; see from.
     */
    enum class Type { APP, FRAMEWORK, PLUGIN }

    /** The Mach-O files of the bundle that lie outside its nested bundles, its own executable included. */
    class ScanResults(val machOFiles: List<Path>, val nestedBundles: List<MacBundle>)

    /** What signing leaves to know later: the signer's team ID (its certificate's organizational unit) and the CD hash of each architecture. */
    data class BundleAttributes(val teamID: String?, val cdHashes: Map<String, String>)

    /** The directory of Info.plist, the executable and the resources: `Contents`, or a framework's current version. */
    val contentRoot: Path = if (type != Type.FRAMEWORK) directory / "Contents" else (directory / "Versions" / "Current").let {
        /**
         * A relative link such as "A" resolves to Versions/A, so paths below are relative to the
         * real version directory.
         */
        if (it.isSymbolicLink()) it.resolveSibling(it.readSymbolicLink()) else it
    }

    /**
     * A framework keeps Info.plist under Resources, not beside its executable.
     */
    private val infoPListPath = if (type == Type.FRAMEWORK) contentRoot / "Resources" / "Info.plist" else contentRoot / "Info.plist"
    private val info by lazy { PropertyListParser.parse(infoPListPath.toFile()) as NSDictionary }
    /**
     * Values that aren't strings read as null.
     */
    private fun infoString(key: String) = info.objectForKey(key)?.toJavaObject() as? String

    /** The text of Info.plist, which the signature of the executable binds. */
    val infoPList: String get() = infoPListPath.readText()
    /**
     * Falls back to the directory name without extension, e.g. "Foo" for Foo.app.
     */
    val bundleID: String by lazy { infoString("CFBundleIdentifier") ?: directory.nameWithoutExtension }
    val displayName: String get() = directory.nameWithoutExtension
    val exe: Path by lazy {
        val name = infoString("CFBundleExecutable") ?: directory.nameWithoutExtension
        if (type == Type.FRAMEWORK) contentRoot / name else contentRoot / "MacOS" / name
    }

    /**
     * A directory counts as a nested bundle only if it has a bundle extension and an Info.plist.
     * Its contents are skipped so they aren't listed as this bundle's Mach-O files. Symbolic links
     * aren't followed, so linked Mach-O files aren't listed.
     */
    val scanResults: ScanResults by lazy {
        val machOFiles = ArrayList<Path>()
        val nestedBundles = ArrayList<MacBundle>()
        Files.walkFileTree(contentRoot, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (dir == contentRoot || dir.extension !in BUNDLE_EXTENSIONS) return FileVisitResult.CONTINUE
                val nested = from(dir)
                if (!nested.infoPListPath.exists()) return FileVisitResult.CONTINUE
                nestedBundles += nested
                return FileVisitResult.SKIP_SUBTREE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile && isMachOFile(file)) machOFiles.add(file)
                return FileVisitResult.CONTINUE
            }
        })
        ScanResults(machOFiles.sorted(), nestedBundles.sortedBy { it.directory })
    }

    private val sealPath get() = contentRoot / "_CodeSignature" / "CodeResources"

    /** The resource seal, `_CodeSignature/CodeResources`: setting it writes the file. */
    var codeResources: String?
        get() = sealPath.takeIf { it.exists() }?.readText()
        set(value) {
            // Null deletes the seal; a value creates _CodeSignature when needed.
            if (value == null) sealPath.deleteIfExists() else sealPath.createParentDirectories().writeText(value)
        }

    /**
     * Generates the resource seal of the bundle as an XML plist: every file outside the executable and the signature,
     * by SHA-1 (`files`, for the resources only) and by SHA-1 and SHA-256 (`files2`), symbolic links by their target,
     * under the rules that codesign writes. A nested bundle whose signing attributes are in [attrsDir] is sealed by its
     * CD hash and its designated requirement: its certificate root when that is the self-signed certificate whose
     * SHA-1 is [rootCertSHA1Hex], else an Apple anchor and the signer's team ID (its organizational unit). Other
     * nested bundles are sealed file by file.
     */
    fun generateCodeResources(rootCertSHA1Hex: String?, attrsDir: Path): String {
        // TreeMaps keep the paths sorted.
        val files = TreeMap<String, NSObject>()
        val files2 = TreeMap<String, NSObject>()
        val nested = scanResults.nestedBundles.associateBy { it.directory }
        Files.walkFileTree(contentRoot, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The seal must not cover itself.
                if (dir == sealPath.parent) return FileVisitResult.SKIP_SUBTREE
                val bundle = nested[dir] ?: return FileVisitResult.CONTINUE
                val (teamID, cdHashes) = bundle.loadAttributes(attrsDir)
                // Prefers the amd64 hash, else whichever comes first. An unsigned bundle has none
                // and is sealed file by file.
                val cdHash = cdHashes["amd64"] ?: cdHashes.values.firstOrNull() ?: return FileVisitResult.CONTINUE
                // take(40) keeps 20 bytes of the hex hash, so a longer SHA-256 hash is cut to that
                // length.
                files2[dir.relativeTo(contentRoot).invariantSeparatorsPathString] = dict(
                    "cdhash" to NSData(HexFormat.of().parseHex(cdHash.take(40))),
                    "requirement" to NSString(designatedRequirement(bundle.bundleID, rootCertSHA1Hex, teamID))
                )
                return FileVisitResult.SKIP_SUBTREE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The main executable is left out of the seal.
                if (file == exe) return FileVisitResult.CONTINUE
                val path = file.relativeTo(contentRoot).invariantSeparatorsPathString
                val rule = RULES.match(path)
                val rule2 = RULES2.match(path)
                // Links aren't followed while walking, so a link is reported as a link; links
                // appear only in files2.
                if (attrs.isSymbolicLink) {
                    if (rule2 != null && !rule2.omit) files2[path] = dict("symlink" to NSString(file.readSymbolicLink().toString()))
                } else if (attrs.isRegularFile) {
                    val (sha1, sha256) = digests(file)
                    if (rule != null && !rule.omit)
                        files[path] = if (rule.optional) dict("hash" to NSData(sha1), "optional" to NSNumber(true)) else NSData(sha1)
                    if (rule2 != null && !rule2.omit)
                        files2[path] = dict("hash" to NSData(sha1), "hash2" to NSData(sha256), *(if (rule2.optional) arrayOf("optional" to NSNumber(true)) else arrayOf()))
                }
                return FileVisitResult.CONTINUE
            }
        })
        val seal = NSDictionary()
        seal["files"] = NSDictionary().apply { putAll(files) }
        seal["files2"] = NSDictionary().apply { putAll(files2) }
        seal["rules"] = RULES.toPList()
        seal["rules2"] = RULES2.toPList()
        return seal.toXMLPropertyList()
    }

    private fun attributesFile(attrsDir: Path) = attrsDir / "$bundleID.properties"

    fun saveAttributes(attrsDir: Path, attributes: BundleAttributes) {
        val properties = Properties()
        attributes.teamID?.let { properties["team-id"] = it }
        for ((arch, cdHash) in attributes.cdHashes) properties["cdhash.$arch"] = cdHash
        attributesFile(attrsDir).outputStream().use { properties.store(it, "Signing attributes of $bundleID") }
    }

    /** The attributes saved for this bundle, or none (no team, no CD hashes) if it wasn't signed. */
    fun loadAttributes(attrsDir: Path): BundleAttributes {
        val file = attributesFile(attrsDir)
        if (!file.exists()) return BundleAttributes(null, emptyMap())
        val properties = Properties().apply { file.inputStream().use { load(it) } }
        // Each "cdhash.<arch>" key gives one entry: "cdhash.arm64" becomes "arm64".
        val cdHashes = properties.stringPropertyNames().filter { it.startsWith("cdhash.") }
            .associate { it.removePrefix("cdhash.") to properties.getProperty(it) }
        return BundleAttributes(properties.getProperty("team-id"), cdHashes)
    }

    override fun toString() = directory.toString()

    /** One rule of a seal: which paths it covers and how. The rule of greatest weight among those that match wins. */
    private class Rule(pattern: String, val weight: Int = 1, val omit: Boolean = false, val optional: Boolean = false, val nested: Boolean = false) {
        val regex = Regex(pattern)

        fun toPList(): NSObject {
            // A rule with default settings is written as a plain true.
            if (weight == 1 && !omit && !optional && !nested) return NSNumber(true)
            val flags = listOf("nested" to nested, "omit" to omit, "optional" to optional).filter { it.second }.map { it.first to NSNumber(true) }
            return dict(*flags.toTypedArray(), "weight" to NSNumber(weight.toDouble()))
        }
    }

    companion object {
        private val BUNDLE_EXTENSIONS = setOf("app", "framework", "bundle", "plugin", "xpc", "appex")

        private val RULES = listOf(
            Rule("^Resources/"),
            Rule("^Resources/.*\\.lproj/", weight = 1000, optional = true),
            Rule("^Resources/.*\\.lproj/locversion.plist$", weight = 1100, omit = true),
            Rule("^Resources/Base\\.lproj/", weight = 1010),
            Rule("^version.plist$"),
        )

        private val RULES2 = listOf(
            Rule(".*\\.dSYM($|/)", weight = 11),
            Rule("^(.*/)?\\.DS_Store$", weight = 2000, omit = true),
            Rule("^(Frameworks|SharedFrameworks|PlugIns|Plug-ins|XPCServices|Helpers|MacOS|Library/(Automator|Spotlight|LoginItems))/", weight = 10, nested = true),
            Rule("^.*"),
            Rule("^Info\\.plist$", weight = 20, omit = true),
            Rule("^PkgInfo$", weight = 20, omit = true),
            Rule("^Resources/", weight = 20),
            Rule("^Resources/.*\\.lproj/", weight = 1000, optional = true),
            Rule("^Resources/.*\\.lproj/locversion.plist$", weight = 1100, omit = true),
            Rule("^Resources/Base\\.lproj/", weight = 1010),
            Rule("^[^/]+$", weight = 10, nested = true),
            Rule("^embedded\\.provisionprofile$", weight = 20),
            Rule("^version\\.plist$", weight = 20),
        )

        /**
         * containsMatchIn matches anywhere, so only the patterns starting with ^ are anchored.
         */
        private fun List<Rule>.match(path: String) = filter { it.regex.containsMatchIn(path) }.maxByOrNull { it.weight }

        /**
         * Sorted by pattern so the plist is the same on every run.
         */
        private fun List<Rule>.toPList() = NSDictionary().apply { for (rule in sortedBy { it.regex.pattern }) put(rule.regex.pattern, rule.toPList()) }

        private fun dict(vararg entries: Pair<String, NSObject>) = NSDictionary().apply { for ((key, value) in entries) put(key, value) }

        private fun designatedRequirement(identifier: String, rootCertSHA1Hex: String?, teamID: String?) =
            if (rootCertSHA1Hex != null) "identifier \"$identifier\" and certificate root = H\"$rootCertSHA1Hex\""
            else "identifier \"$identifier\" and anchor apple generic and certificate leaf[subject.OU] = \"$teamID\""

        private fun digests(file: Path): Pair<ByteArray, ByteArray> {
            val sha1 = MessageDigest.getInstance("SHA-1")
            val sha256 = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    sha1.update(buffer, 0, read)
                    sha256.update(buffer, 0, read)
                }
            }
            return sha1.digest() to sha256.digest()
        }

        fun from(directory: Path) = MacBundle(directory, when (directory.extension) {
            "app" -> Type.APP
            "framework" -> Type.FRAMEWORK
            else -> Type.PLUGIN
        })

        /** True for a thin or fat Mach-O file, by its magic number. */
        fun isMachOFile(path: Path): Boolean {
            if (!path.isRegularFile()) return false
            val head = ByteBuffer.wrap(path.inputStream().use { it.readNBytes(8) })
            // Files shorter than 8 bytes can't hold the magic and the following word.
            if (head.limit() < 8) return false
            // getInt reads big-endian, so each thin magic appears in both byte orders. For a fat
            // file the second word is the slice count, for example 2. A class file of version 61.0
            // gives 61 there and is rejected.
            return when (head.getInt(0).toUInt()) {
                0xfeedfaceu, 0xfeedfacfu, 0xcefaedfeu, 0xcffaedfeu -> true
                // Java class files start with the fat magic too, followed by their version numbers (45 and up).
                0xcafebabeu -> head.getInt(4) in 1..<20
                else -> false
            }
        }
    }
}
