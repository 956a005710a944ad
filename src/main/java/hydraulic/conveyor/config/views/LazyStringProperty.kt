package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the key on every access; an absent key gives null.
 */
class LazyStringProperty(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<Any?, String?> {
    /**
     * The nullable String type gives null for an absent key instead of failing, and nothing is
     * cached between reads.
     */
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): String? =
        read(
            config,
            path,
            OptStringTypeHolder().type,
        )
}
