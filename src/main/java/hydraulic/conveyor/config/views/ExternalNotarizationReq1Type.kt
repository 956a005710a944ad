/*
 * Named TypeHolder subclass that captures String? as the type passed to read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class ExternalNotarizationReq1Type : TypeHolder<String?, Type>()
