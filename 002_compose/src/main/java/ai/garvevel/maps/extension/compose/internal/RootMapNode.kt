package ai.garvevel.maps.extension.compose.internal

/**
 * Shared singleton node with no state of its own, used as the top of the node tree.
 */
internal object RootMapNode : MapNode()
