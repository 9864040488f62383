// Stand-in for the gomobile runtime class of the xray core library (libv2ray), which no registry
// serves. It only keeps the application context that the core would use.
package go;

import android.content.Context;

public abstract class Seq {
    static Context context;

    public static void setContext(Context value) {
        context = value;
    }
}
