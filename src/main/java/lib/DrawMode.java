/*
 * Mode codes 0 to 2 for the search and mask-building switches in CaptureLoop.
 */
package lib;

@Meta(id = 980600)
public interface DrawMode {
	@Meta(id = 980601)
	int MODE_PLAIN = 0;
	@Meta(id = 980602)
	int MODE_BLEND = 1;
	@Meta(id = 980603)
	int MODE_OVERLAY = 2;
}
