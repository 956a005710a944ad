/*
 * Backs a nullable Int property with a config key and reads it again on every access, with no
 * caching.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationControlOptReader(private val config: Config, private val path: String) : ReadOnlyProperty<Any?, Int?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): Int? {
    // Typed as Int?, so a null result passes through unchanged.
    return config.read<Int?>(path, NotarizationControlOptType().type)
  }
}
