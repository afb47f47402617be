/*
 * Turns an 8x8 block of quantized coefficients into 8-bit samples using two passes of fixed-point
 * integer arithmetic. scaleQuantTables must run first for the frame, so that each component's
 * scaled table holds its quantization values multiplied by scaleFactors. transformBlock multiplies
 * each coefficient by that table and runs a one-dimensional pass down each column into the shared
 * workspace. A second pass runs across each workspace row and writes the eight results through the
 * frame's sample-range table.
 */
package unnamed;

final class FastIdct extends BlockTransform {
  private static final int DCTSIZE = 8;
  private static final int DCTSIZE2 = 64;
  /**
   * Holds 64 factors in the same row-major order as the coefficient index i; scaleQuantTables
   * combines each one with quantTable[i].
   */
  private static final int[] scaleFactors = {
    16384, 22725, 21407, 19266, 16384, 12873, 8867, 4520,
    22725, 31521, 29692, 26722, 22725, 17855, 12299, 6270,
    21407, 29692, 27969, 25172, 21407, 16819, 11585, 5906,
    19266, 26722, 25172, 22654, 19266, 15137, 10426, 5315,
    16384, 22725, 21407, 19266, 16384, 12873, 8867, 4520,
    12873, 17855, 16819, 15137, 12873, 10114, 6967, 3552,
    8867, 12299, 11585, 10426, 8867, 6967, 4799, 2446,
    4520, 6270, 5906, 5315, 4520, 3552, 2446, 1247};
  /**
   * Reused by every transformBlock call on this instance, so calls on one instance must not
   * overlap. The column pass writes all 64 entries before the row pass reads any of them.
   */
  private int[] workspace = new int[DCTSIZE2];

