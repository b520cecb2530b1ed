package ai.garvevel.maps.extension.compose.settings

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import androidx.annotation.ColorInt
import java.util.Objects

/**
 * A compass image displays the location of north relative to the current screen orientation in the form of an arrow or similar symbol.
 */
data class CompassSettings private constructor(
    /**
     * A Boolean value to toggle the visibility of the compass.
     */
    val enabled: Boolean,

    /**
     * Color tint to apply to a compass' image.
     *
     */
    @ColorInt val tintColor: Int,

    /**
     * Position of the compass. Use [android.view.Gravity] constant to position this component.
     *
     */
    val position: Int,

    /**
     * Left margin for the compass.
     *
     */
    val marginLeft: Int,

    /**
     * Top margin for the compass.
     *
     */
    val marginTop: Int,

    /**
     * Right margin for the compass.
     *
     */
    val marginRight: Int,

    /**
     * Bottom margin for the compass.
     *
     */
    val marginBottom: Int,

    /**
     * Set the compass image using a drawable.
     *
     */
    val drawable: Drawable?,

    /**
     * Sets whether the compass should fade to transparent when facing north.
     *
     */
    val compassFadeFacingNorth: Boolean = true
) {

    /**
     * Unlike equals, this text omits drawable and compassFadeFacingNorth, so two unequal instances
     * can print the same.
     */
    override fun toString(): String {
        return """CompassSettings(enabled=$enabled, iconColor=$tintColor,
      position=$position, marginLeft=$marginLeft, marginTop=$marginTop, marginRight=$marginRight,
      marginBottom=$marginBottom)""".trimIndent()
    }

    /**
     * Equality covers all nine constructor fields, including drawable and compassFadeFacingNorth.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so null or any other type is never equal.
        if (javaClass != other?.javaClass) return false
        other as CompassSettings
        // The drawable is compared with ==, which falls back to Drawable.equals; two separately
        // loaded copies of the same image may therefore not be equal.
        return enabled == other.enabled && tintColor == other.tintColor && position == other.position &&
            marginLeft == other.marginLeft &&
            marginTop == other.marginTop &&
            marginRight == other.marginRight &&
            marginBottom == other.marginBottom &&
            drawable == other.drawable &&
            compassFadeFacingNorth == other.compassFadeFacingNorth
    }

    /**
     * The hash leaves out compassFadeFacingNorth, which equals does compare; that is still
     * consistent, since equal instances share every hashed field, but instances that differ only
     * in that flag collide.
     */
    override fun hashCode(): Int {
        return Objects.hash(enabled, tintColor, position, marginLeft, marginTop, marginRight, marginBottom, drawable)
    }

    /**
     * Return a new [Builder] to create a [CompassSettings] object.
     *
     * @return CompassSettings.Builder
     * @see [CompassSettings]
     */
    fun toBuilder(): Builder {
        // Every field, drawable included, is passed back unchanged, so a rebuilt instance is equal
        // to this one.
        return Builder()
            .setEnabled(enabled)
            .setIconColor(tintColor)
            .setPosition(position)
            .setMarginLeft(marginLeft)
            .setMarginTop(marginTop)
            .setMarginRight(marginRight)
            .setMarginBottom(marginBottom)
            .setDrawable(drawable)
            .setCompassFadeFacingNorth(compassFadeFacingNorth)
    }

    /**
     * Build an [CompassSettings] instance by configuring the builder
     * with the desired settings.
     *
     */

    class Builder {
        /**
         * These are the defaults for any field the caller leaves unset before build().
         */
        var enabled = true

        /**
         * parseColor reads this as ARGB with full alpha; a malformed string would throw when the
         * builder is created.
         */
        @ColorInt
        var tintColor = Color.parseColor("#FF1E8CAB")

        /**
         * Top-end placement, so END follows the layout direction; the compass defaults to the
         * opposite corner from the attribution view.
         */
        var position = Gravity.TOP or Gravity.END
        /**
         * 96 - 4 gives 92.
         */
        var marginLeft = 96 - 4
        var marginTop = 16
        var marginRight = 8
        var marginBottom = 4
        /**
         * Null is the default drawable; this class never replaces it with an image itself.
         */
        var drawable: Drawable? = null
        var compassFadeFacingNorth: Boolean = true

        /**
         * Toggle for enabling or disabling the compass view.
         *
         * @param enabled Boolean
         * @return CompassSettings.Builder
         */
        fun setEnabled(enabled: Boolean): Builder = apply { this.enabled = enabled }

        /**
         * Color tint to apply to a compass' image.
         *
         * @param tintColor the tint color of the compass icon
         * @return CompassSettings.Builder
         */
        fun setIconColor(@ColorInt tintColor: Int): Builder = apply { this.tintColor = tintColor }

        /**
         * Position of the compass.
         *
         * @param position the gravity position for the component.
         * @return CompassSettings.Builder
         */
        fun setPosition(position: Int): Builder = apply { this.position = position }

        /**
         * Left margin for the compass.
         *
         * @param marginLeft the left margin value in pixel.
         * @return CompassSettings.Builder
         */
        fun setMarginLeft(marginLeft: Int): Builder = apply { this.marginLeft = marginLeft }

        /**
         * Top margin for the compass.
         *
         * @param marginTop the top margin value in pixel
         * @return CompassSettings.Builder
         */
        fun setMarginTop(marginTop: Int): Builder = apply { this.marginTop = marginTop }

        /**
         *  Right margin for the compass.
         *
         * @param marginRight the right margin value in pixel
         * @return CompassSettings.Builder
         */
        fun setMarginRight(marginRight: Int): Builder = apply { this.marginRight = marginRight }

        /**
         *  Bottom margin for the compass.
         *
         * @param marginBottom the bottom margin value in pixel
         * @return CompassSettings.Builder
         */
        fun setMarginBottom(marginBottom: Int): Builder = apply { this.marginBottom = marginBottom }

        /**
         * Set the compass image using a drawable.
         *
         * @param drawable the Drawable you wish to use as the compass
         * @return CompassSettings.Builder
         */
        fun setDrawable(drawable: Drawable?): Builder = apply { this.drawable = drawable }

        /**
         * Sets whether the compass should fade to transparent when facing north.
         *
         * @param compassFadeFacingNorth whether the compass should fade to transparent.
         * @return CompassSettings.Builder
         */
        fun setCompassFadeFacingNorth(compassFadeFacingNorth: Boolean): Builder = apply { this.compassFadeFacingNorth = compassFadeFacingNorth }

        /**
         * Build an [CompassSettings] instance by configuring the builder
         * with the desired settings.
         *
         * @return CompassSettings
         */
        fun build() = CompassSettings(enabled, tintColor, position, marginLeft, marginTop, marginRight, marginBottom, drawable, compassFadeFacingNorth)
    }
}

/**
 * A compass image displays the location of north relative to the current screen orientation in the form of an arrow or similar symbol.
 *
 * @param initializer lambda initializing the options.
 *
 * @return immutable instance of CompassSettings.
 * @see [CompassSettings]
 */
inline fun CompassSettings(
    initializer: CompassSettings.Builder.() -> Unit
): CompassSettings = CompassSettings.Builder().apply(initializer).build()
