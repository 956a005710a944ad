/*
 * Type token for AWSView, shared by the eager and lazy read paths.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken

class SigningConfigViewOptProvider3Type : TypeToken<SigningKeyConfig.AWSView>()
