package app.vision;

import com.google.zxing.common.DecoderResult;

/**
 * The QR Code bit decoder (codewords, Reed-Solomon, bit stream): hands the sampled module grid
 * (0 light, 1 dark, 2 unsure, read as light) to ZXing's decoder in each of its eight orientations.
 */
public class Decoder {
    public static final int SUCCESS = 1;
    String result;

    public int decode(int size, char[][] grid) {
        return decode(size, size, grid);
    }

    int decode(int rows, int cols, char[][] grid) {
        for (int turn = 0; turn < 8; turn++) {
            boolean[][] bits = new boolean[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int y = (turn & 1) == 0 ? r : rows - 1 - r;
                    int x = (turn & 2) == 0 ? c : cols - 1 - c;
                    bits[r][c] = ((turn & 4) == 0 ? grid[y][x] : grid[x][y]) == 1;
                }
            }
            try {
                result = read(bits).getText();
                return SUCCESS;
            } catch (Exception e) {
                // another orientation
            }
        }
        return 0;
    }

    DecoderResult read(boolean[][] bits) throws Exception {
        return new com.google.zxing.qrcode.decoder.Decoder().decode(bits);
    }

    public String getResult() {
        return result;
    }
}
