// Stand-in for the maker's config library (hydraulic.config): only the members this program calls, on top of Typesafe Config.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError

/**
 * Loads a config file whose schema level is set at [schemaVersionKey] (the highest level when it isn't set).
 * A level above [highestSchemaVersion] is refused; keys that [checkForNewKeysCallback] names for levels above
 * the file's, brace patterns allowed, are reported when the file uses them, except the [unimportantKeys].
 */
class VersionedConfigFileLoader<T>(private val highestSchemaVersion: Int) {
    val unimportantKeys: MutableSet<String> = HashSet()
    var schemaVersionKey: String = "schema-version"
    var checkForNewKeysCallback: (Config, Int) -> Map<Int, Set<String>> = { _, _ -> emptyMap() }

    fun load(config: Config, origin: ConfigOrigin, create: (config: Config, origin: ConfigOrigin, schemaVersion: Int) -> T): T {
        val level = if (config.hasPath(schemaVersionKey)) config.getInt(schemaVersionKey) else highestSchemaVersion
        if (level > highestSchemaVersion)
            throw UserError("$schemaVersionKey is $level, but this version understands only up to $highestSchemaVersion. Please upgrade.")
        val tooNew = checkForNewKeysCallback(config, level).entries.sortedBy { it.key }.flatMap { (needed, keys) ->
            keys.flatMap(::braceExpand).filter { it !in unimportantKeys && isSet(config, it) }.map { "$it (needs $schemaVersionKey = $needed)" }
        }
        if (tooNew.isNotEmpty())
            PrintUtils.warnOnce("Your config uses keys newer than its $schemaVersionKey of $level, so they may not work as you expect:\n" + tooNew.bulletedList())
        return create(config, origin, level)
    }

    private fun isSet(config: Config, key: String) = try {
        config.hasPath(key)
    } catch (e: ConfigException.NotResolved) {
        true
    }
}
