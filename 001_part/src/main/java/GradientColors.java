/**
 * Fills an array of packed RGB values, one per index from 0 to to minus from: startColor up to
 * fadeStart, endColor from fadeEnd on, and a linear blend between them. getColors recomputes and
 * replaces the array on every call.
 */
public final class GradientColors {
    private int from, to, fadeStart, fadeEnd, fadeLength, startColor, endColor;

    private int[] colors;

    public GradientColors(final int from, final int to, final int fadeStart, final int fadeEnd, final int startColor, final int endColor) {
        this.from = from;
        this.to = to;
        this.fadeStart = fadeStart;
        this.fadeEnd = fadeEnd;
        this.fadeLength = fadeEnd - fadeStart;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public int[] getColors() {
        return computeColors();
    }

    private int[] computeColors() {
        colors = new int[to - from];

        int sr = startColor >> 16;
        int sg = (startColor >> 8) & 255;
        int sb = startColor & 255;

        final int er = endColor >> 16;
        final int eg = (endColor >> 8) & 255;
        final int eb = endColor & 255;

        // Per-step increments are kept in 8.8 fixed point; red 0 to 255 with fadeLength 6 gives
        // (255 << 8) / 5 = 13056, exactly 51 per step.
        final int r = ((er - sr) << 8) / (fadeLength - 1);
        final int g = ((eg - sg) << 8) / (fadeLength - 1);
        final int b = ((eb - sb) << 8) / (fadeLength - 1);

        sr <<= 8;
        sg <<= 8;
        sb <<= 8;

        for (int i = 0; i < colors.length; i++) {
            if (i <= fadeStart) {
                colors[i] = startColor;
            } else if (i >= fadeEnd) {
                colors[i] = endColor;
            } else {
                sr += r;
                sg += g;
                sb += b;

                // Each channel's integer part is moved into its byte of the result, so any alpha
                // bits are dropped.
                colors[i] =((sr << 8) &  0x00FF0000) | (sg & 0x0000FF00) | ((sb << 0) >>> 8);
            }
        }
        
        return colors;
    }
}
