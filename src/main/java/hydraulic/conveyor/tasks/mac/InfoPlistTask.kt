package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.conveyor.mac.MacKeys
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

import java.nio.file.Path

@MacMachineScope
class InfoPlistTask(
    build: ConveyorBuildContext,
    private val config: MacConfigAccess,
    private val keys: MacKeys,
    private val cpu: CPUArchitecture,
    private val signingInfoPlistTask: SigningInfoPlistTask,
) : CachedBuildTask<ConfigObject> (build, version = 5) {
    private val sparkleInfoEntries by lazy {
        config.sparkleOptions.toConfig().withFallback(
            ConfigFactory.parseMap(mapOf(
                "SUFeedURL" to config.sparkleURL(cpu),
                "SUPublicEDKey" to keys.sparklePublicKeyAsString,
                "COEnableAggressiveUpdates" to  (config.updateMode == AppConfig.UpdatesMode.AGGRESSIVE)
            ) + appTransportSecurityExceptions)
        )
    }
    private val appTransportSecurityExceptions: Map<String, Any> by lazy {
        val baseURL = config.baseURL
        if (baseURL.scheme == "https") {
            mapOf()
        } else {
            if (baseURL.host !in arrayOf("localhost", "127.0.0.1"))
                PrintUtils.warnOnce("Update serving site ${baseURL.host} doesn't use HTTPS, the resulting app may be insecure.")
            mapOf("NSAppTransportSecurity" to mapOf("NSExceptionDomains" to mapOf("\"${baseURL.host}\"" to mapOf(
                "NSIncludesSubdomains" to true,
                "NSExceptionAllowsInsecureHTTPLoads" to true,
                "NSThirdPartyExceptionAllowsInsecureHTTPLoads" to true
            ))))
        }
    }

    override val cacheKey get() = config.toString()

    override fun loadFrom(cacheEntry: Path): ConfigObject {
        val path = cacheEntry.resolve(INFO_PLIST_FILENAME)
        return plistToConfigValue(path)
    }

    override fun build(shell: Shell) {
        var infoPlistConfig = signingInfoPlistTask.result

        if (config.updateMode != AppConfig.UpdatesMode.NONE)
            infoPlistConfig = infoPlistConfig.withFallback(sparkleInfoEntries)

        if (config.urlSchemes.isNotEmpty()) {
            val cfBundleURLTypes = mapOf(
                "CFBundleTypeRole" to "Viewer",
                "CFBundleURLName" to config.rdnsName,
                "CFBundleURLSchemes" to config.urlSchemes
            )
            infoPlistConfig = infoPlistConfig.withValue("CFBundleURLTypes", ConfigValueFactory.fromIterable(listOf(ConfigValueFactory.fromMap(cfBundleURLTypes))))
        }

        if (config.fileAssociations.isNotEmpty()) {
            val utTypes = UTTypes.load(infoPlistConfig.toConfig())
            val documentContentTypes = mutableSetOf<String>()

            for (fa in config.fileAssociations) {
                var ourGeneratedUti: String? = null
                val uti = fa.uti
                if (uti != null) {
                    if (uti !in utTypes.identifiers) {
                        if (fa.extensions.isEmpty() && fa.mimeType == null) {
                            PrintUtils.warnOnce(MimeTypedString.markdown(
                                "Unknown Uniform Type Identifier: `$uti`. You might need to define your own data type. See $FILE_ASSOCIATIONS_HELP_LINK for help."
                            ))
                        } else {
                            ourGeneratedUti = uti
                            PrintUtils.printInfo(
                                MimeTypedString.markdown(
                                    "Unknown Uniform Type Identifier: `$uti`. For convenience, it will be added to your Info.plist under UTExportedTypeDeclarations. " +
                                    "If you need to fine tune your data type, see $FILE_ASSOCIATIONS_HELP_LINK for help."
                                )
                            )
                        }
                    }
                    documentContentTypes.add(uti)
                }
                for (ext in fa.extensions) {
                    val match = utTypes.identifierByExtension[ext]
                    if (match == null) {
                        if (ourGeneratedUti == null) {
                            ourGeneratedUti = "${config.rdnsName}.$ext"
                            PrintUtils.printInfo(
                                MimeTypedString.markdown(
                                    "Could not find Apple Uniform Type Identifier for file extension `.$ext`. For convenience, A new one named `$ourGeneratedUti` will be added to your Info.plist under " +
                                    "UTExportedTypeDeclarations. If you need to fine tune your data type, see  $FILE_ASSOCIATIONS_HELP_LINK for help."
                                )
                            )
                        }
                    } else documentContentTypes.add(match)
                }
                if (ourGeneratedUti != null) {
                    val mime = fa.mimeType ?: "application/vnd.${config.rdnsName}.${fa.extensions.first()}"
                    infoPlistConfig = addNewUTType(infoPlistConfig, ourGeneratedUti, fa.extensions, mime)
                    documentContentTypes.add(ourGeneratedUti)
                }
            }

            if (documentContentTypes.isNotEmpty()) {
                infoPlistConfig = infoPlistConfig.withValue(
                    "CFBundleDocumentTypes",
                    ConfigValueFactory.fromIterable(listOf(mapOf(
                        "CFBundleTypeName" to "file-associations",
                        "LSItemContentTypes" to documentContentTypes
                    )))
                )
            }
        }


        val cfBundleVersion = infoPlistConfig.toConfig().getString("CFBundleVersion")
        UserError.verify(cfBundleVersion.split(".").all { it.toIntOrNull() != null },
            //language=markdown
            "Mac app bundles are picky about version numbers. They must consist solely of numbers separated by dots.\n" +
            "You are trying to use: $cfBundleVersion which doesn't comply with the rules.\n" +
            "See: https://developer.apple.com/documentation/bundleresources/information_property_list/cfbundleversion\n" +
            "Or, try overriding `app.mac.info-plist.CFBundleVersion` with a version number they will accept."
        )

        shell.write(INFO_PLIST_FILENAME, ConfigAsPList.asApplePList(infoPlistConfig, 4))
    }

    private fun addNewUTType(plist: ConfigObject, uti: String, extensions: List<String>, mimeType: String): ConfigObject {
        val utts = mutableListOf<ConfigValue>()
        val key = "UTExportedTypeDeclarations"
        if (plist.containsKey(key))
            utts.addAll(plist.toConfig().getList(key))
        utts.add(ConfigValueFactory.fromMap(mapOf(
            "UTTypeConformsTo" to listOf("public.data"),
            "UTTypeIdentifier" to uti,
            "UTTypeTagSpecification" to mapOf(
                "public.filename-extension" to extensions,
                "public.mime-type" to listOf(mimeType),
            )
        )))
        return plist.withValue(key, ConfigValueFactory.fromIterable(utts))
    }

    @Generated("io.avaje.inject.generator")
    object DI {
        @JvmStatic
        fun build(builder: Builder) {
            if (builder.isAddBeanFor(InfoPlistTask::class.java, CachedBuildTask::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
                builder.register(InfoPlistTask(builder.get(ConveyorBuildContext::class.java, "!build"), builder.get(MacConfigAccess::class.java, "!config"), builder.get(MacKeys::class.java, "!keys"), builder.get(CPUArchitecture::class.java, "!cpu"), builder.get(hydraulic.conveyor.tasks.mac.SigningInfoPlistTask::class.java, "!signingInfoPlistTask")))
            }
        }
    }
}
