// Stand-in for an outside SDK's singleton (in-app messaging): it holds the paused flag it is given.
package he

class J_2 private constructor() {

    var isPaused = false

    companion object {
        private val instance = J_2()

        @JvmStatic
        fun shared(): J_2 = instance
    }
}
