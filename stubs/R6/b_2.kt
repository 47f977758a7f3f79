// Stand-in for the audience-measurement SDK's entry point (not served here): it keeps the
// configuration it is given and one analytics collector set.
package R6

import android.content.Context

object b_2 {

    var config: c_2? = null
        private set

    var afrConfig: Q5.a_2? = null
        private set

    private var analytics: Y4.a_2? = null

    @JvmStatic
    fun initialize(context: Context, config: c_2) {
        this.config = config
        analytics = Y4.a_2()
    }

    @JvmStatic
    fun setAfrConfig(afrConfig: Q5.a_2) {
        this.afrConfig = afrConfig
    }

    // Null until initialize has run.
    @JvmStatic
    fun getAnalytics(): Any? = analytics
}
