/*
 * Declares a second empty singleton object here, with no fields or behavior.
 */
package ai.garvevel.maps.regionaloffline.release_v2

object ReleaseV2PackageNotice
