// Stand-in for the audience-measurement SDK: its AFR configuration.
package Q5

data class a_2(
    val protocol: v5.a_2,
    val endpoint: String,
    val first: String,
    val second: String
)
