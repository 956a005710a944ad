/*
 * Returns a value read elsewhere as HTTPServerConfig; the non-null cast throws on null or another
 * type.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ReqHttpServerConfigValueProperty(
  val v: Any?,
): ReadOnlyProperty<Any?, HTTPServerConfig> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): HTTPServerConfig = v as HTTPServerConfig
}
