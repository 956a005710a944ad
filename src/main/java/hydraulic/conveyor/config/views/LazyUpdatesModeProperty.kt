package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the key on every access, falling back to the default when it is absent.
 */
class LazyUpdatesModeProperty(
    private val config: Config,
    private val path: String,
    private val default: AppConfig.UpdatesMode,
) : ReadOnlyProperty<Any?, AppConfig.UpdatesMode> {
    /**
     * The default replaces only a null from read. Because the default is non-null, this getter
     * never returns null.
     */
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): AppConfig.UpdatesMode =
        read(
            config,
            path,
            OptUpdatesModeTypeHolder().type,
        ) ?: default
}
