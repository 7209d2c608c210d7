// Stand-in for the support library's android.support.v8.renderscript.RenderScript (RenderScript is
// native and not served): a plain context object; the blur runs in Java (ScriptIntrinsicBlur).
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing native to release here; the app releases what it creates, as with the real one. */
    public void destroy() {
    }
}
