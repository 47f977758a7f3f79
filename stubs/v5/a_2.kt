// Stand-in for the audience-measurement SDK: the protocols it can send over.
package v5

enum class a_2 {
    HTTP
}
