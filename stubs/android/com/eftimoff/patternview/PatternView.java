// Stand-in for the android-patternview library's com.eftimoff.patternview.PatternView (not served
// here): a 3x3 grid of dots; a touch gesture builds the pattern from the cells touched in order,
// filling a skipped middle cell, and reports it on ACTION_UP.
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PatternView extends View {

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private static final int SIZE = 3;

    private final List<int[]> pattern = new ArrayList<>();   // {row, column} in the order drawn
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener onPatternDetectedListener;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        // Any XML attributes in attrs are ignored here, unlike the library's PatternView, which
        // reads its grid size and colours from them. In this stub the grid is always 3x3, the path
        // is white and the dots are white or light grey.
        super(context, attrs);
        pathPaint.setColor(Color.WHITE);
        pathPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        onPatternDetectedListener = listener;
    }

    /** The cells as "row-column" ("%03d-%03d") joined by "&"; "" when empty. */
    public String getPatternString() {
        StringBuilder result = new StringBuilder();
        for (int[] cell : pattern) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(String.format(Locale.ROOT, "%03d-%03d", cell[0], cell[1]));
        }
        return result.toString();
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                if (!pattern.isEmpty() && onPatternDetectedListener != null) {
                    onPatternDetectedListener.onPatternDetected();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) SIZE, cellHeight = getHeight() / (float) SIZE;
        for (int i = 1; i < pattern.size(); i++) {
            int[] from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine((from[1] + 0.5f) * cellWidth, (from[0] + 0.5f) * cellHeight,
                    (to[1] + 0.5f) * cellWidth, (to[0] + 0.5f) * cellHeight, pathPaint);
        }
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                dotPaint.setColor(contains(row, column) ? Color.WHITE : Color.LTGRAY);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight,
                        Math.min(cellWidth, cellHeight) / 8, dotPaint);
            }
        }
    }

    /** Adds the cell whose dot area (a circle of a third of the cell) holds the point, if new. */
    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / (float) SIZE, cellHeight = getHeight() / (float) SIZE;
        int row = (int) (y / cellHeight), column = (int) (x / cellWidth);
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE || contains(row, column)
                || Math.hypot(x - (column + 0.5f) * cellWidth, y - (row + 0.5f) * cellHeight) > Math.min(cellWidth, cellHeight) / 3) {
            return;
        }
        if (!pattern.isEmpty()) {
            int[] last = pattern.get(pattern.size() - 1);
            if ((last[0] + row) % 2 == 0 && (last[1] + column) % 2 == 0 && !contains((last[0] + row) / 2, (last[1] + column) / 2)) {
                pattern.add(new int[]{(last[0] + row) / 2, (last[1] + column) / 2});
            }
        }
        pattern.add(new int[]{row, column});
        invalidate();
    }

    private boolean contains(int row, int column) {
        for (int[] cell : pattern) {
            if (cell[0] == row && cell[1] == column) {
                return true;
            }
        }
        return false;
    }
}
