/*
 * Delegate that reads MacConfig.SigningScripts from the config at a fixed path on every get,
 * returning null whenever read does, with no default.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigOptReader<T, V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<T, V?> {

    override operator fun getValue(thisRef: T, property: KProperty<*>): V? =
        read(
            config,
            path,
            SigningConfigOptReaderType().type,
        )
}
