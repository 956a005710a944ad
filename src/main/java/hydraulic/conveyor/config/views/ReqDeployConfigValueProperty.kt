/*
 * Returns a value read elsewhere as DeployConfig; the non-null cast throws on null.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ReqDeployConfigValueProperty(
  val v: Any?,
): ReadOnlyProperty<Any?, DeployConfig> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): DeployConfig = v as DeployConfig
}