  // 1-D IDCT along columns, 1-D IDCT along rows.
  // Params: f=frame, co=component, coef_block=values before dequantization,
  // output_buf=IDCT output rows, output_row=start row, output_col=start column.
  final void transformBlock(JpegFrame f, ComponentInfo co, short[] coef_block,
      byte[][] output_buf, int output_row, int output_col) {
    int tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7;
    int tmp10, tmp11, tmp12, tmp13;
    int z5, z10, z11, z12, z13;
    int inptr;
    int wsptr;
    byte[] range_limit = f.sampleRange.rangeMask;
    // Each lookup index is 384 plus a value masked to 10 bits, so it falls in 384..1407 and
    // rangeMask needs at least 1408 entries. Negative sums wrap to the top: -32 >> 5 is -1, and -1
    // & 0x3ff is 1023, giving index 1407.
    int range_limit_offset = 384;
    int ctr;
    int[] workspace = this.workspace;
    byte[] output;
    int quant_base;
    int output_limit = 0x3ff;
    int output_rowbase;
    quant_base = 0;
    inptr = 0;
    wsptr = 0;
    // inptr, quant_base and wsptr advance together, so one column stays aligned across coef_block,
    // the scaled table and workspace.
    for (ctr = DCTSIZE; ctr > 0; ctr--) {
      // When rows 1 to 7 of this column are all zero, every output of the column equals the
      // dequantized row-0 value, so it is copied down and the butterfly is skipped.
      if ((coef_block[inptr + DCTSIZE * 1] |
          coef_block[inptr + DCTSIZE * 2] |
          coef_block[inptr + DCTSIZE * 3]
              | coef_block[inptr + DCTSIZE * 4] |
              coef_block[inptr + DCTSIZE * 5] |
              coef_block[inptr + DCTSIZE * 6]
              | coef_block[inptr + DCTSIZE * 7]) == 0) {
        int dctval =
            coef_block[inptr + DCTSIZE * 0] * co.scaled[quant_base + DCTSIZE * 0];
        workspace[wsptr + DCTSIZE * 0] = dctval;
        workspace[wsptr + DCTSIZE * 1] = dctval;
        workspace[wsptr + DCTSIZE * 2] = dctval;
        workspace[wsptr + DCTSIZE * 3] = dctval;
        workspace[wsptr + DCTSIZE * 4] = dctval;
        workspace[wsptr + DCTSIZE * 5] = dctval;
        workspace[wsptr + DCTSIZE * 6] = dctval;
        workspace[wsptr + DCTSIZE * 7] = dctval;
        inptr++;
        quant_base++;
        wsptr++;
        continue;
      }
      // The even part uses rows 0, 2, 4 and 6; the odd part further down uses rows 1, 3, 5 and 7.
      tmp0 = coef_block[inptr + DCTSIZE * 0] *
          co.scaled[quant_base + DCTSIZE * 0];
      tmp1 = coef_block[inptr + DCTSIZE * 2] *
          co.scaled[quant_base + DCTSIZE * 2];
      tmp2 = coef_block[inptr + DCTSIZE * 4] *
          co.scaled[quant_base + DCTSIZE * 4];
      tmp3 = coef_block[inptr + DCTSIZE * 6] *
          co.scaled[quant_base + DCTSIZE * 6];
      tmp10 = tmp0 + tmp2;
      tmp11 = tmp0 - tmp2;
      tmp13 = tmp1 + tmp3;
      // Multiplying by 0x16a and then shifting right by 8 scales by 362/256 in integer arithmetic;
      // the product must fit in an int.
      tmp12 = ((tmp1 - tmp3) * 0x16a >> 8) - tmp13;
      tmp0 = tmp10 + tmp13;
      tmp3 = tmp10 - tmp13;
      tmp1 = tmp11 + tmp12;
      tmp2 = tmp11 - tmp12;
      tmp4 = coef_block[inptr + DCTSIZE * 1] *
          co.scaled[quant_base + DCTSIZE * 1];
      tmp5 = coef_block[inptr + DCTSIZE * 3] *
          co.scaled[quant_base + DCTSIZE * 3];
      tmp6 = coef_block[inptr + DCTSIZE * 5] *
          co.scaled[quant_base + DCTSIZE * 5];
      tmp7 = coef_block[inptr + DCTSIZE * 7] *
          co.scaled[quant_base + DCTSIZE * 7];
      z13 = tmp6 + tmp5;
      z10 = tmp6 - tmp5;
      z11 = tmp4 + tmp7;
      z12 = tmp4 - tmp7;
      tmp7 = z11 + z13;
      tmp11 = (z11 - z13) * 0x16a >> 8;
      z5 = (z10 + z12) * 0x1d9 >> 8;
      tmp10 = (z12 * 0x115 >> 8) - z5;
      tmp12 = (z10 * -0x29d >> 8) + z5;
      tmp6 = tmp12 - tmp7;
      tmp5 = tmp11 - tmp6;
      tmp4 = tmp10 + tmp5;

      // Output k and output 7-k are the sum and the difference of the same even and odd terms.
      workspace[wsptr + DCTSIZE * 0] = (tmp0 + tmp7);
      workspace[wsptr + DCTSIZE * 7] = (tmp0 - tmp7);
      workspace[wsptr + DCTSIZE * 1] = (tmp1 + tmp6);
      workspace[wsptr + DCTSIZE * 6] = (tmp1 - tmp6);
      workspace[wsptr + DCTSIZE * 2] = (tmp2 + tmp5);
      workspace[wsptr + DCTSIZE * 5] = (tmp2 - tmp5);
      workspace[wsptr + DCTSIZE * 4] = (tmp3 + tmp4);
      workspace[wsptr + DCTSIZE * 3] = (tmp3 - tmp4);

      inptr++;
      quant_base++;
      wsptr++;
    }


    wsptr = 0;
    output_rowbase = output_row;
    // wsptr steps by DCTSIZE, so each pass reads one workspace row and writes
    // output_buf[output_row + ctr] from output_col to output_col + 7.
    for (ctr = 0; ctr < DCTSIZE; ctr++) {
      output = output_buf[output_rowbase + ctr];

      int outCol = output_col;
      if ((workspace[1 + wsptr] | workspace[2 + wsptr]
          | workspace[3 + wsptr] | workspace[4 + wsptr] |
          workspace[5 + wsptr] |
          workspace[6 + wsptr] | workspace[7 + wsptr]) == 0) {
        // For example, a workspace value of 64 gives 64 >> 5 = 2, so all eight samples come from
        // range_limit[386].
        int dcval = ((workspace[wsptr] >> 5) & output_limit);
        output[outCol] =
            output[outCol + 1] = output[outCol + 2] = output[outCol + 3] =
            output[outCol + 4] = output[outCol + 5] = output[outCol + 6] =
                output[outCol + 7] = range_limit[range_limit_offset + dcval];
        wsptr += DCTSIZE;
        continue;
      }
      tmp10 = workspace[wsptr + 0] + workspace[wsptr + 4];
      tmp11 = workspace[wsptr + 0] - workspace[wsptr + 4];
      tmp13 = workspace[wsptr + 2] + workspace[wsptr + 6];
      tmp12 = ((workspace[wsptr + 2] - workspace[wsptr + 6]) * 0x16a >> 8)
          - tmp13;
      tmp0 = tmp10 + tmp13;
      tmp3 = tmp10 - tmp13;
      tmp1 = tmp11 + tmp12;
      tmp2 = tmp11 - tmp12;
      z13 = workspace[wsptr + 5] + workspace[wsptr + 3];
      z10 = workspace[wsptr + 5] - workspace[wsptr + 3];
      z11 = workspace[wsptr + 1] + workspace[wsptr + 7];
      z12 = workspace[wsptr + 1] - workspace[wsptr + 7];
      tmp7 = z11 + z13;
      tmp11 = (z11 - z13) * 0x16a >> 8;
      z5 = (z10 + z12) * 0x1d9 >> 8;
      tmp10 = (z12 * 0x115 >> 8) - z5;
      tmp12 = (z10 * -0x29d >> 8) + z5;
      tmp6 = tmp12 - tmp7;
      tmp5 = tmp11 - tmp6;
      tmp4 = tmp10 + tmp5;

      // The low 5 bits of each sum are dropped before masking and the table lookup.
      output[outCol + 0] = (range_limit[range_limit_offset + (((tmp0 + tmp7) >>
          5) & output_limit)]);
      output[outCol + 7] = (range_limit[range_limit_offset + (((tmp0 - tmp7) >>
          5) & output_limit)]);
      output[outCol + 1] = (range_limit[range_limit_offset + (((tmp1 + tmp6) >>
          5) & output_limit)]);
      output[outCol + 6] = (range_limit[range_limit_offset + (((tmp1 - tmp6) >>
          5) & output_limit)]);
      output[outCol + 2] = (range_limit[range_limit_offset + (((tmp2 + tmp5) >>
          5) & output_limit)]);
      output[outCol + 5] = (range_limit[range_limit_offset + (((tmp2 - tmp5) >>
          5) & output_limit)]);
      output[outCol + 4] = (range_limit[range_limit_offset + (((tmp3 + tmp4) >>
          5) & output_limit)]);
      output[outCol + 3] = (range_limit[range_limit_offset + (((tmp3 - tmp4) >>
          5) & output_limit)]);

      wsptr += DCTSIZE;
    }
  }

  static void scaleQuantTables(JpegFrame f) {
    // Assumes at least three components and always handles exactly the first three.
    for (int ci = 0; ci < 3; ci++) {
      ComponentInfo compptr = f.components[ci];

      // Only blocks of size DCTSIZE are accepted, because transformBlock always works on 8x8
      // blocks.
      if (compptr.blockSize != DCTSIZE) {
        throw new IllegalArgumentException("not supported - we use only IDCT "
            + "fast and a scaled size of DCTSIZE");
      }

      // A component without a quantization table keeps whatever its scaled array already holds.
      if (compptr.hasQuant && compptr.quantTable != null) {
        int[] scarray = compptr.scaled;
        for (int i = 0; i < DCTSIZE2; i++) {
          // Adding 2048 before shifting right by 12 rounds to the nearest value. For example, a
          // quant value of 16 with factor 16384 gives (262144 + 2048) >> 12 = 64.
          scarray[i] = ((compptr.quantTable[i] *
              scaleFactors[i]) + 2048) >> 12;
        }
      }
    }
  }
}
