package lib;

/**
 * Tells whether the server is meant to be reachable from outside; UPnP discovery maps nothing
 * when it is not.
 */
public interface PortVisibility {
	/**
	 * False makes UPnP discovery map no port.
	 */
	boolean isVisible();
}
