// Stand-in for org.opencv.core.Mat (OpenCV, not available here: native only).
// Written from the caller ZentariaWebViewActivity, which reads corner points with get(row, col).
// A small single-channel matrix of doubles.
package org.opencv.core;

public class Mat {

    private final int rows;
    private final int cols;
    private final double[] values;

    public Mat(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.values = new double[rows * cols];
    }

    public int rows() {
        return rows;
    }

    public int cols() {
        return cols;
    }

    /**
     * @return the element as a one-element array, or null when outside the matrix
     */
    public double[] get(int row, int col) {
        if (row < 0 || row >= rows || col < 0 || col >= cols) {
            return null;
        }
        return new double[]{values[row * cols + col]};
    }

    public int put(int row, int col, double... data) {
        int index = row * cols + col;
        int n = Math.min(data.length, values.length - index);
        System.arraycopy(data, 0, values, index, n);
        return n;
    }
}
