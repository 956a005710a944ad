/*
 * Returns the Int? given at construction on every access; null stays null.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationControlOptValue(private val value: Int?) : ReadOnlyProperty<Any?, Int?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): Int? = value
}
