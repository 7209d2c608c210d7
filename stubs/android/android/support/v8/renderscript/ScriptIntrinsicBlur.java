// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur: a box blur of the given radius
// (rounded to whole pixels), one horizontal and one vertical pass, edges clamped, done in Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /** Like the real one, accepts only 0 < radius <= 25. */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** Nothing native to release here. */
    public void destroy() {
    }

    public void forEach(Allocation output) {
        int width = input.type.width, height = input.type.height, r = Math.round(radius);
        int[] rows = new int[input.pixels.length];
        blur(input.pixels, rows, height, width, width, 1, r);
        blur(rows, output.pixels, width, height, 1, width, r);
    }

    /** Box-blurs each of `lines` lines of `length` pixels; lineStep and pixelStep index into the arrays. */
    private static void blur(int[] source, int[] target, int lines, int length, int lineStep, int pixelStep, int r) {
        int count = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int[] sum = new int[4];
            for (int i = -r; i <= r; i++) {
                add(sum, source[base + clamp(i, length) * pixelStep], 1);
            }
            for (int i = 0; i < length; i++) {
                target[base + i * pixelStep] = (sum[0] / count) << 24 | (sum[1] / count) << 16 | (sum[2] / count) << 8 | sum[3] / count;
                add(sum, source[base + clamp(i + r + 1, length) * pixelStep], 1);
                add(sum, source[base + clamp(i - r, length) * pixelStep], -1);
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign) {
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * ((pixel >> 16) & 0xFF);
        sum[2] += sign * ((pixel >> 8) & 0xFF);
        sum[3] += sign * (pixel & 0xFF);
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
