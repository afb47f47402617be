/*
 * Precomputes running totals of a byte pixel buffer, and of their squares, over one window, so
 * that the sum and the sum of squares of any rectangle in the window come from four table reads.
 * setup must run first, and it must receive the window, the buffer's row width and its origin.
 * rectStats and rectSum then take rectangles in buffer coordinates and shift them to
 * window-relative table indices themselves.
 */
package app.vision;

import png.Point;
import png.Rect;

public class IntegralImage {
    Rect window;
    Point image;
    int[] sums = null;
    int[] squareSums = null;
    int width;
    int height;

    IntegralImage() {
    }

    /**
     * image.posX rounded up to a multiple of four is the row stride, so posX 10 gives 12. win's
     * posX/posY is the coordinate of vector[0], and it must be stored in the field image before
     * buildSums reads it.
     */
    void setup(byte[] vector,Point image,Point win,Rect rect) {
        window = rect;

        width = window.width();
        height = window.height();

        int stride = (image.posX + 3) / 4 * 4;

        this.image = win;

        buildSums(vector,stride);
    }

    // Builds summed-area tables of the pixel values and of their squares over the window
    void buildSums(byte[] vector, int stride) {
        boolean m_continue = ProjectivePoint.passCount != 0;
        int squareTable[] = new int[256];

        for(int i = 0; ;i++) {
            if(i >= 256) break;
            squareTable[i] = i * i;
            if(m_continue) break;
        }

        // Both tables are (width+1) by (height+1) with a zero first row and column and share
        // indices. Entry r*(width+1)+c holds the total of window rows before r and columns before
        // c.
        int wstride = width + 1;

        sums = null;
        squareSums = null;
        sums = new int[wstride * (height + 1)];
        squareSums = new int[wstride * (height + 1)];
        int j = 0;
        int k = 0;
        // Each row is filled four columns at a time, then width % 4 single columns; width 6 gives
        // one block of four and two leftovers.
        int l = width / 4;
        int i1 = width - l * 4;

        for(int j1 = 1; j1 <= height; j1++) {
            int k1 = j1 * wstride;
            int l1 = k1 - wstride;
            int i2 = j1 * wstride;
            int j2 = i2 - wstride;
            // k2 is the buffer index of the window's left pixel on this row, relative to the
            // origin stored in setup.
            int k2 = (window.top - image.posY + j1 - 1) * stride + window.left - image.posX;
            sums[k1] = 0;
            squareSums[i2] = 0;
            for(int l2 = 0; l2 < l;l2++) {
                // Cells k1 and l1 differ by exactly this row's prefix, so j and k start as the
                // row's running total. Each new cell is then the cell above plus that total.
                j = sums[k1] + vector[k2] - sums[l1];
                k = squareSums[i2] + squareTable[vector[k2]] - squareSums[j2];
                sums[k1 + 1] = sums[l1 + 1] + j;
                squareSums[i2 + 1] = squareSums[j2 + 1] + k;
                j += vector[k2 + 1];
                k += squareTable[vector[k2 + 1]];
                sums[k1 + 2] = sums[l1 + 2] + j;
                squareSums[i2 + 2] = squareSums[j2 + 2] + k;
                j += vector[k2 + 2];
                k += squareTable[vector[k2 + 2]];
                sums[k1 + 3] = sums[l1 + 3] + j;
                squareSums[i2 + 3] = squareSums[j2 + 3] + k;
                j += vector[k2 + 3];
                k += squareTable[vector[k2 + 3]];
                sums[k1 + 4] = sums[l1 + 4] + j;
                squareSums[i2 + 4] = squareSums[j2 + 4] + k;
                k2 += 4;
                k1 += 4;
                i2 += 4;
                l1 += 4;
                j2 += 4;
                if(m_continue) break;
            }

            for(int i3 = 0; i3 < i1; i3++) {
                sums[k1 + 1] = (sums[l1 + 1] - sums[l1]) + sums[k1] + vector[k2];
                k1++;
                l1++;
                squareSums[i2 + 1] = (squareSums[j2 + 1] - squareSums[j2]) + squareSums[i2] + squareTable[vector[k2]];
                i2++;
                j2++;
                k2++;
                if(m_continue) break;
            }
            if(m_continue) break;
        }

    }

    int rectStats(Rect rect, int[] results) {
        int total = (rect.right - rect.left) * (rect.bottom - rect.top);
        if(total <= 0) {
            results[0] = 0;
            results[1] = 0;
            results[2] = 0;
            return 0;
        }
        else {
            // Adding rect.left or rect.right to these offsets gives the corner's table index.
            // Example: window left 10, top 20, width 6 and rect bottom 23, right 15 give offset1 =
            // 3*7-10 = 11, and 11+15 = 26 is row 3, column 5.
            int offset0 = (rect.top - window.top) * (width + 1) - window.left;
            int offset1 = (rect.bottom - window.top) * (width + 1) - window.left;
            results[0] = total;
            results[1] = sums[offset1 + rect.right] - sums[offset0 + rect.right] - sums[offset1 + rect.left] + sums[offset0 + rect.left];
            results[2] = squareSums[offset1 + rect.right] - squareSums[offset0 + rect.right] - squareSums[offset1 + rect.left] + squareSums[offset0 + rect.left];
            return 1;
        }
    }

    /**
     * There is no area check here; only results[0] is written, and the return value is always 1.
     */
    int rectSum(Rect rect, int[] results) {
        int offset0 = (rect.top - window.top) * (width + 1) - window.left;
        int offset1 = (rect.bottom - window.top) * (width + 1) - window.left;

        results[0] = sums[offset1 + rect.right] - sums[offset0 + rect.right] - sums[offset1 + rect.left] + sums[offset0 + rect.left];
        return 1;
    }
}
