// Stand-in for the maker's sign-in SDK (a sign-in service is not rebuilt): it keeps the set-up it is given.
package fr.nrj.auth.api

import android.app.Application

object NRJAuth {

    var application: Application? = null
        private set

    var config: NRjAuthAppConfig? = null
        private set

    fun setup(application: Application, config: NRjAuthAppConfig) {
        this.application = application
        this.config = config
    }
}
