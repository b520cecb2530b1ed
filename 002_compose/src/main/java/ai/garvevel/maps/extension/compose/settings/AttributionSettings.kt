package ai.garvevel.maps.extension.compose.settings

import android.graphics.Color
import android.os.Parcelable
import android.view.Gravity
import androidx.annotation.ColorInt
import kotlinx.parcelize.Parcelize
import java.util.Objects

/**
 * An attribution icon is used to provide information about the map data's provider
 * and allows you to modify the default settings.
 *
 */
@Parcelize
data class AttributionSettings private constructor(
    /**
     * Toggle for enabling or disabling the attribution view.
     *
     */
    val enabled: Boolean,
    /**
     * Set the tint color of the attribution icon using an `Int`
     *
     */
    @ColorInt val tintColor: Int,
    /**
     * Position of the attribution view.
     *
     */
    val position: Int,
    /**
     * Left margin for the attribution view.
     *
     */
    val marginLeft: Int,
    /**
     * Top margin for the attribution view.
     *
     */
    val marginTop: Int,
    /**
     * Right margin for the attribution view.
     *
     */
    val marginRight: Int,
    /**
     * Bottom margin for the attribution view.
     *
     */
    val marginBottom: Int,
    /**
     * Enable map attribution clicking so a user can be directed to the attribution dialog or website.
     *
     */
    val clickable: Boolean
) : Parcelable {

    /**
     * The string is a trimIndent raw literal, so it spans three lines, and it labels tintColor as
     * iconColor to match the builder setter name.
     */
    override fun toString(): String {
        return """AttributionSettings(enabled=$enabled, iconColor=$tintColor,
      position=$position, marginLeft=$marginLeft, marginTop=$marginTop, marginRight=$marginRight,
      marginBottom=$marginBottom, clickable=$clickable)""".trimIndent()
    }

    /**
     * Equality compares every constructor field, so two instances built with the same builder
     * values are equal even when created separately.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so an instance of any other type, or null, is never
        // equal.
        if (javaClass != other?.javaClass) return false
        other as AttributionSettings
        return enabled == other.enabled && tintColor == other.tintColor && position == other.position &&
            marginLeft == other.marginLeft &&
            marginTop == other.marginTop &&
            marginRight == other.marginRight &&
            marginBottom == other.marginBottom && clickable == other.clickable
    }

    /**
     * The hash covers the same eight fields that equals compares, so equal instances always hash
     * alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(enabled, tintColor, position, marginLeft, marginTop, marginRight, marginBottom, clickable)
    }

    /**
     * Return a new [Builder] to create a [AttributionSettings] object.
     *
     * @return AttributionSettings.Builder
     * @see [AttributionSettings]
     */
    fun toBuilder(): Builder {
        // This copies every field back into a fresh Builder, so build() on the result gives an
        // instance equal to this one.
        return Builder()
            .setEnabled(enabled)
            .setIconColor(tintColor)
            .setPosition(position)
            .setMarginLeft(marginLeft)
            .setMarginTop(marginTop)
            .setMarginRight(marginRight)
            .setMarginBottom(marginBottom)
            .setClickable(clickable)
    }

    /**
     * Build an [AttributionSettings] instance by configuring the builder
     * with the desired settings.
     *
     */
    class Builder {
        /**
         * These are the defaults for any field the caller leaves unset before build().
         */
        var enabled = true
        /**
         * parseColor reads this as ARGB with full alpha; a malformed string would throw at builder
         * creation, not at build().
         */
        var tintColor = Color.parseColor("#FF1E8CAB")
        /**
         * Bottom-start placement, so START follows the layout direction instead of always meaning
         * left.
         */
        var position = Gravity.BOTTOM or Gravity.START
        /**
         * 96 + 2 gives 98, which leaves space at the bottom-start corner before the attribution
         * view.
         */
        var marginLeft = 96 + 2
        var marginTop = 4
        var marginRight = 4
        var marginBottom = 32
        var clickable = true

        /**
         * Toggle for enabling or disabling the attribution view.
         *
         * @param enabled Boolean
         * @return AttributionSettings.Builder
         */
        fun setEnabled(enabled: Boolean): Builder = apply { this.enabled = enabled }

        /**
         * Set the tint color of the attribution icon using an `Int`
         *
         * @param tintColor the tint color of the attribution icon
         * @return AttributionSettings.Builder
         */
        fun setIconColor(@ColorInt tintColor: Int): Builder = apply { this.tintColor = tintColor }

        /**
         * Position of the attribution view.
         *
         * @param position the gravity position for the component.
         * @return AttributionSettings.Builder
         */
        fun setPosition(position: Int): Builder = apply { this.position = position }

        /**
         * Left margin for the attribution view.
         *
         * @param marginLeft the left margin value in pixel.
         * @return AttributionSettings.Builder
         */
        fun setMarginLeft(marginLeft: Int): Builder = apply { this.marginLeft = marginLeft }

        /**
         * Top margin for the attribution view.
         *
         * @param marginTop the top margin value in pixel
         * @return AttributionSettings.Builder
         */
        fun setMarginTop(marginTop: Int): Builder = apply { this.marginTop = marginTop }

        /**
         *  Right margin for the attribution view.
         *
         * @param marginRight the right margin value in pixel
         * @return AttributionSettings.Builder
         */
        fun setMarginRight(marginRight: Int): Builder = apply { this.marginRight = marginRight }

        /**
         *  Bottom margin for the attribution view.
         *
         * @param marginBottom the bottom margin value in pixel
         * @return AttributionSettings.Builder
         */
        fun setMarginBottom(marginBottom: Int): Builder = apply { this.marginBottom = marginBottom }

        /**
         * Enable map attribution clicking so a user can be directed to the attribution dialog or website.
         *
         * @param clickable Boolean
         * @return AttributionSettings.Builder
         */
        fun setClickable(clickable: Boolean): Builder = apply { this.clickable = clickable }

        /**
         * Build an [AttributionSettings] instance by configuring the builder
         * with the desired settings.
         *
         * @return AttributionSettings
         */
        fun build() = AttributionSettings(enabled, tintColor, position, marginLeft, marginTop, marginRight, marginBottom, clickable)
    }
}

/**
 * An attribution icon is used to provide information about the map data's provider
 * and allows you to modify the default settings.
 *
 * @param initializer lambda initializing the options.
 *
 * @return immutable instance of AttributionSettings.
 * @see [AttributionSettings]
 */
inline fun AttributionSettings(
    initializer: AttributionSettings.Builder.() -> Unit
): AttributionSettings = AttributionSettings.Builder().apply(initializer).build()
