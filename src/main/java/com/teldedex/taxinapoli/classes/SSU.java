/*
 * Static helpers: lenient JSON getters that swallow every exception and return a fallback, a
 * stream-to-string reader, a RenderScript blur and a quoting joiner. The object getters fall back
 * to a new empty JSONObject or JSONArray, the string getters to "", and the number getters to
 * their type's MAX_VALUE. Callers must therefore test for those sentinels rather than catch an
 * exception.
 */
package com.teldedex.taxinapoli.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSU {

	/**
	 * A missing key, a non-object value or a null source all yield a fresh empty object, so
	 * chained lookups never meet null.
	 */
	public static JSONObject ifsetJSONObject(JSONObject source, String key) {
		JSONObject result;
		try {
			result = source.getJSONObject(key);
		} catch(Exception e) {
			result = new JSONObject();
		}
		return result;
	}

	public static JSONObject ifsetJSONObject(JSONArray source, int index) {
		JSONObject result;
		try {
			result = source.getJSONObject(index);
		} catch(Exception e) {
			result = new JSONObject();
		}
		return result;
	}

	public static JSONArray ifsetJSONArray(JSONObject source, String key) {
		JSONArray result;
		try {
			result = source.getJSONArray(key);
		} catch(Exception e) {
			result = new JSONArray();
		}
		return result;
	}

	public static JSONArray ifsetJSONArray(JSONArray source, int index) {
		JSONArray result;
		try {
			result = source.getJSONArray(index);
		} catch(Exception e) {
			result = new JSONArray();
		}
		return result;
	}

	public static String ifsetString(JSONObject source, String key) {
		String result = "";
		try {
			// A missing key throws in get and is caught; an explicit JSON null maps to "" instead
			// of going to getString.
			result = (source.get(key) != JSONObject.NULL)? source.getString(key) : "";
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static String ifsetString(JSONArray source, int index) {
		String result = "";
		try {
			result = (source.get(index) != JSONObject.NULL)? source.getString(index) : "";
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static int ifsetInteger(JSONObject source, String key) {
		// Integer.MAX_VALUE marks absence or a value getInt rejects; a stored MAX_VALUE cannot be
		// told apart from it.
		int result = Integer.MAX_VALUE;
		try {
			result = source.getInt(key);
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static int ifsetInteger(JSONArray source, int index) {
		int result = Integer.MAX_VALUE;
		try {
			result = source.getInt(index);
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static long ifsetLong(JSONObject source, String key) {
		long result = Long.MAX_VALUE;
		try {
			result = source.getLong(key);
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static long ifsetLong(JSONArray source, int index) {
		long result = Long.MAX_VALUE;
		try {
			result = source.getLong(index);
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static double ifsetDouble(JSONObject source, String key) {
		double result = Double.MAX_VALUE;
		try {
			result = source.getDouble(key);
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static double ifsetDouble(JSONArray source, int index) {
		double result = Double.MAX_VALUE;
		try {
			result = source.getDouble(index);
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static float ifsetFloat(JSONObject source, String key) {
		float result = Float.MAX_VALUE;
		try {
			// The value is read as a double and then narrowed; a value beyond float range becomes
			// infinity, not the MAX_VALUE fallback.
			result = Double.valueOf(source.getDouble(key)).floatValue();
		} catch(Exception e) {
			;
		}
		return result;
	}

	public static float ifsetFloat(JSONArray source, int index) {
		float result = Float.MAX_VALUE;
		try {
			result = Double.valueOf(source.getDouble(index)).floatValue();
		} catch(Exception e) {
			;
		}
		return result;
	}

	/**
	 * Reads the whole stream, closes it on success and decodes it as UTF-8. Any failure, including
	 * a null stream, yields "".
	 */
	public static String readInputStream(InputStream stream) {

		String str = "";
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 1024 << 4 gives 16384 bytes per read.
			final byte[] buffer = new byte[1024 << 4];
			int read;
			while ((read = stream.read(buffer, 0, buffer.length)) != -1)
				baos.write(buffer, 0, read);

			baos.flush();
			baos.close();
			stream.close();
			str = new String(baos.toByteArray(), "UTF-8");
		} catch(Exception e) {
			;
		}

		return str;
	}

	/**
	 * Blurs in place: the result is copied back into sentBitmap, which is also returned. The
	 * RenderScript context, allocations and script are created and destroyed on every call.
	 * ScriptIntrinsicBlur accepts radii above 0 up to 25, and U8_4 means four 8-bit channels per
	 * pixel.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, float radius) {

		RenderScript rs = RenderScript.create(context);

		final Allocation input = Allocation.createFromBitmap(rs, sentBitmap);
		final Allocation output = Allocation.createTyped(rs, input.getType());

		final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		script.setRadius(radius);

		script.setInput(input);
		script.forEach(output);
		output.copyTo(sentBitmap);

		input.destroy();
		output.destroy();
		script.destroy();
		rs.destroy();

		return sentBitmap;
	}

	/**
	 * Wraps each item in q and joins the items with c, trimming only the last item. Example:
	 * implode(',', '\'', "a ", " b ") gives 'a ','b'. An empty data array throws
	 * ArrayIndexOutOfBoundsException on data[-1].
	 */
	public static String implode(char c, char q, String... data) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<data.length-1; i++){
			sb.append(q + data[i] + q + c);
		}
		sb.append(q + data[data.length-1].trim() + q);
		return sb.toString();
	}
}
