/**
 * The device's own properties, read from the host's system properties and, failing those, the
 * MIDlet's application properties.
 */
public final class DeviceInfo {

    /**
     * Static and replaced by each new DeviceInfo, so the latest connection is the one read; before
     * any exists, only system properties count.
     */
    private static XConnection midlet;

    public DeviceInfo(XConnection connection) {
        midlet = connection;
    }

    private static String read(String key) {
        String value = System.getProperty(key);
        if (value == null && midlet != null) {
            value = midlet.getAppProperty(key);
        }
        // A key unknown to both sources gives "", never null.
        return value == null ? "" : value;
    }

    /**
     * The first count of the platform, locale and configuration names; at least one.
     */
    public static String[] getCodes(int count) {
        String[] keys = {"microedition.platform", "microedition.locale", "microedition.configuration"};
        // count is clamped to 1..3: getCodes(0) gives one code, getCodes(5) gives three.
        String[] codes = new String[Math.max(1, Math.min(count, keys.length))];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = read(keys[i]);
        }
        return codes;
    }

    public static String getDeviceId() {
        return read("com.nokia.mid.imei");
    }

    public static String getSubscriberId() {
        return read("com.nokia.mid.imsi");
    }

    public static String getNetworkId() {
        return read("com.nokia.mid.networkid");
    }

    public static String getSimId() {
        return read("com.nokia.mid.cellid");
    }

    public static String getHardwareId() {
        return read("microedition.platform");
    }

    public static String[] getDeviceCodes() {
        return getCodes(3);
    }
}
