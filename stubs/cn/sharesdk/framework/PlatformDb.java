// Stand-in for ShareSDK's PlatformDb: the stand-in account of one platform.
package cn.sharesdk.framework;

public class PlatformDb {
    private final String platformName;

    PlatformDb(String platformName) {
        this.platformName = platformName;
    }

    /**
     * These are fixed values, while the library returns the stored account's data.
     */
    public String getUserName() {
        return platformName + " User";
    }

    public String getUserId() {
        return platformName.toLowerCase() + "-standin-1";
    }

    public String getUserIcon() {
        return "";
    }

    public String getUserGender() {
        return "m";
    }
}
