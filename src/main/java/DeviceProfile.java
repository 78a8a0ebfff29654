/**
 * Lazily builds one shared profile from the connection given on the first request, filling its
 * fields through DeviceInfo and a few fixed codes, and answers permission queries through
 * isAllowed.
 */
public final class DeviceProfile {

    private static DeviceProfile instance;
    private String[] codes;
    private String primaryCode;
    private String productCode;
    private String regionCode;
    private String deviceId;
    private String subscriberId;
    private String networkId;
    private String simId;
    private String hardwareId;
    private String modelCode;
    public String version;
    public String channel;
    private String[] primaryChannels = new String[]{"06", "03", "02", "04", "01", "15"};
    private String[] channelCodes = new String[]{"01", "02", "03", "04", "05", "06"};
    private DeviceInfo deviceInfo;
    private String[] deviceCodes;
    /**
     * instance is set before DeviceInfo is built, so if DeviceInfo or initialize throws, the
     * half-filled profile is still cached; the exception is printed, not rethrown.
     */
    private DeviceProfile(XConnection connection) {
        instance = this;
        try {
            this.deviceInfo = new DeviceInfo(connection);
            this.initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * primaryCode is the first element of getCodes(2), so that array must not be empty; the
     * product, region and model codes are fixed literals.
     */
    private void initialize() {
        this.codes = DeviceInfo.getCodes(2);
        this.primaryCode = this.codes[0];
        this.productCode = "58";
        this.regionCode = "032";
        this.deviceId = DeviceInfo.getDeviceId();
        this.subscriberId = DeviceInfo.getSubscriberId();
        this.networkId = DeviceInfo.getNetworkId();
        this.simId = DeviceInfo.getSimId();
        this.hardwareId = DeviceInfo.getHardwareId();
        this.modelCode = "Z600";
        this.deviceCodes = DeviceInfo.getDeviceCodes();
    }

    /**
     * Only the first call's connection is used; later calls ignore their argument and return the
     * cached profile.
     */
    public static DeviceProfile getInstance(XConnection connection) {
        if (instance == null) {
            instance = new DeviceProfile(connection);
        }
        return instance;
    }

    /**
     * Returns true for every argument; no parameter or field is read.
     */
    public final boolean isAllowed(byte sourceIndex, int productIndex, String sessionCode, int platformIndex) {
        return true;
    }
}
