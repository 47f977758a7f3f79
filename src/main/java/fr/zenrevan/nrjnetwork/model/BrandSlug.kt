/*
 * The four brands as constants, named like AppIdentifier's values.
 */
package fr.zenrevan.nrjnetwork.model

enum class BrandSlug {
    Nrj,
    Rire,
    Cfm,
    Nosta
}
