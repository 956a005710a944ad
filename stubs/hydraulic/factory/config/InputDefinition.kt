// Stand-in for the maker's build framework (hydraulic.factory.config): only the members this program calls.
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.streams.toList

/**
 * One entry of an inputs list: [from] is a URL, or a file path or glob; [to] is where it goes in the
 * package (null means the top). An entry is written as a string (the `from`) or an object with `from`, `to`
 * and `remap` (rules that drop or rename paths inside an archive input).
 */
data class InputDefinition(val from: String, val to: String?, val remap: List<String> = emptyList()) {
    /**
     * The URLs this input stands for. Paths are resolved against [base] and their globs expanded there; with
     * no base a path becomes a relative `file:` URI, globs included.
     */
    fun expandToURLs(base: Path?): List<URI> {
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:").containsMatchIn(from)) return listOf(URI(from))
        if (base == null) return listOf(URI("file", from, null))
        if ('*' !in from && '?' !in from) return listOf(base.resolve(from).normalize().toUri())
        val matcher = FileSystems.getDefault().getPathMatcher("glob:" + Path.of(from).normalize())
        return Files.walk(base).use { s -> s.filter { it.isRegularFile() && matcher.matches(base.relativize(it)) }.sorted().toList() }.map { it.toUri() }
    }

    companion object {
        /** The inputs at [key]: a list of entries, or a single one. A missing key means none. */
        @JvmStatic
        fun fromConfig(key: String, config: Config): List<InputDefinition> {
            if (!config.hasPath(key)) return emptyList()
            val value = config.getValue(key)
            return if (value.valueType() == ConfigValueType.LIST) config.getList(key).map { parse(it, key) } else listOf(parse(value, key))
        }

        private fun parse(value: ConfigValue, key: String): InputDefinition = when (value.valueType()) {
            ConfigValueType.OBJECT -> (value as ConfigObject).toConfig().let { c ->
                InputDefinition(c.getString("from"), if (c.hasPath("to")) c.getString("to") else null,
                    if (c.hasPath("remap")) c.getStringList("remap") else emptyList())
            }
            ConfigValueType.STRING -> InputDefinition(value.unwrapped() as String, null)
            else -> throw ConfigException.WrongType(value.origin(), key, "a string or an object with from and to", value.valueType().name)
        }
    }
}
