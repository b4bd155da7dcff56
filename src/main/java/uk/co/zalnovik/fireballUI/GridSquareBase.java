package uk.co.zalnovik.fireballUI;

//Class for holding all info for a particular square in the estate, including what's in the square,
//what is to be displayed, whether highlights etc need to be displayed.

//App must handle all track validation.
public class GridSquareBase
{
	// fixed data 
	public short id = -1;
	public short estateX = -1, estateY = -1;
	
	// auto positioning
	public short gridPosX = -1, gridPosY = -1;
	
	// Temporary data
	public boolean needsRendering;
	public boolean forceRenderLast; // used for making things appear on top, or behind.
	public short forceRenderOrder;
	public short sizeX, sizeY, posX, posY;
	public short baseImageID, floaterImageID, extraImageID, overlayImageID, highlightImageID, customImageID;
	public short baseAlpha, floaterAlpha, extraAlpha, overlayAlpha;
	public short frameAnimOffset = 0;
	public boolean beingAnimated;
	public short floaterTypeID;
	public short floaterShiftX, floaterShiftY;
	public float floaterRotation; // deg clockwise to rotate floater when drawing
	public float floaterRotation_Fixed; // deg to rotate floater when drawing to straighten out. only shift drawing to this angle.

	public float scaleX, scaleY; // for counters.
	public short extraSizeX, extraSizeY, extraShiftX, extraShiftY;		
	public short customSizeX, customSizeY, customShiftX, customShiftY;
	
	public short animStartX, animStartY; // animation data.
	public short animShiftX, animShiftY;

	public static final int SQUARE_TYPE_SPACE = 0; 
	public static final int SQUARE_TYPE_BOARD = 1; 
	public static final int SQUARE_TYPE_BUTTON = 2; 
	public static final int SQUARE_NO_IMAGE = -1;
	// automatically sets data based on estate position. should be done when track is drawn
	public GridSquareBase(short _id, short _gridPosX, short _gridPosY, short _estateX, short _estateY)
	{
		//has fixed data.
		clearGridSquare_Positioning();
		// Temporary state is cleared after positioning. The two clear methods set separate fields,
		// so their order does not matter.
		clearGridSquare_Temporary();
		
		id = _id;
		
		
		estateX = _estateX; // position on estate grid (2x2, 3x3 etc)
		estateY = _estateY;
		
		gridPosX = _gridPosX; // square position on estate grid
		gridPosY = _gridPosY; 
	}
	
	public void clearGridSquare_Positioning()
	{
		// auto gfx layout.
		posX = 0; posY = 0;
		sizeX = 1; sizeY = 1;
		
		
	
		extraSizeX = 1; extraSizeY = 1;
		extraShiftX = 0; extraShiftY = 0; // extra shift for grid.
		customSizeX = 1; customSizeY = 1; // in case we want to draw the square's UI at a size different to that normally placed at.
		customShiftX = 0; customShiftY = 0;
		
			
	}

	/**
	 * Resets the per-render state (images, alphas, animation flags, floater transforms and scale)
	 * to "nothing to draw". It leaves id, estate and grid positions, and position and size data
	 * untouched.
	 */
	public void clearGridSquare_Temporary()
	{
		// Pos and size data is not reset every time.
		
		needsRendering = true;
		
		
		// 255 means fully opaque, so a cleared square draws its layers at full alpha.
		baseAlpha = 255; floaterAlpha = 255; extraAlpha = 255; overlayAlpha = 255; 
		// SQUARE_NO_IMAGE (-1) marks an empty image slot. floaterTypeID shares this sentinel.
		baseImageID = SQUARE_NO_IMAGE; floaterImageID = SQUARE_NO_IMAGE; highlightImageID = SQUARE_NO_IMAGE;
		floaterTypeID = SQUARE_NO_IMAGE;
		extraImageID = SQUARE_NO_IMAGE;
		overlayImageID = SQUARE_NO_IMAGE;
		customImageID = SQUARE_NO_IMAGE;
		
		beingAnimated = false;
		
		forceRenderLast = false; forceRenderOrder = 0;
		frameAnimOffset = 0;
		
		floaterShiftX = 0; floaterShiftY = 0;
		floaterRotation = 0.0f;
		floaterRotation_Fixed = 0.0f;
		
		scaleX = 1.0f; scaleY = 1.0f;
	
	}


}
