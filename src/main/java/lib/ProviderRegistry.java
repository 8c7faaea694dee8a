package lib;

/**
 * Hands the script commands their capture source: the camera named by the setting
 * script.device (or the first device listed), opened once with the options of script.options.
 */
final class ProviderRegistry {
    private static CaptureSource source;

    private ProviderRegistry() {
    }

    /**
     * Synchronized so two callers cannot both open the device; later calls share the same source.
     */
    static synchronized CaptureSource getSession() {
        if (source == null) {
            CaptureSource camera = new CameraSource();
            String device = (String) ConfigStore.getValue("script", "device", null);
            String options = (String) ConfigStore.getValue("script", "options", "");

            if (device == null) {
                String[] devices = camera.listDevices();

                // No configured device and none listed fails before anything is opened.
                if (devices.length == 0) {
                    throw new IllegalStateException("no capture device");
                }

                device = devices[0];
            }

            int status = camera.open(device, options);

            // A negative status fails and leaves source null, so the next call tries again.
            if (status < 0) {
                throw new IllegalStateException("capture device " + device + ": " + status);
            }

            // Only a source that opened is kept.
            source = camera;
        }

        return source;
    }

    /**
     * Closes the open capture source; the next getSession opens it again.
     */
    static synchronized void close() {
        if (source != null) {
            source.close();
            source = null;
        }
    }
}
