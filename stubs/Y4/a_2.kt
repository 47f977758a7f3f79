// Stand-in for the audience-measurement SDK: its analytics, which holds the collectors added to it.
package Y4

class a_2 {

    val collectors = mutableListOf<Any>()

    fun add(collector: Any) {
        collectors.add(collector)
    }
}
