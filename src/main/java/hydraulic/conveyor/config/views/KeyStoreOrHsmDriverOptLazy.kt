/*
 * Defers reading an optional string entry until the property is first read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class KeyStoreOrHsmDriverOptLazy<T,R>(
  val thisOpt: Config,
  val configKey: String,
): ReadOnlyProperty<T, R?> {
  /**
   * Runs the read once, thread-safely by default, and caches it, null included.
   */
  val lazy by kotlin.lazy<R?> { ConfigReaders.read<R>(thisOpt, configKey, KeyStoreOrHsmDriverOptType().type) }
  override fun getValue(thisRef: T, property: KProperty<*>): R? = lazy
}
