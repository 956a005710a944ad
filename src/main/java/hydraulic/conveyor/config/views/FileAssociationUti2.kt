/*
 * Lowercases text with Kotlin's locale-independent lowercase, so Public.JPEG becomes public.jpeg.
 */
package hydraulic.conveyor.config.views

internal object FileAssociationUti2 : Function1<String, String> {
  override fun invoke(text: String): String = text.lowercase()
}
