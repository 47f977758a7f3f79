package fr.zenrevan.nrjnetwork.model

/**
 * The app's identifier for each brand; each value is the key that getAppId looks for.
 */
enum class AppIdentifier(val value: String) {
    Nrj("nrj"),
    Rire("rire"),
    Cfm("cherie"),
    Nosta("nosta")
}
