/*
 * Checks that UTTypes.load joins the system's type identifiers with the exported declarations read
 * from an Info.plist config.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigValueFactory
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class UTTypesTest {
    @Test
    fun `knows the system types and those the Info plist declares, which win`() {
        val declaration = mapOf(
            "UTTypeIdentifier" to "com.example.doc",
            "UTTypeTagSpecification" to mapOf("public.filename-extension" to listOf("exdoc", "json"))
        )
        val infoPList = ConfigValueFactory.fromMap(mapOf("UTExportedTypeDeclarations" to listOf(declaration))).toConfig()
        val types = UTTypes.load(infoPList)
        assertEquals("public.png", types.identifierByExtension["png"])
        assertEquals("com.example.doc", types.identifierByExtension["exdoc"])
        // json is also claimed by the declaration, and the declared identifier takes the extension
        // over any system mapping.
        assertEquals("com.example.doc", types.identifierByExtension["json"])
        assertTrue("public.image" in types.identifiers && "com.example.doc" in types.identifiers)
    }
}
