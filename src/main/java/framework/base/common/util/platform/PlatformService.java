package framework.base.common.util.platform;

/**
 * What the platform tells about this device.
 */
public interface PlatformService {
    /**
     * Stays the same for this device and app install.
     */
    String getDeviceId();
}
