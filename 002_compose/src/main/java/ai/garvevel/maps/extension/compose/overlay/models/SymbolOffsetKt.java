/*
 * Converts a SymbolOffset into a two-element Float array.
 */
package ai.garvevel.maps.extension.compose.overlay.models;

import org.jetbrains.annotations.NotNull;

public final class SymbolOffsetKt {
	@NotNull
	public static final Float[] toNBMapOffset(@NotNull SymbolOffset symbolOffset) {
		// Index 0 holds x and index 1 holds y.
		return new Float[]{symbolOffset.getX(), symbolOffset.getY()};
	}
}
