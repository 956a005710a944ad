/*
 * Returns the value captured at construction on every read, without consulting configuration
 * again.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class KeyStoreOrHsmDriverOptFixed<T, R>(
  val v: R,
): ReadOnlyProperty<T, R> {
  override fun getValue(thisRef: T, property: KProperty<*>): R = v
}
