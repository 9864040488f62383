// Stand-in for the xray core controller (libv2ray), which no registry serves. It moves no traffic:
// startLoop reads the config it is given and runs until stopLoop, and measureDelay opens a TCP
// connection to the proxy server that the running config names.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class CoreController {
    private final CoreCallbackHandler handler;
    private JSONObject server;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        if (running) throw new IllegalStateException("core is already running");
        server = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        running = true;
        handler.startup();
    }

    public boolean getIsRunning() {
        return running;
    }

    public void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    /** No traffic passes through this stand-in, so there are no figures to report. */
    public String queryAllOutboundTrafficStats() {
        return "";
    }

    /** Milliseconds to reach the proxy server over TCP, or -1 when nothing answers there. */
    public long measureDelay(String url) throws Exception {
        if (!running) return -1;
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 5000);
            return (System.nanoTime() - start) / 1_000_000;
        } catch (java.io.IOException unreachable) {
            return -1;
        }
    }
}
