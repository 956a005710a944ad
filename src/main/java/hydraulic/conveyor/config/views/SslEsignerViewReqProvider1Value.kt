/*
 * Returns the required string checked at delegation time, unchanged on every property access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SslEsignerViewReqProvider1Value<T, R>(
  val v: R,
): ReadOnlyProperty<T, R> {
  override fun getValue(thisRef: T, property: KProperty<*>): R = v
}
