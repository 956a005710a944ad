/*
 * Defers reading a map entry until first access, substituting defaultValue when the reader yields
 * null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class KeyStoreOrHsmDriverOptOrLazy<T,R>(
  val thisOpt: Config,
  val configKey: String,
  val defaultValue: R,
): ReadOnlyProperty<T, R> {
  /**
   * The fallback is applied inside the lazy block and cached with the result.
   */
  val lazy by kotlin.lazy<R> { ConfigReaders.read<R>(thisOpt, configKey, KeyStoreOrHsmDriverOptOrType().type) ?: defaultValue }
  override fun getValue(thisRef: T, property: KProperty<*>): R = lazy
}
