/*
 * Returns a defaulted value that was already read eagerly, unchanged on every property access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class KeyStoreOrHsmDriverOptOrFixed<T, R>(
  val v: R,
): ReadOnlyProperty<T, R> {
  override fun getValue(thisRef: T, property: KProperty<*>): R = v
}
