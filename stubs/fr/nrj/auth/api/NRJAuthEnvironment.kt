// Stand-in for the maker's sign-in SDK: the environments it signs in against.
package fr.nrj.auth.api

enum class NRJAuthEnvironment {
    Prod
}
