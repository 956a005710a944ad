/*
 * Type token for SSLEsignerView, shared by the eager and lazy read paths.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken

class SigningConfigViewOptProvider2Type : TypeToken<SigningKeyConfig.SSLEsignerView>()
