// Stand-in for the audience-measurement SDK: its page and site configuration.
package R6

data class c_2(val page: String, val site: String)
