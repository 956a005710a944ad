package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the value on first use; an absent key gives null.
 */
internal class OptStringFallbackProperty(
  val thisOpt: Config,
  val configKey: String,
): ReadOnlyProperty<Any?, String?> {
  /**
   * Synchronized lazy: the read runs at most once on success, and an exception is retried on the
   * next access.
   */
  val lazy by kotlin.lazy { thisOpt.read(configKey, typeTokenOf<String?>().type) as String? }
  override fun getValue(thisRef: Any?, property: KProperty<*>): String? = lazy
}
