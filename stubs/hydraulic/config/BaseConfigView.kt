// Stand-in for the maker's config library (hydraulic.config): only the members this program calls, on top of Typesafe Config.
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import hydraulic.utils.error.UserError

/** Turns a file's config and the program's static defaults into the complete config. */
interface ConfigAssembler {
    fun assemble(initial: Config, defaults: Config): Config
}

/**
 * A typed view of the [rootKey] section of a config. The static defaults are the `reference.conf` resources
 * on the class path, unresolved; [assembler] layers them under [initial] and resolves the whole.
 */
abstract class BaseConfigView(initial: Config, rootKey: String, val initialOrigin: ConfigOrigin, assembler: ConfigAssembler) {
    /** The whole assembled and resolved config. */
    val resolved: Config = assembler.assemble(initial, ConfigFactory.parseResources(BaseConfigView::class.java.classLoader, "reference.conf"))
    val outerConfig: Config get() = resolved

    /** The [rootKey] section of [resolved]. */
    val config: Config = resolved.getConfig(rootKey)

    /** Rejects a section that contains its own key again, as when a block is pasted inside itself. */
    protected fun copyPasteErrorCheck(config: Config, rootKey: String) {
        if (config.hasPath(rootKey))
            throw UserError("Your config has a key $rootKey.$rootKey. Keys inside the $rootKey block must not start with $rootKey. again: was something pasted into the wrong place?")
    }

    companion object {
        /** Runs [block], reporting config errors as user errors about [name]. */
        @JvmStatic
        fun <T> rethrowErrors(name: String, block: () -> T): T = try {
            block()
        } catch (e: ConfigException) {
            throw UserError("Error in $name: ${e.message}", e)
        }
    }
}

/** Computes values for a config from what is already known of it; see [buildConfig]. */
class ConfigBuilder(private val base: Config, private val description: String) {
    /** The values put so far. */
    var built: Config = ConfigFactory.empty(description)
        private set

    /** The base config over the values put so far, resolved as far as it can be. */
    var partial: Config = resolvePartially()
        private set

    private fun resolvePartially() = base.withFallback(built).resolve(com.typesafe.config.ConfigResolveOptions.defaults().setAllowUnresolved(true))

    /** Sets [key] to [value], unless the base config has it. */
    fun put(key: String, value: Any) {
        built = built.withValue(key, com.typesafe.config.ConfigValueFactory.fromAnyRef(value, description))
        partial = resolvePartially()
    }

    /**
     * Sets [dst] to [transform] of the string at [src], when [src] is known and [dst] isn't. An unresolved
     * [src] throws ConfigException.NotResolved.
     */
    fun derive(src: String, dst: String, transform: (String) -> Any?) {
        if (partial.hasPathOrNull(dst) || !partial.hasPath(src)) return
        transform(partial.getString(src))?.let { put(dst, it) }
    }
}

/** Runs [block] on a [ConfigBuilder] over this config and returns the values it put. */
fun Config.buildConfig(description: String, block: ConfigBuilder.() -> Unit): Config =
    ConfigBuilder(this, description).apply(block).built
