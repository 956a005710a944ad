/*
 * Returns an AWSView read eagerly at delegation time, possibly null, unchanged on every access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SigningConfigViewOptProvider3Fixed<T, R>(
  val v: R,
): ReadOnlyProperty<T, R> {
  override fun getValue(thisRef: T, property: KProperty<*>): R = v
}
