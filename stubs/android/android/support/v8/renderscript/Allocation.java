// Stand-in for android.support.v8.renderscript.Allocation: ARGB pixels in a Java array.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /** Nothing native to release here. */
    public void destroy() {
    }

    /** Writes into the bitmap only if it is mutable and of the same size; otherwise leaves it as it is. */
    public void copyTo(Bitmap bitmap) {
        if (bitmap.isMutable() && bitmap.getWidth() == type.width && bitmap.getHeight() == type.height) {
            bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
        }
    }
}
