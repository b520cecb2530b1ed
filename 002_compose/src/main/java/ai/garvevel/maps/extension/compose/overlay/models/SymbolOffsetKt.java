package ai.garvevel.maps.extension.compose.overlay.models;

import org.jetbrains.annotations.NotNull;

public final class SymbolOffsetKt {
	@NotNull
	public static final Float[] toNBMapOffset(@NotNull SymbolOffset symbolOffset) {
		Float X = symbolOffset.getX();
		Float Y = symbolOffset.getY();
		return new Float[]{X, Y};
	}
}
