/*
 * Holds an immutable pair of grid coordinates; toString prints them as (x,y), for example (3,7).
 */
package app.codec.tile;

/**
 * The position of a tile in the tile grid: column x and row y.
 */
public final class TileIndex {
	public final int x;
	public final int y;

	public TileIndex(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
