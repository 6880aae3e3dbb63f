/*
 * Holds immutable state records: viewer profiles and one snapshot of sign-in, chosen profile and
 * room membership.
 */
package xyz.calrorix.tv.ui

/** A viewer profile of the account. */
data class Profile(val id: String, val name: String)

/**
 * Every field has a default, so AppInfo() is an empty starting state, and copy() can build new
 * states from it.
 */
data class AppInfo(
    val entered: Boolean = false,
    val signedIn: Boolean = false,
    val profile: String = "",
    val profileId: String = "",
    val profiles: List<Profile> = emptyList(),
    val inRoom: Boolean = false,
    val roomCode: String = "",
    val invite: String = "",
    val nowPlaying: String = "",
    val people: List<String> = emptyList(),
)
