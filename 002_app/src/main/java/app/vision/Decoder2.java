package app.vision;

import com.google.zxing.common.DecoderResult;

/** The Data Matrix (ECC200) bit decoder: the same grid hand-over to ZXing's Data Matrix decoder. */
public class Decoder2 extends Decoder {
    public int decode(int rows, int cols, char[][] grid) {
        return super.decode(rows, cols, grid);
    }

    DecoderResult read(boolean[][] bits) throws Exception {
        return new com.google.zxing.datamatrix.decoder.Decoder().decode(bits);
    }
}
