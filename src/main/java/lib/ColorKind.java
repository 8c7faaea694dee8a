package lib;

/**
 * What computeProperty stores of a region beside the ImageFactory.selectCell codes: the mask of the merged copies, the merged mask, or the contour.
 */
public interface ColorKind extends CaptureOptions {
	/**
	 * These share a parameter with the selectCell codes, so their numbers must stay apart.
	 */
	int COLOR_MASK_OF_COPIES = 13;
	int COLOR_MERGED_MASK = 14;
	int COLOR_CONTOUR = 15;
}
