/*
 * Adds codes 2 to 4, 13 and 14 to CaptureOptions; runTimedCapture offers the combined set as vm
 * choices.
 */
package lib;

@Meta(id = 98003)
public interface ExtendedOptions extends CaptureOptions {
	@Meta(id = 980023)
	int SLOT_TWO = 2;
	@Meta(id = 980024)
	int SLOT_THREE = 3;
	@Meta(id = 980025)
	int SLOT_FOUR = 4;
	@Meta(id = 9800251)
	int SLOT_THIRTEEN = 13;
	@Meta(id = 9800252)
	int SLOT_FOURTEEN = 14;
}
