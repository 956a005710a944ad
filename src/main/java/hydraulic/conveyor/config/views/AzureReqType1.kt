/*
 * Its type property is what AzureReqProvider1 passes to read as typeRef.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class AzureReqType1: TypeHolder<String, Type>()
