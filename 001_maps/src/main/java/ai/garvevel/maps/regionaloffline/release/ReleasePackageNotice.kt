/*
 * An empty singleton object with no members and no state.
 */
package ai.garvevel.maps.regionaloffline.release

object ReleasePackageNotice
