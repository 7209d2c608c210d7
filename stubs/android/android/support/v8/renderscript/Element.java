// Stand-in for android.support.v8.renderscript.Element: only U8_4 (ARGB pixels), the one kind the
// Java blur handles.
package android.support.v8.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
