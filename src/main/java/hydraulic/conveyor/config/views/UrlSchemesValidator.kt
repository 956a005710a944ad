/*
 * Checks each URL scheme in order, reporting through UserError.verify. An empty list passes.
 */
package hydraulic.conveyor.config.views

import hydraulic.utils.error.UserError

internal object UrlSchemesValidator : (List<String>) -> Unit {
    override fun invoke(schemes: List<String>) {
        for (scheme in schemes) {
            UserError.verify(
                !scheme.endsWith(":") && !scheme.endsWith("://"),
                "URL schemes must be specified without a : or :// suffix ($scheme).",
            )
            // isLetterOrDigit accepts Unicode letters, so "my_app" yields the illegal characters
            // "_".
            val illegal = scheme.filterNot { it.isLetterOrDigit() || it == '-' || it == '.' }
            UserError.verify(
                illegal.isEmpty(),
                "URL scheme $scheme contains invalid character(s) '$illegal'",
            )
        }
    }
}
