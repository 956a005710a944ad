package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the key on every access, falling back to the default when it is absent.
 */
class JVMConfigLauncherSpecialOptOrDefault1Deferred(
    private val config: Config,
    private val path: String,
    private val default: Any?,
) : ReadOnlyProperty<Any?, List<String>> {
    /**
     * The default is used only when read gives null. The cast then checks only for a List, not its
     * element type.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): List<String> =
        (read(
            config,
            path,
            JVMConfigLauncherSpecialOptOrDefault1Type().type,
        ) ?: default) as List<String>
}
