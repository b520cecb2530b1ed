package ai.garvevel.maps.extension.compose.internal

/**
 * Top of one map's node tree; each MapApplier has its own.
 */
internal class RootMapNode : MapNode()
