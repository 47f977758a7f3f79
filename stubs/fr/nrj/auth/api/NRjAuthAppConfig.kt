// Stand-in for the maker's sign-in SDK: the app's sign-in configuration, as BaseApplication passes it.
package fr.nrj.auth.api

data class NRjAuthAppConfig(
    val environmentId: Int,
    val environment: NRJAuthEnvironment,
    val cipId: String,
    val platform: String,
    val packageName: String,
    val debug: Boolean
)
