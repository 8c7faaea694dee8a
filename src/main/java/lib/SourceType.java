package lib;

/** The title of the camera capture source: the name of the capture library. */
interface SourceType {
	/**
	 * Implicitly public static final; as a compile-time constant it is inlined into its users.
	 */
	String type = "videoInput";
}
