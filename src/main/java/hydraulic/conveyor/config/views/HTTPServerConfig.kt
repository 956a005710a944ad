package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.config.req

/** A web server packaged with the app on Linux (app.server.http); port 0 means none. */
class HTTPServerConfig(obj: Config) {
    val port: Int by obj.req()
    /**
     * These two are optional, so each is null when its key is absent.
     */
    val nginx: String? by obj.opt()
    val apache: String? by obj.opt()
}
