package lib;

/**
 * What measure computes of an image, region, grid or rectangle.
 */
public interface MeasureKind {
	/**
	 * Callers pass these numbers; renumbering changes what existing calls compute.
	 */
	int MEASURE_ID = 0;
	int MEASURE_CENTER = 1;
	int MEASURE_CENTROID = 2;
	int MEASURE_AREA = 3;
	int MEASURE_SCORE = 4;
	int MEASURE_LEFT = 5;
	int MEASURE_RIGHT = 6;
	int MEASURE_TOP = 7;
	int MEASURE_BOTTOM = 8;
	int MEASURE_SIZE = 9;
}
