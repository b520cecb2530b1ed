package ai.garvevel.maps.extension.compose

/**
 * Marks composables that only work inside a map's content, where the applier is a MapApplier.
 */
annotation class GarveVelMapComposable
