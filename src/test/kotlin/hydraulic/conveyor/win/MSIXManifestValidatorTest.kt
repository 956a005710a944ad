package hydraulic.conveyor.win

import hydraulic.utils.error.UserError
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class MSIXManifestValidatorTest {
    private fun manifest(version: String) = """
        <?xml version="1.0" encoding="utf-8"?>
        <Package xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10" xmlns:uap="http://schemas.microsoft.com/appx/manifest/uap/windows10" xmlns:uap10="http://schemas.microsoft.com/appx/manifest/uap/windows10/10" xmlns:desktop="http://schemas.microsoft.com/appx/manifest/desktop/windows10" xmlns:rescap="http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities" xmlns:virtualization="http://schemas.microsoft.com/appx/manifest/virtualization/windows10" IgnorableNamespaces="uap uap10 desktop rescap virtualization">
          <Identity Name="com.example.app" Publisher="CN=Example Ltd, O=Example Ltd, C=GB" Version="$version" ProcessorArchitecture="x64"/>
          <Properties>
            <DisplayName>Example App</DisplayName>
            <PublisherDisplayName>Example Ltd</PublisherDisplayName>
            <Logo>ConveyorMsixResources\StoreLogo.png</Logo>
            <virtualization:FileSystemWriteVirtualization><virtualization:ExcludedDirectories><virtualization:ExcludedDirectory>${'$'}(KnownFolder:LocalAppData)\Temp</virtualization:ExcludedDirectory></virtualization:ExcludedDirectories></virtualization:FileSystemWriteVirtualization>
          </Properties>
          <Dependencies><TargetDeviceFamily Name="Windows.Desktop" MinVersion="10.0.17763.0" MaxVersionTested="10.0.22621.0"/></Dependencies>
          <Resources><Resource Language="en-us"/></Resources>
          <Capabilities><rescap:Capability Name="runFullTrust"/></Capabilities>
          <Applications>
            <Application Id="ExampleApp" Executable="Example App.exe" EntryPoint="Windows.FullTrustApplication" uap10:RuntimeBehavior="packagedClassicApp" uap10:TrustLevel="mediumIL">
              <uap:VisualElements DisplayName="Example App" Description="An example" BackgroundColor="transparent" Square150x150Logo="ConveyorMsixResources\Square150x150Logo.png" Square44x44Logo="ConveyorMsixResources\Square44x44Logo.png"/>
              <Extensions>
                <uap:Extension Category="windows.protocol"><uap:Protocol Name="example"/></uap:Extension>
                <uap:Extension Category="windows.fileTypeAssociation"><uap:FileTypeAssociation Name="ex"><uap:SupportedFileTypes><uap:FileType>.ex</uap:FileType></uap:SupportedFileTypes></uap:FileTypeAssociation></uap:Extension>
                <desktop:Extension Category="windows.startupTask" Executable="Example App.exe" EntryPoint="Windows.FullTrustApplication"><desktop:StartupTask TaskId="Start" Enabled="true" DisplayName="Example App"/></desktop:Extension>
              </Extensions>
            </Application>
          </Applications>
        </Package>
    """.trimIndent()

    @Test
    fun `passes a full manifest and reports the line of a bad identity`() {
        assertEquals(manifest("1.2.3.0"), validateMSIXManifest(manifest("1.2.3.0")))
        val error = assertFailsWith<UserError> { validateMSIXManifest(manifest("1.2.3")) }
        assertContains(error.message!!, "Line 3")
        assertContains(error.message!!, "Version=\"1.2.3\"")
    }
}
