/*
 * Hands back a value fixed at construction, possibly null, through an unchecked cast to V? on each
 * access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationControlOptDefault1Value<T, V>(private val value: Any?) : ReadOnlyProperty<Any?, V?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): V? = value as V?
}
