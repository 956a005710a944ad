package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read for a required key. The unchecked cast is not verified at runtime.
 */
class NotarizationReq1Value<T, V>(private val value: Any?) : ReadOnlyProperty<Any?, V> {
  /**
   * V is erased, so a wrong type fails only where it is used.
   */
  override fun getValue(thisRef: Any?, property: KProperty<*>): V = value as V
}
