/*
 * Declares a singleton object with no members, state or behavior.
 */
package ai.garvevel.maps.regionaloffline

object LegacyPackageNotice
