/*
 * Returns an optional string read eagerly at delegation time, unchanged on every access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SslEsignerViewOptFixed<T, R>(
  val v: R,
): ReadOnlyProperty<T, R> {
  override fun getValue(thisRef: T, property: KProperty<*>): R = v
}
