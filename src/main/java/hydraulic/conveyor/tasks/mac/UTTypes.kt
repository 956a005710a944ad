/*
 * Reads the Info.plist's exported type declarations, then its imported ones, then the bundled
 * system list, into one ordered set of identifiers and one map from filename extension to
 * identifier. The order matters because an extension keeps the first identifier added for it.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject

/**
 * The Uniform Type Identifiers that macOS knows: those the system declares (listed in `uttypes.txt` beside this
 * class) and those an Info.plist declares under `UTExportedTypeDeclarations` or `UTImportedTypeDeclarations`.
 */
class UTTypes(val identifiers: Set<String>, val identifierByExtension: Map<String, String>) {
    companion object {
        fun load(infoPList: Config): UTTypes {
            val identifiers = LinkedHashSet<String>()
            val byExtension = HashMap<String, String>()
            // Each identifier joins the set once, in first-seen order. An extension that is
            // already mapped keeps its earlier identifier, so exported declarations beat imported
            // ones, and both beat the system list.
            fun add(identifier: String, extensions: List<String>) {
                identifiers += identifier
                for (extension in extensions) byExtension.putIfAbsent(extension, identifier)
            }
            for (key in listOf("UTExportedTypeDeclarations", "UTImportedTypeDeclarations")) {
                if (!infoPList.hasPath(key)) continue
                for (declaration in infoPList.getObjectList(key)) {
                    // A declaration without a string UTTypeIdentifier is skipped whole, including
                    // its extensions.
                    val identifier = declaration["UTTypeIdentifier"]?.unwrapped() as? String ?: continue
                    // The tag may hold one extension as a string or several as a list. List items
                    // are turned into strings, and any other value gives no extensions.
                    val extensions = (declaration["UTTypeTagSpecification"] as? ConfigObject)?.get("public.filename-extension")?.unwrapped()
                    add(identifier, when (extensions) {
                        is String -> listOf(extensions)
                        is List<*> -> extensions.map { it.toString() }
                        else -> emptyList()
                    })
                }
            }
            // The resource is looked up beside UTTypes's package, and `!!` makes a missing one
            // fail with a NullPointerException.
            val systemTypes = UTTypes::class.java.getResourceAsStream("uttypes.txt")!!.bufferedReader().readLines()
            for (line in systemTypes.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                // Each line is split on runs of whitespace: the line "x.y.z a b" adds x.y.z with
                // extensions a and b, while a one-word line adds an identifier with no extensions.
                val words = line.split(Regex("\\s+"))
                add(words.first(), words.drop(1))
            }
            return UTTypes(identifiers, byExtension)
        }
    }
}
