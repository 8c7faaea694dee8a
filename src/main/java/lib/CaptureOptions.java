/*
 * Option codes shared through ExtendedOptions; runTimedCapture treats SLOT_ZERO as its
 * single-match mode.
 */
package lib;

/**
 * Option values, the codes of ImageFactory.selectCell.
 */
@Meta(id = 98002)
public interface CaptureOptions {
	/**
	 * Any other value sends runTimedCapture down the collect-and-query path.
	 */
	@Meta(id = 980021)
	int SLOT_ZERO = 0;
	@Meta(id = 980022)
	int SLOT_ONE = 1;
	@Meta(id = 980026)
	int SLOT_FIVE = 5;
	@Meta(id = 980027)
	int SLOT_SIX = 6;
	@Meta(id = 980028)
	int SLOT_EIGHT = 7;
	@Meta(id = 980029)
	int SLOT_EIGHT_ALT = 8;
	@Meta(id = 9800291)
	int SLOT_NINE = 9;
	@Meta(id = 9800292)
	int SLOT_TEN = 10;
	@Meta(id = 9800293)
	int SLOT_ELEVEN = 11;
	@Meta(id = 9800294)
	int SLOT_TWELVE = 12;
}
