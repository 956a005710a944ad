/*
 * Delegate that calls read for a nullable String at its fixed path on each get; a null from read
 * is returned as is, because there is no default.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningScriptsOptDefaultReader<T, V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<T, V?> {

    override operator fun getValue(thisRef: T, property: KProperty<*>): V? =
        read(
            config,
            path,
            SigningScriptsOptDefaultReaderType().type,
        )
}
