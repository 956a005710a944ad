// Stand-in for the maker's config library (hydraulic.config): only the members this program calls, on top of Typesafe Config.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

object ConfigUtilities {
    /** One `key=value` line per leaf, sorted by key; lists as comma separated values. */
    @JvmStatic
    fun renderToFlatProperties(config: Config): String = config.entrySet().sortedBy { it.key }.joinToString("") { (key, value) ->
        val v = value.unwrapped()
        "$key=${if (v is List<*>) v.joinToString(",") else v}\n"
    }

    @JvmStatic
    fun withValue(config: Config, key: String, value: Any): Config = config.withValue(key, ConfigValueFactory.fromAnyRef(value))

    /** The config as HOCON text, without origin comments. */
    @JvmStatic
    fun getHocon(config: Config): String = config.root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false))
}

fun renderToFlatProperties(config: Config): String = ConfigUtilities.renderToFlatProperties(config)

/** The list without the entries that another entry, [prefix] + entry, asks to remove, and without those requests. */
fun applyItemRemovalsPrefixedWith(items: List<String>, prefix: String): List<String> {
    val removals = items.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
    return items.filter { !it.startsWith(prefix) && it !in removals }
}

/**
 * An INI file (a .desktop file, a systemd unit) made from a config: each object at the top is a section,
 * written first in [sectionOrder] then in key order, its values as sorted `Key=Value` lines (lists joined with ';',
 * values quoted when [quoteValues]), under the comment [header] if given. [fileName] defaults to the config's
 * `file-name` key.
 */
class ConfigAsINIFile(config: Config, sectionOrder: List<String>, fileName: String?, quoteValues: Boolean, header: String?) {
    val fileName: String = fileName ?: config.getString("file-name")

    val content: String = buildString {
        header?.let { append("# ").append(it).append("\n\n") }
        val sections = config.root().filterValues { it.valueType() == ConfigValueType.OBJECT }
        val names = sectionOrder.filter { it in sections } + sections.keys.filter { it !in sectionOrder }.sorted()
        for ((i, name) in names.withIndex()) {
            if (i > 0) append('\n')
            append('[').append(name).append("]\n")
            for ((key, value) in (sections.getValue(name) as ConfigObject).entries.sortedBy { it.key }) {
                val v = value.unwrapped().let { if (it is List<*>) it.joinToString(";") else it.toString() }
                append(key).append('=').append(if (quoteValues) "\"$v\"" else v).append('\n')
            }
        }
    }
}
