/*
 * Returns a value read elsewhere as MacConfig?; null passes, and another type throws
 * ClassCastException.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptMacConfigValueProperty(
  val v: Any?,
): ReadOnlyProperty<Any?, MacConfig?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): MacConfig? = v as MacConfig?
}
