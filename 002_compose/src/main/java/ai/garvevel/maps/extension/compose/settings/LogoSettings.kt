/*
 * Holds the logo options for the map (visibility, gravity, four margins and an optional resource
 * id) as an immutable Parcelable value built through a mutable Builder. Values flow from the
 * Builder's setters into build(), and toBuilder() and copy go back from an instance to a new one.
 * equals and hashCode both cover all seven fields, so two separately built instances with the same
 * values compare equal and hash alike. The top-level LogoSettings function runs a configuration
 * lambda on a fresh Builder and builds the result.
 */
package ai.garvevel.maps.extension.compose.settings

import android.os.Parcelable
import android.view.Gravity
import java.util.Objects
import kotlinx.parcelize.Parcelize

/**
 * LogoSettings is a class for configuring the logo on a GarvevelMap.
 */
@Parcelize
class LogoSettings private constructor(
    val enabled: Boolean,
    val position: Int,
    val marginLeft: Int,
    val marginTop: Int,
    val marginRight: Int,
    val marginBottom: Int,
    val logoResourceId: Int?
) : Parcelable {

    /**
     * Mutable staging area; every property can be set directly or through a chainable setter that
     * returns this same Builder.
     */
    class Builder {

        public var enabled: Boolean = true

        /**
         * Gravity flags are combined bitwise, so the default places the logo in the bottom,
         * start-side corner.
         */
        public var position: Int = Gravity.BOTTOM or Gravity.START

        /**
         * The default margins are not symmetric: 32 on the left and bottom, 4 on the top and
         * right.
         */
        public var marginLeft: Int = 32

        public var marginTop: Int = 4

        public var marginRight: Int = 4

        public var marginBottom: Int = 32

        public var resourceId: Int? = null

        public fun setEnabled(enabled: Boolean): Builder = apply { this.enabled = enabled }

        public fun setPosition(position: Int): Builder = apply { this.position = position }

        public fun setMarginLeft(marginLeft: Int): Builder = apply { this.marginLeft = marginLeft }

        public fun setMarginTop(marginTop: Int): Builder = apply { this.marginTop = marginTop }

        public fun setMarginRight(marginRight: Int): Builder = apply { this.marginRight = marginRight }

        public fun setMarginBottom(marginBottom: Int): Builder =
            apply { this.marginBottom = marginBottom }

        public fun setResourceId(resourceId: Int?): Builder = apply { this.resourceId = resourceId }

        /**
         * Copies the current values into a new instance, so the same Builder can be changed and
         * built again without altering instances already built.
         */
        public fun build(): LogoSettings = LogoSettings(
            enabled = enabled,
            position = position,
            marginLeft = marginLeft,
            marginTop = marginTop,
            marginRight = marginRight,
            marginBottom = marginBottom,
            logoResourceId = resourceId,
        )
    }

    override fun toString(): String {
        // The raw string keeps its line breaks, so the result spans three lines.
        return """LogoSettings(enabled=$enabled,
      position=$position, marginLeft=$marginLeft, marginTop=$marginTop, marginRight=$marginRight,
      marginBottom=$marginBottom, logoResourceId=$logoResourceId)""".trimIndent()
    }

    /**
     * Equality needs the same runtime class and all seven fields equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives a null class here, so comparing with null returns false without a
        // cast.
        if (javaClass != other?.javaClass) return false
        other as LogoSettings
        return enabled == other.enabled &&
            position == other.position &&
            marginLeft == other.marginLeft &&
            marginTop == other.marginTop &&
            marginRight == other.marginRight &&
            marginBottom == other.marginBottom &&
            logoResourceId == other.logoResourceId
    }

    override fun hashCode(): Int {
        // Hashes the same seven fields that equals compares; a null logoResourceId is still
        // hashed, so equal instances always share a hash.
        return Objects.hash(
            enabled,
            position,
            marginLeft,
            marginTop,
            marginRight,
            marginBottom,
            logoResourceId
        )
    }

    /**
     * Convert this setting to a new [LogoSettings.Builder] with the same configuration.
     */
    public fun toBuilder(): Builder {
        // A round trip through toBuilder().build() gives an instance equal to this one.
        return Builder()
            .setEnabled(enabled)
            .setPosition(position)
            .setMarginLeft(marginLeft)
            .setMarginTop(marginTop)
            .setMarginRight(marginRight)
            .setMarginBottom(marginBottom)
            .setResourceId(logoResourceId)
    }

    /**
     * Every argument is required, so callers must restate unchanged fields; a new instance is
     * returned even when all values match.
     */
    public fun copy(
        enabled: Boolean,
        position: Int,
        marginLeft: Int,
        marginTop: Int,
        marginRight: Int,
        marginBottom: Int,
        logoResourceId: Int?
    ): LogoSettings {
        return LogoSettings(
            enabled,
            position,
            marginLeft,
            marginTop,
            marginRight,
            marginBottom,
            logoResourceId
        )
    }
}

/**
 * Construct a [LogoSettings] with the given [initializer].
 */
public inline fun LogoSettings(initializer: LogoSettings.Builder.() -> Unit): LogoSettings {
    // For example, LogoSettings { enabled = false } keeps every other Builder default and only
    // hides the logo.
    return LogoSettings.Builder().apply(initializer).build()
}
