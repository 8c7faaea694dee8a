package lib;

/**
 * What applyMorphology keeps of a region item: isolated or connected points, covered points, the centroid, or the dominant side.
 */
public interface MorphKind {
	/**
	 * Callers pass these numbers; renumbering changes what existing calls keep.
	 */
	int MORPH_ISOLATED = 0;
	int MORPH_CONNECTED = 1;
	int MORPH_UNCOVERED = 2;
	int MORPH_COVERED = 3;
	int MORPH_CENTROID = 4;
	int MORPH_SIDE = 5;
}
