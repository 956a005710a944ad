// Smallest version of hydraulic.factory.config.InputDefinition, so that AbstractLayoutTreeTask compiles; the config
// helper writes the real one (fromConfig, expandToURLs, to, remap).
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigValueType
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors

/** One entry of an inputs list: where files come [from], the directory they go [to], and the [remap] rules applied. */
class InputDefinition(val from: String, val to: String?, val remap: List<String>) {
    /** The URLs [from] names, relative to [base]; a glob in the last part of a local path picks the files that match. */
    fun expandToURLs(base: URI?): List<URI> {
        val uri = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:").containsMatchIn(from)) URI(from)
            else base?.resolve(from.replace(" ", "%20")) ?: Path.of(from).toUri()
        if (uri.scheme != "file" || uri.path.substringAfterLast('/').none { it in "*?[{" }) return listOf(uri)
        val path = Path.of(uri.path)
        val matcher = path.fileSystem.getPathMatcher("glob:" + path.fileName)
        if (!Files.isDirectory(path.parent)) return emptyList()
        return Files.list(path.parent).use { s -> s.filter { matcher.matches(it.fileName) }.sorted().map { it.toUri() }.collect(Collectors.toList()) }
    }

    companion object {
        /** Reads the list at [key]: each element is a path or URL string, or an object with from, to and remap. */
        fun fromConfig(key: String, config: Config): List<InputDefinition> {
            if (!config.hasPath(key)) return emptyList()
            return config.getList(key).map { v ->
                if (v.valueType() == ConfigValueType.OBJECT) {
                    val c = (v as com.typesafe.config.ConfigObject).toConfig()
                    InputDefinition(c.getString("from"), if (c.hasPath("to")) c.getString("to") else null,
                        if (c.hasPath("remap")) c.getStringList("remap") else emptyList())
                } else InputDefinition(v.unwrapped().toString(), null, emptyList())
            }
        }
    }
}
