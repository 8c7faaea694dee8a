package lib;

/**
 * Which items filterRegions removes: by size against width/height, by intersection with the others (grown by width/height).
 */
public interface FilterKind {
	/**
	 * 0 keeps every item; the other codes are passed as plain ints, so their values must stay
	 * fixed.
	 */
	int FILTER_NONE = 0;
	int FILTER_NARROWER_OR_SHORTER = 1;
	int FILTER_WIDER_OR_TALLER = 2;
	int FILTER_NARROWER_AND_SHORTER = 3;
	int FILTER_WIDER_AND_TALLER = 4;
	int FILTER_EQUAL_SIZE = 5;
	int FILTER_OTHER_SIZE = 6;
	int FILTER_TALLER = 7;
	int FILTER_INTERSECTING = 8;
	int FILTER_NOT_INTERSECTING_ALL = 9;
}
