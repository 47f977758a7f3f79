// Stand-in for the remote-config service (not rebuilt): it holds the custom signals it is given.
package remoteconfig

object RemoteConfigManager {

    val customSignals = mutableMapOf<String, Any>()

    fun setupCustomSignals(signals: Map<String, Any>) {
        customSignals.putAll(signals)
    }
}
