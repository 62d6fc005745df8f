package unnamed;

public final class DimensionCache
{
	// Provides the dimensions
	private ChatTab provider;

	// Computed dimensions
	private int[] dimensions;

	// Adjusted copy of the computed dimensions
	private int[] dimensionsCache;

	// Computed areas
	private float[] areas;

	/**
	 * Constructor
	 * 
	 * @param tab
	 *            The dimension provider to delegate to.
	 */
	public DimensionCache(ChatTab tab)
	{
		if (tab == null)
		{
			throw new IllegalArgumentException("provider cannot be null");
		}
		this.provider = tab;
		new Surface(0, 0);
	}

	/**
	 * Clears the computed areas.
	 */
	public final synchronized void clearAreas()
	{
		// Only the areas are cleared; the dimensions stay cached.
		areas = null;
	}

	/**
	 * Clears all computed dimensions and areas. The next call to
	 * {@link #computeDimensions()} will recompute dimensions. The next call to
	 * {@link #computeAreas()} will recompute areas.
	 */
	public final synchronized void clearCache()
	{
		dimensions = null;
		dimensionsCache = null;
		clearAreas();
	}

	/**
	 * Recomputes the areas if necessary, then returns them.
	 * 
	 * @return The computed areas.
	 */
	private synchronized float[] computeAreas()
	{
		if (areas == null)
		{
			computeDimensions();
			areas = new float[5];
			// Area 3 comes from the adjusted dimension 3, so the dimensions must be computed
			// first.
			provider.fillAreas(areas, dimensionsCache[3]);
		}
		return areas;
	}

	/**
	 * Recomputes the dimensions if necessary, then returns the computed
	 * dimensions.
	 * 
	 * @return The computed dimensions.
	 */
	private synchronized int[] computeDimensions()
	{
		if (dimensions == null)
		{
			dimensions = new int[5];
			provider.fillDimensions(dimensions);
			dimensionsCache = new int[5];
			for (int i = 0; i < dimensionsCache.length; i++)
			{
				dimensionsCache[i] = dimensions[i];
			}
			// Example: {10,20,9,100,3} gives width 4, then [0]=12, [1]=24, [2]=4 and [3]=100-9=91.
			// The width is never below 2.
			int width = dimensions[2] >> 1;
			if (width < 2)
			{
				width = 2;
			}
			dimensionsCache[0] += (width >> 1);
			dimensionsCache[1] += dimensionsCache[4] + 1;
			dimensionsCache[2] = width;
			dimensionsCache[3] -= ((dimensionsCache[4] + 1) << 1) + 1;
			// This tests the already adjusted x. An odd x widens the result by one.
			if ((dimensionsCache[0] & 1) == 1)
			{
				dimensionsCache[2]++;
			}
		}
		return dimensions;
	}

	/**
	 * Computes the dimensions if necessary, then returns the adjusted copy of
	 * them.
	 * 
	 * @return The cached dimensions.
	 */
	private synchronized int[] getCachedDimensions()
	{
		computeDimensions();
		return dimensionsCache;
	}

	/**
	 * Returns a uncached dimension from the computed dimensions.
	 * 
	 * @param which
	 *            The index of the determined dimension to return.
	 * @return The value of the determined dimension.
	 * @exception IllegalArgumentException
	 *                if <code>which</code> is negative or greater than 4.
	 * @see #computeDimensions()
	 */
	public final int getDimension(int which) throws IllegalArgumentException
	{
		int r = 0;
		try
		{
			// Valid indexes are 0 to 4; any other index is rethrown as IllegalArgumentException.
			r = computeDimensions()[which];
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IllegalArgumentException("no such dimension property");
		}
		return r;
	}

	/**
	 * Returns a cached dimension.
	 * 
	 * @param which
	 *            The index of the computed cache dimension to obtain.
	 * @return The value of the cached dimension.
	 * @exception IllegalArgumentException
	 *                if <code>which</code> is negative or greater than 4.
	 * @see #getCachedDimensions()
	 */
	public final int getCachedDimension(int which) throws IllegalArgumentException
	{
		int r = 0;
		try
		{
			r = getCachedDimensions()[which];
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IllegalArgumentException("no such dimension property");
		}
		return r;
	}

	/**
	 * Returns a computed area.
	 * 
	 * @param which
	 *            The index in the computed area to return.
	 * @return The computed area.
	 * @exception IllegalArgumentException
	 *                if <code>which</code> is negative or greater than 4.
	 * @see #computeAreas()
	 */
	public final float getArea(int which) throws IllegalArgumentException
	{
		float r = 0;
		try
		{
			r = computeAreas()[which];
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IllegalArgumentException("no such area property");
		}
		return r;
	}
}
