package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the key on every access, falling back to the default when it is absent.
 */
class JVMConfigWindowsSpecialOptOrDefault1Deferred(
    private val config: Config,
    private val path: String,
    private val default: Any?,
) : ReadOnlyProperty<Any?, Boolean> {
    /**
     * A stored false is kept. Only a null from read selects the default, which must itself be a
     * Boolean.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
        (read(
            config,
            path,
            JVMConfigWindowsSpecialOptOrDefault1Type().type,
        ) ?: default) as Boolean
}
