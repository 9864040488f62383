/*
 * Decides whether a connection works by fetching fixed endpoints through a caller-supplied Probe.
 * The video-app path needs three sequential fetches to succeed, and every other app needs one.
 */
package tv.elvirex.testvpn;

final class ConnectionCheck {
    private static final String[] YOUTUBE = {
            "https://www.youtube.com/tv",
            "https://i.ytimg.com/vi/M7lc1UVf-VE/mqdefault.jpg",
            "https://redirector.googlevideo.com/generate_204"
    };

    interface Probe { long fetch(String url) throws Exception; }

    static boolean youtubeApp(String packageName) {
        return "com.google.android.youtube.tv".equals(packageName)
                || "com.google.android.youtube".equals(packageName)
                || "org.smarttube.stable".equals(packageName)
                || "org.smarttube.beta".equals(packageName);
    }

    // A negative fetch result means the endpoint could not be reached.
    static boolean works(boolean youtube, Probe probe) throws Exception {
        if (!youtube) {
            return probe.fetch("https://www.gstatic.com/generate_204") >= 0;
        }
        for (String endpoint : YOUTUBE) {
            // Stops at the first failed endpoint or as soon as the thread is interrupted,
            // reporting failure in both cases.
            if (Thread.currentThread().isInterrupted() || probe.fetch(endpoint) < 0) return false;
        }
        return true;
    }
}
