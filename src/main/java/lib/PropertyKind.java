package lib;

/**
 * What getObjectProperty stores of one region item.
 */
public interface PropertyKind {
	/**
	 * Callers pass these numbers; renumbering changes what existing calls store.
	 */
	int PROPERTY_COPY = 0;
	int PROPERTY_RECT = 1;
	int PROPERTY_CENTER = 2;
	int PROPERTY_CENTROID = 3;
	int PROPERTY_OUTLINE = 4;
	int PROPERTY_CONTOUR = 5;
	int PROPERTY_AREA = 6;
	int PROPERTY_SCORE = 7;
}
