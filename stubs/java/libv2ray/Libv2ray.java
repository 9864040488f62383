// Stand-in for the xray core library's entry points (libv2ray), which no registry serves.
package libv2ray;

public abstract class Libv2ray {
    static String assetsPath = "";
    static String key = "";

    public static void initCoreEnv(String path, String xudpKey) {
        assetsPath = path;
        key = xudpKey;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
