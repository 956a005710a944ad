/*
 * Reads an optional DigiCertONE view from one config path on every access, with nothing cached.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DigiCertOneOptLookup<T, V> (
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<T, V?> {
    operator override fun getValue(thisRef: T, property: KProperty<*>): V? {
        // Reads with DigiCertOneLookupType's type, and the result is returned as V?.
        return ConfigReaders.read(config, path, DigiCertOneLookupType().type)
    }
}
