package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.BuildTaskWithResult

import java.nio.file.Path

/**
 * The zipped `.app` for one Mac: what is sent for notarization, the appcast's enclosure and the site's download. Its
 * result is the zip file.
 */
interface MacZipTask : BuildTaskWithResult<Path>

/**
 * The zip's name, the last part of the machine's artifact URL for this version and revision, so that the appcast
 * tasks find earlier versions' zips on the site under the same rule.
 */
internal fun macZipFileName(appConfig: AppConfig, machine: Machine): String =
    machine.artifactURL(appConfig.site.baseURL, "${appConfig.version}.${appConfig.revision}", skipRevision = false).path.substringAfterLast('/')
