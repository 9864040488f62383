// Stand-in for the xray core library's callback interface (libv2ray), which no registry serves.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
