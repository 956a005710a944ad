package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig

/** The logo of the download page, from `app.site.icons` or else `app.icons`, drawn like the macOS and Linux icons. */
@SiteScope
class SiteLogoTask(build: ConveyorBuildContext, appConfig: AppConfig) :
    AbstractRenderedIconsTask(build, IconStyle.ROUNDED, appConfig, "site")
