/*
 * Delegate that reads an Int entry at a fixed path and ignores the property's name. Nothing is
 * cached, so every property access queries config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationControlOptDefault1Lookup<T, V>(private val config: Config, private val path: String) : ReadOnlyProperty<Any?, V?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): V? {
    return config.read<Int?>(path, NotarizationControlOptDefault1LookupType().type) as V?
  }
}
