/*
 * Backs a property with a config key and reads it on every access. When read gives null, it
 * returns the default instead, so the result is never null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrDefaultLookup<T, V>(
    private val config: Config,
    private val path: String,
    private val default: V & Any,
) : ReadOnlyProperty<T, V & Any> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V & Any =
        read(
            config,
            path,
            OptOrDefaultType().type,
        ) ?: default
}
