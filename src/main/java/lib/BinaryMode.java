/*
 * Off and on values, 0 and 1, offered as choices for write parameters.
 */
package lib;

@Meta(id = 98001)
public interface BinaryMode {
	@Meta(id = 980011)
	int FLAG_OFF = 0;
	@Meta(id = 980012)
	int FLAG_ON = 1;
}
