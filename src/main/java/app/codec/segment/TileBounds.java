package app.codec.segment;

import app.codec.tile.TileIndex;

/**
 * Class representing a tile bounds.
 */
public final class TileBounds {
	/**
	 * The tile upper-left `x` coordinate.
	 */
	public int upperLeftX;

	/**
	 * The tile upper-left `y` coordinate.
	 */
	public int upperLeftY;

	/**
	 * The tile width.
	 */
	public int width;

	/**
	 * The tile height.
	 */
	public int height;

	/**
	 * The index
	 */
	public final TileIndex index;

	/**
	 * Constructor
	 * 
	 * @param i an index component (passed second to the index)
	 * @param j an index component (passed first to the index)
	 */
	public TileBounds(int i, int j) {
		// The index receives j first and i second, the reverse of the constructor's order. Keep
		// this when changing either signature, or the index components swap.
		index = new TileIndex(j, i);
	}

	/**
	 * Describe bounds
	 * 
	 * @return description
	 */
	public final String describeBounds() {
		// Fields are public and mutable, so the text shows their values at call time.
		return "ulx=" + upperLeftX + ",uly=" + upperLeftY + ",w=" + width + ",h=" + height;
	}

	@Override
	public final String toString() {
		return describeBounds() + ",idx=" + index;
	}
}
