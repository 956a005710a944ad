package hydraulic.conveyor.win

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.config.views.FileAssociation
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.utils.error.UserError
import javax.security.auth.x500.X500Principal
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class MSIXManifestRendererTest {
    private fun renderer(identityName: String, validate: Boolean = true) = MSIXManifestRenderer(
        manifestRenderingInfo = MSIXConfig(ConfigFactory.parseString("""
            identity-name = "$identityName", application-id = App, version-quad = "1.2.0.0", use-update-escape-hatch = false
            mime-types {}, display-name = "Example & Co", description = "An example", background-color = transparent
            virtualization.excluded-directories = [ "LocalAppData\\Example" ]
        """)),
        validate = validate, cpu = CPUArchitectures.AARCH64, startAtLogin = true, urlSchemes = listOf("example"),
        fileAssociations = listOf(FileAssociation(listOf("ex"), "application/x-example"), FileAssociation(emptyList(), "text/plain")),
        fileSystemExclusions = listOf("LocalAppData\\Temp"))

    private val launchers = listOf(
        MSIXManifestRenderer.Launcher("updatecheck.exe", visible = true, realExe = "example.exe"),
        MSIXManifestRenderer.Launcher("bin/tool.exe", visible = false))

    @Test
    fun `renders a manifest that passes the schemas, with each launcher as an application`() {
        val manifest = renderer("com.example.app").render(X500Principal("CN=Example, O=Example Ltd"), launchers)
        assertContains(manifest, """<Identity Name="com.example.app" Publisher="CN=Example, O=Example Ltd" Version="1.2.0.0" ProcessorArchitecture="arm64"/>""")
        assertContains(manifest, "<PublisherDisplayName>Example Ltd</PublisherDisplayName>")
        assertContains(manifest, """<Application Id="App" Executable="updatecheck.exe" EntryPoint="Windows.FullTrustApplication" uap10:Parameters="example.exe">""")
        assertContains(manifest, """<Application Id="App2" Executable="bin\tool.exe"""")
        assertContains(manifest, """AppListEntry="none"""")
        assertContains(manifest, """<uap:FileType ContentType="application/x-example">.ex</uap:FileType>""")
        assertContains(manifest, "<virtualization:ExcludedDirectory>\$(KnownFolder:LocalAppData)\\Temp</virtualization:ExcludedDirectory>")
        assertContains(manifest, "<virtualization:ExcludedDirectory>\$(KnownFolder:LocalAppData)\\Example</virtualization:ExcludedDirectory>")
        assertContains(manifest, "DisplayName=\"Example &amp; Co\"")
    }

    @Test
    fun `an identity name Windows rejects fails validation only when validation is on`() {
        val error = assertFailsWith<UserError> { renderer("bad name").render(X500Principal("CN=Example"), launchers) }
        assertContains(error.message!!, "Identity Name=\"bad name\"")
        renderer("bad name", validate = false).render(X500Principal("CN=Example"), launchers)
    }
}
