/*
 * Names the seeding steps; ordinal and compareTo follow declaration order, S0 first.
 */
package ai.garvevel.maps.regionaloffline.ambient.seeder

enum class AmbientSeederStep {
    S0_PLAN,
    S1_STYLE,
    S2_REGION_WARM,
    S3_GLYPH_HTTP,
    S4_SPRITE_RATIO,
    S5_VERIFY,
}
