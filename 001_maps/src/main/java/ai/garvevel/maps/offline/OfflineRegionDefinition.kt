/*
 * Declares the parcelable contract for an offline region: its bounds, style URL, zoom range, pixel
 * ratio, ideograph flag and type string.
 */
package ai.garvevel.maps.offline

import ai.garvevel.maps.geometry.LatLngBounds

import android.os.Parcelable

import androidx.annotation.Keep

/**
 * Definition of an offline region.
 */
@Keep
interface OfflineRegionDefinition : Parcelable {
  fun getBounds(): LatLngBounds?

  fun getStyleURL(): String?

  fun getMinZoom(): Double

  fun getMaxZoom(): Double

  fun getPixelRatio(): Float

  fun getIncludeIdeographs(): Boolean

  fun getType(): String
}
