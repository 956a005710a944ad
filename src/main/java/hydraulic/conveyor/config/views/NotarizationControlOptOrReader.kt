/*
 * Delegate that calls read on each get of the property, using the path fixed at construction; a
 * null from read is replaced by default, so the getter never returns null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationControlOptOrReader<T, V>(
    private val config: Config,
    private val path: String,
    private val default: V & Any,
) : ReadOnlyProperty<T, V & Any> {

    override operator fun getValue(thisRef: T, property: KProperty<*>): V & Any =
        read(
            config,
            path,
            NotarizationControlOptOrReaderType().type,
        ) ?: default
}
