package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * An Optional field which reads the value by path on each access.
 */
class AzureKeyVaultOptLookup<T, V> (
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<T, V?> {
    operator override fun getValue(thisRef: T, property: KProperty<*>): V? {
        // Reads the path again on every access, with no caching between calls, and the value may
        // be null when optional.
        return ConfigReaders.read(config, path, AzureKeyVaultLookupType().type)
    }
}
