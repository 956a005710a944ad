/*
 * Returns a value captured at creation on every access. The unchecked cast to V defers any type
 * mismatch to the caller.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ExternalNotarizationReq1Value<T, V>(private val value: Any?) : ReadOnlyProperty<Any?, V> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): V = value as V
}
