/*
 * A TypeHolder over nullable String; AwsOptLazy passes its type when reading keys.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class AwsOptType : TypeHolder<String?, Type>()
