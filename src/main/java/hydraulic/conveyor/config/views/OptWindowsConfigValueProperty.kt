/*
 * Returns a value read elsewhere as WindowsConfig?; null passes, and another type throws
 * ClassCastException.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptWindowsConfigValueProperty(
  val v: Any?,
): ReadOnlyProperty<Any?, WindowsConfig?> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): WindowsConfig? = v as WindowsConfig?
}
