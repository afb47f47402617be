package app.vision;

import common.state.Toggle;
import png.BitScale;
import png.Point;
import png.Rect;

/**
 * Threshold estimation, neighbourhood scoring and corner ordering for a candidate
 * pattern in an 8-bit raster whose rows are padded to a multiple of four bytes.
 */
public class AngleSearch {

    int tableMainSize;
    int moduleSizing;
    // Corner transforms; sortSamplers() rotates both arrays together with lineScores.
    TransformTable[] cornerPoints;
    TransformTable[] cornerPoints2;
    int[] lineScores;
    BitScale bufferMap;
    byte[] flags;
    Point baseKernel;
    /**
     * centerX and centerY are in 1/256 pixel, with y counted down from the top row.
     */
    int moduleSize, centerX, centerY;

    /** Scores the neighbourhood of the current centre by counting dark pixels in an
     *      inner square, light pixels in the ring around it and dark pixels in an
     *      outer ring; the result is scaled by 255. */
    int scoreQuality(Rect bounds, byte[] buffer, int threshold, int[] aux) {
        int guard = ProjectivePoint.passID;
        long width = bounds.right - bounds.left;
        // Rounds the row length up to a multiple of four bytes, for example 13 to 16.
        long stride = width + 3L & ~3L;
        long height = bounds.bottom - bounds.top;
        // unit is added to centerX and centerY, so it is in the same 1/256-pixel units; the three
        // squares are 3, 5 and 7 units wide.
        long unit = bufferMap.getShifted(moduleSize);
        long innerRadius = unit * 3L / 2L;
        // (v + 256) >> 8 is floor(v / 256) + 1, the first whole row past the edge; with centerY =
        // 2560 and innerRadius = 384 the rows run from 9 up to, but not including, 11.
        long innerTop = centerY - innerRadius + 256L >> 8;
        long innerBottom = centerY + innerRadius >> 8;
        long innerLeft = centerX - innerRadius + 256L >> 8;
        long innerRight = centerX + innerRadius >> 8;
        if (innerRight >= width) {
            innerRight = width - 1L;
        }
        if (innerBottom >= height) {
            innerBottom = height - 1L;
        }
        if (innerLeft <= 0L) {
            innerLeft = 0L;
        }
        if (innerTop <= 0L) {
            innerTop = 0L;
        }
        long innerArea = (innerRight - innerLeft) * (innerBottom - innerTop);
        long innerDark = 0L;
        long row = innerTop;
        while (row < innerBottom) {
            int index = (int) (row * stride + innerLeft);
            long col = innerLeft;
            while (col < innerRight) {
                if (buffer[index++] < threshold) {
                    innerDark += 1L;
                }
                col += 1L;
                if (guard != 0) {
                    Toggle.state = !Toggle.state;
                    break;
                }
            }
            row += 1L;
            if (guard != 0) {
                break;
            }
        }
        long innerLight = innerArea - innerDark;
        long middleLight = 0L;
        // Rows and columns that straddle the edge of a smaller square are skipped in the outer rings.
        long middleEdgeRight = -1L;
        long middleEdgeLeft = -1L;
        long middleEdgeBottom = -1L;
        long middleEdgeTop = -1L;
        long innerEdgeRight = -1L;
        long innerEdgeLeft = -1L;
        long innerEdgeBottom = -1L;
        long innerEdgeTop = -1L;
        // A row or column is marked as straddling when the fractional part of the edge is below 64
        // (top and left) or between 64 and 192 (bottom and right); -1 never matches, because every
        // scanned row and column is at least 0.
        if ((centerY - innerRadius + 128L & 0xffL) > 127L && (centerY - innerRadius & 0xffL) < 64L) {
            innerEdgeTop = centerY - innerRadius >> 8;
        }
        if ((centerY + innerRadius & 0xffL) < 192L && (centerY + innerRadius & 0xffL) > 64L) {
            innerEdgeBottom = centerY + innerRadius >> 8;
        }
        if ((centerX - innerRadius + 128L & 0xffL) > 127L && (centerX - innerRadius & 0xffL) < 64L) {
            innerEdgeLeft = centerX - innerRadius >> 8;
        }
        long rightFraction = centerX + innerRadius & 0xffL;
        if (rightFraction < 192L && rightFraction > 64L) {
            innerEdgeRight = centerX + innerRadius >> 8;
        }
        long middleRadius = unit * 5L / 2L;
        long middleTop = centerY - middleRadius + 256L >> 8;
        long middleBottom = centerY + middleRadius >> 8;
        long middleLeft = centerX - middleRadius + 256L >> 8;
        long middleRight = centerX + middleRadius >> 8;
        if (middleRight >= width) {
            middleRight = width - 1L;
        }
        if (middleBottom >= height) {
            middleBottom = height - 1L;
        }
        if (middleLeft <= 0L) {
            middleLeft = 0L;
        }
        if (middleTop <= 0L) {
            middleTop = 0L;
        }
        long middleCount = 0L;
        long middleRow = middleTop;
        while (middleRow < middleBottom) {
            if (middleRow != innerEdgeTop && middleRow != innerEdgeBottom) {
                int index = (int) (middleRow * stride + middleLeft);
                long col = middleLeft;
                do {
                    if (col >= middleRight) {
                        break;
                    }
                    sample: {
                        if (col == innerEdgeLeft || col == innerEdgeRight) {
                            index++;
                            if (guard == 0) {
                                break sample;
                            }
                        }
                        if (buffer[index++] >= threshold) {
                            middleLight += 1L;
                        }
                        middleCount += 1L;
                    }
                    col += 1L;
                } while (guard == 0);
            }
            middleRow += 1L;
            if (guard != 0) {
                break;
            }
        }
        // The middle square is scanned whole, so its light count includes the inner square's light
        // pixels; subtracting innerLight leaves the light pixels of the middle ring alone.
        long middleExcess = middleLight - innerLight;
        long middleTotal = middleCount;
        // Ring pixels minus ring light pixels gives the dark pixels of the middle ring, which
        // should be light.
        long middleBalance = middleTotal - innerArea - middleExcess;
        // Pixels that disagree with the expected pattern so far: light pixels in the inner square
        // plus dark pixels in the middle ring.
        long combined = innerLight + (middleTotal - innerArea - middleExcess);
        // These must be set after the middle scan and before the outer scan, which is the only
        // place they are used.
        if ((centerY - middleRadius + 128L & 0xffL) > 127L && (centerY - middleRadius & 0xffL) < 64L) {
            middleEdgeTop = centerY - middleRadius >> 8;
        }
        if ((centerY + middleRadius & 0xffL) < 192L && (centerY + middleRadius & 0xffL) > 64L) {
            middleEdgeBottom = centerY + middleRadius >> 8;
        }
        if ((centerX - middleRadius + 128L & 0xffL) > 127L && (centerX - middleRadius & 0xffL) < 64L) {
            middleEdgeLeft = centerX - middleRadius >> 8;
        }
        if ((centerX + middleRadius & 0xffL) < 192L && (centerX + middleRadius & 0xffL) > 64L) {
            middleEdgeRight = centerX + middleRadius >> 8;
        }
        long outerRadius = unit * 7L / 2L;
        long outerTop = centerY - outerRadius + 256L >> 8;
        long outerBottom = centerY + outerRadius >> 8;
        long outerLeft = centerX - outerRadius + 256L >> 8;
        long outerRight = centerX + outerRadius >> 8;
        if (outerRight >= width) {
            outerRight = width - 1L;
        }
        if (outerBottom >= height) {
            outerBottom = height - 1L;
        }
        if (outerLeft <= 0L) {
            outerLeft = 0L;
        }
        if (outerTop <= 0L) {
            outerTop = 0L;
        }
        long outerCount = 0L;
        long outerDark = 0L;
        long outerRow = outerTop;
        while (outerRow < outerBottom) {
            if (outerRow != innerEdgeTop && outerRow != innerEdgeBottom && outerRow != middleEdgeTop && outerRow != middleEdgeBottom) {
                int index = (int) (outerRow * stride + outerLeft);
                long col = outerLeft;
                do {
                    if (col >= outerRight) {
                        break;
                    }
                    sample: {
                        if (col == innerEdgeLeft || col == innerEdgeRight || col == middleEdgeLeft || col == middleEdgeRight) {
                            index++;
                            if (guard == 0) {
                                break sample;
                            }
                        }
                        if (buffer[index++] < threshold) {
                            outerDark += 1L;
                        }
                        outerCount += 1L;
                    }
                    col += 1L;
                } while (guard == 0);
            }
            outerRow += 1L;
            if (guard != 0) {
                break;
            }
        }
        // Adds the light pixels of the outer ring, which should be dark, so mismatch counts every
        // pixel that disagrees with dark-light-dark.
        long mismatch = combined + (outerCount - middleTotal - (outerDark - (innerDark + middleBalance)));
        // Without counted pixels there is nothing to normalise by, so the score is 0.
        if (outerCount == 0L) {
            return 0;
        }
        // A perfect pattern scores 255; for example 49 counted pixels with 7 mismatches give 255 *
        // 42 / 49 = 218.
        return (int) (255L * (outerCount - mismatch) / outerCount);
    }

    /** Lowers or raises the threshold until the number of long dark runs settles,
     *      then stores the centroid of the dark pixels around them in {@code center},
     *      {@code centerX} and {@code centerY}.  Returns the threshold, or 0 if no
     *      dark run or pixel was found. */
    int estimateThreshold(int level, byte[] buffer, Rect bounds, int[] center) {
        int guard = ProjectivePoint.passID;
        int lowerPasses = 0;
        int scale = bufferMap.getShifted(level);
        int span = scale * 3 >> 8;
        // The count is a pixel count, not a percentage: with scale = 2560 (10.0) it is 30 * 30 +
        // 240 = 1140.
        int threshold = findPercentile(buffer, bounds, span * span + (scale * 24 >> 8));
        int width = bounds.width();
        int stride = (width + 3) / 4 * 4;
        int height = bounds.height();
        // With scale = 2560 this expects 49 runs, each longer than minRunLength = 25 pixels.
        int expectedRuns = (scale * 5 >> 8) - 1;
        int minRunLength = scale * 5 >> 9;
        // Offsets the first lowering pass, so the percentile threshold itself is tried first.
        threshold += 2;
        // Starting above expectedRuns + 1 forces at least one counting pass.
        int runCount = expectedRuns + 2;
        int sumY = 0;
        int sumX = 0;
        lowering: while (runCount > expectedRuns + 1 && lowerPasses++ < 3) {
            threshold -= 2;
            sumY = 0;
            sumX = 0;
            runCount = 0;
            for (int row = 1; row < height - 1; row++) {
                int index = row * stride + 1;
                for (int col = 1; col < width - 1; col++) {
                    if (buffer[index] < threshold) {
                        int runLength = 0;
                        while (buffer[index] < threshold && col < width - 1) {
                            runLength++;
                            index++;
                            col++;
                            if (guard != 0) {
                                break;
                            }
                        }
                        if (runLength > minRunLength) {
                            // col is one past the end of the run, so this is the run's midpoint
                            // measured on pixel edges: a run over columns 5 to 8 gives 9 * 256 - 4
                            // * 128 = 1792, which is 7.0.
                            sumX += (col << 8) - (runLength << 7);
                            sumY += row << 8;
                            runCount++;
                        }
                    }
                    index++;
                    if (guard != 0) {
                        break;
                    }
                }
                if (guard != 0) {
                    break lowering;
                }
            }
        }
        // Stops here so that the averages below never divide by a zero run count after lowering.
        if (runCount == 0) {
            return 0;
        }
        int raisePasses = 0;
        raising: while (runCount < expectedRuns && raisePasses++ < 3) {
            threshold += 2;
            sumY = 0;
            sumX = 0;
            runCount = 0;
            for (int row = 1; row < height - 1; row++) {
                int index = row * stride + 1;
                for (int col = 1; col < width - 1; col++) {
                    if (buffer[index] < threshold) {
                        int runLength = 0;
                        while (buffer[index] < threshold && col < width - 1) {
                            runLength++;
                            index++;
                            col++;
                            if (guard != 0) {
                                break;
                            }
                        }
                        if (runLength > minRunLength) {
                            sumX += (col << 8) - (runLength << 7);
                            sumY += row << 8;
                            runCount++;
                        }
                    }
                    index++;
                    if (guard != 0) {
                        break;
                    }
                }
                if (guard != 0) {
                    break raising;
                }
            }
        }
        center[0] = sumX / runCount;
        center[1] = sumY / runCount;
        int reach = scale * 4;
        // The centroid window reaches four scales around the run centre and stays one pixel inside
        // the top, bottom and left borders.
        int top = center[1] - reach + 256 >> 8;
        int bottom = center[1] + reach >> 8;
        int left = center[0] - reach + 256 >> 8;
        int right = center[0] + reach >> 8;
        if (top < 1) {
            top = 1;
        }
        if (bottom > height - 2) {
            bottom = height - 2;
        }
        if (left < 1) {
            left = 1;
        }
        if (right > width - 1) {
            right = width - 1;
        }
        int darkCount = 0;
        int rowSum = 0;
        int colSum = 0;
        for (int row = top; row <= bottom; row++) {
            int index = row * stride + left;
            for (int col = left; col <= right; col++) {
                if (buffer[index++] < threshold) {
                    colSum += col;
                    rowSum += row;
                    darkCount++;
                }
                if (guard != 0) {
                    break;
                }
            }
            if (guard != 0) {
                break;
            }
        }
        if (darkCount == 0) {
            return 0;
        }
        center[0] = (colSum << 8) / darkCount;
        // center[1] is measured up from the bottom row, while centerY below is measured down from
        // the top; with height 100 and a mean row of 40 they are 15104 (59.0) and 10240 (40.0).
        center[1] = ((height - 1) * darkCount - rowSum << 8) / darkCount;
        centerY = (rowSum << 8) / darkCount;
        centerX = (colSum << 8) / darkCount;
        return threshold;
    }

    /** Builds a 64-bin histogram of the raster and returns the midpoint between the
     *      bin at which {@code percentile} pixels are reached and the fullest bin
     *      above it. */
    int findPercentile(byte[] buffer, Rect bounds, int percentile) {
        int guard = ProjectivePoint.passID;
        int minIndex = 0;
        int maxBin = 0;
        short[] histogram = new short[64];
        int accumulator = 0;
        short peakValue = 0;
        int width = bounds.width();
        int rowStart = width + 3 >> 2 << 2;
        int rowLimit = bounds.height();
        int row = 0;
        while (row < rowLimit) {
            int colCursor = row * rowStart;
            int col = width - 1;
            while (col >= 0) {
                // Every pixel value must be in 0..63; any other byte value throws
                // ArrayIndexOutOfBoundsException.
                histogram[buffer[colCursor]]++;
                colCursor++;
                col--;
                if (guard != 0) {
                    break;
                }
            }
            row++;
            if (guard != 0) {
                break;
            }
        }
        int bin = 0;
        while (bin < 64) {
            accumulator += histogram[bin];
            // If the count is never reached, minIndex stays 0.
            if (accumulator >= percentile) {
                minIndex = bin;
                if (guard == 0) break;
            }
            bin++;
            if (guard != 0) break;
        }
        int offset = minIndex + 1;
        while (offset < 64) {
            // Strict comparison keeps the lowest of equally full bins; if no bin above minIndex
            // holds pixels, maxBin stays 0 and the result is minIndex / 2.
            if (histogram[offset] > peakValue) {
                peakValue = histogram[offset];
                maxBin = offset;
            }
            offset++;
            if (guard != 0) break;
        }
        // For example a percentile bin of 10 and a fullest bin of 40 give 25.
        return minIndex + maxBin >> 1;
    }

    /** Allocates a raster for {@code bounds} with rows padded to four bytes and
     *      fills it through a transform built from {@code width} and {@code height}. */
    void renderBinary(int width, int height, Rect bounds, byte[][] output) {
        ProjectivePoint homography = new ProjectivePoint();
        TransformTable.loadBackward(width, height, homography);
        homography.loadCoords();
        // Rows are padded to four bytes, so a 13 by 10 region takes 16 * 10 = 160 bytes.
        output[0] = new byte[(bounds.width() + 3) / 4 * 4 * bounds.height()];
        shadeRegion(flags, baseKernel, homography, bounds, output[0]);
    }

    /** Rotates the corners so that the weakest one comes last, completes the fourth
     *      corner from the other three and installs the rotation that matches the
     *      corner with the largest coordinate sum.  Returns 0 if more than one
     *      corner has no positive score, else 1. */
    int sortSamplers() {
        {
            int guard = ProjectivePoint.passID;
            int nonPositive = 0;
            // If every score is 1000 or more, elevation stays -1 and the rotation below leaves the
            // order unchanged.
            int lowest = 1000;
            int elevation = -1;
            for (int degrees = 0; degrees < 4; ++degrees) {
                check: {
                    if (lineScores[degrees] <= 0) {
                        ++nonPositive;
                        elevation = degrees;
                        // Once a non-positive score is seen, no positive score can replace it as
                        // the weakest, because none is below -1000.
                        lowest = -1000;
                        if (guard == 0) {
                            break check;
                        }
                    }
                    if (lowest > lineScores[degrees]) {
                        lowest = lineScores[degrees];
                        elevation = degrees;
                    }
                }
                if (guard != 0) {
                    break;
                }
            }
            if (nonPositive > 1) {
                return 0;
            }
            if (elevation != 3) {
                TransformTable[] movedCornerPoints2 = new TransformTable[4];
                int[] movedLineScores = new int[4];
                for (int degrees = 0; degrees < 4; ++degrees) {
                    // new[d] = old[(d + elevation + 1) % 4] moves the weakest corner to index 3;
                    // with elevation 1 the order becomes 2, 3, 0, 1. The temporary arrays keep the
                    // rotation from overwriting entries it still has to read.
                    movedCornerPoints2[degrees] = cornerPoints2[(degrees + elevation + 1) % 4];
                    movedLineScores[degrees] = lineScores[(degrees + elevation + 1) % 4];
                    if (guard != 0) {
                        break;
                    }
                }
                for (int degrees = 0; degrees < 4; ++degrees) {
                    cornerPoints2[degrees] = movedCornerPoints2[degrees];
                    lineScores[degrees] = movedLineScores[degrees];
                    if (guard != 0) {
                        break;
                    }
                }
                // cornerPoints must take the same shift as cornerPoints2 and lineScores so that
                // the three arrays stay paired.
                TransformTable[] movedCornerPoints = new TransformTable[4];
                for (int degrees = 0; degrees < 4; ++degrees) {
                    movedCornerPoints[degrees] = cornerPoints[(degrees + elevation + 1) % 4];
                    if (guard != 0) {
                        break;
                    }
                }
                for (int degrees = 0; degrees < 4; ++degrees) {
                    cornerPoints[degrees] = movedCornerPoints[degrees];
                    if (guard != 0) {
                        break;
                    }
                }
            }
            int[][] array = new int[4][2];
            cornerPoints2[0].inverseTransform(0, 2, array[0]);
            cornerPoints2[1].inverseTransform(0, 2, array[1]);
            cornerPoints2[2].inverseTransform(0, 2, array[2]);
            // The fourth corner takes x from one neighbour and y from the other, choosing by which
            // pair is further apart in x.
            if (Math.abs(array[1][0] - array[2][0]) > Math.abs(array[1][0] - array[0][0])) {
                array[3][0] = array[2][0];
                array[3][1] = array[0][1];
                if (guard != 0) {
                    array[3][0] = array[0][0];
                    array[3][1] = array[2][1];
                }
            } else {
                array[3][0] = array[0][0];
                array[3][1] = array[2][1];
            }
            cornerPoints2[3].transformPoint(0, 2, array[3][0], array[3][1]);
            int orientation = -10000;
            int bestCorner = 0;
            for (int corner = 0; corner < 4; ++corner) {
                int sum = array[corner][0] + array[corner][1];
                // Strict comparison keeps the first of tied corners; sums of -10000 or less never
                // win, leaving corner 0.
                if (orientation < sum) {
                    orientation = sum;
                    bestCorner = corner;
                }
                if (guard != 0) {
                    break;
                }
            }
            FieldElement incidence = new FieldElement();
            FieldElement degree = new FieldElement();
            // incidence and degree are the sine and cosine of a quarter-turn rotation.
            switch (bestCorner) {
                case 0:
                    incidence.set(FieldElement.ONE);
                    FieldElement.negate(incidence);
                    degree.set(FieldElement.ZERO);
                    if (guard == 0) {
                        break;
                    }
                case 1:
                    incidence.set(FieldElement.ZERO);
                    degree.set(FieldElement.ONE);
                    FieldElement.negate(degree);
                    if (guard == 0) {
                        break;
                    }
                case 2:
                    incidence.set(FieldElement.ONE);
                    degree.set(FieldElement.ZERO);
                    if (guard == 0) {
                        break;
                    }
                // Corner 3 gives a sine of 0 and a cosine of 1, the identity rotation.
                case 3:
                    incidence.set(FieldElement.ZERO);
                    degree.set(FieldElement.ONE);
                    break;
                default:
                    break;
            }
            ProjectivePoint matrix = new ProjectivePoint();
            FieldElement[] matrixArray = new FieldElement[6];
            for (int degrees = 0; degrees < 6; ++degrees) {
                matrixArray[degrees] = new FieldElement();
                if (guard != 0) {
                    break;
                }
            }
            matrixArray[0].set(FieldElement.ZERO);
            matrixArray[1].set(FieldElement.ZERO);
            matrixArray[2].set(degree);
            matrixArray[5].set(degree);
            // The sine goes to matrixArray[4] and, negated, to matrixArray[3]; this set must stay
            // ahead of the negate.
            matrixArray[4].set(incidence);
            FieldElement.negate(incidence);
            matrixArray[3].set(incidence);
            matrix.btnShape(matrixArray);
            ProjectivePoint baselineTransform = new ProjectivePoint();
            TransformTable.loadColumn(2, baselineTransform);
            baselineTransform.stepState(matrix);
            TransformTable.resetRow(3, baselineTransform);
            return 1;
        }
    }

    /** Searches the area around {@code target} for the best response of a ring
     *      kernel against the integral image.  Stores the best score in
     *      {@code score[0]} and its fixed-point position in {@code position};
     *      returns 1 if a position was found, else 0. */
    int searchBestPosition(IntegralImage intImg, Point size, Point origin, int kernelSize, int profile, Point target, int radius, int[] position, int[] score, Rect searchArea) {
        int guard = ProjectivePoint.passID;
        int[] weights = new int[50];
        // kernelSize must be 1 to 100: size 0 gives no rings and index -1 below, and more than 100
        // overflows the 50-entry arrays.
        int rings = fillWeights(profile, kernelSize, weights);
        Rect rect = new Rect();
        int ringCount = rings;
        int[] activeRings = new int[50];
        int[] ringDeltas = new int[50];
        int[] sumOut = new int[2];
        int activeCount = 0;
        // Box sums nest, so each ring adds the difference between its weight and the next ring
        // out; with weights 100, 100, 0 only ring 1 is active and the response is 100 times a 3 by
        // 3 box sum.
        ringDeltas[ringCount - 1] = weights[ringCount - 1];
        if (ringDeltas[ringCount - 1] != 0) {
            activeRings[activeCount++] = ringCount - 1;
        }
        for (int ring = ringCount - 2; ring >= 0; ring--) {
            ringDeltas[ring] = weights[ring] - weights[ring + 1];
            if (ringDeltas[ring] != 0) {
                activeRings[activeCount++] = ring;
            }
            if (guard != 0) {
                break;
            }
        }
        // Even kernels have a two-pixel centre, so every square is one pixel wider and diameter
        // equals kernelSize.
        int parity = (kernelSize % 2 == 0) ? 2 : 1;
        int weightSum = 0;
        int weightSquareSum = 0;
        for (int ring = 0; ring < ringCount; ring++) {
            int side = (ring << 1) + parity;
            int ringArea = side * side - (side - 2) * (side - 2);
            weightSum += ringArea * weights[ring];
            weightSquareSum += ringArea * weights[ring] * weights[ring];
            if (guard != 0) {
                break;
            }
        }
        int diameter = 2 * (ringCount - 1) + parity;
        int area = diameter * diameter;
        // Weights are in percent, so dividing by 10000 turns squared percents into units and 256
        // makes the weight variance 8.8 fixed point.
        int weightVariance = (weightSquareSum - weightSum / area * weightSum) / area * 256 / 10000;
        int meanWeight = weightSum / 100;
        // target.posY counts up from the bottom of the region; with origin 0, height 100 and
        // target 30 this row is 69.
        int targetY = size.posY - 1 - (target.posY - origin.posY) + origin.posY;
        // The window keeps the largest kernel square inside the region.
        int minX = Math.max(target.posX - radius, origin.posX + rings);
        int maxX = Math.min(target.posX + radius, origin.posX + size.posX - rings - 1);
        int minY = Math.max(targetY - radius, origin.posY + rings);
        int maxY = Math.min(targetY + radius, origin.posY + size.posY - rings - 1);
        int found = 0;
        searchArea.setBounds(minX, minY, maxX, maxY);
        score[0] = 0;
        int[] stats = new int[3];
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int response = 0;
                for (int active = 0; active < activeCount; active++) {
                    int ringIndex = activeRings[active];
                    rect.setBounds(x - ringIndex, y - ringIndex, x + ringIndex + parity, y + ringIndex + parity);
                    intImg.rectSum(rect, sumOut);
                    response += sumOut[0] * ringDeltas[ringIndex];
                    if (guard != 0) {
                        break;
                    }
                }
                rect.setBounds(x - (ringCount - 1), y - (ringCount - 1), x + (ringCount - 1) + parity, y + (ringCount - 1) + parity);
                intImg.rectStats(rect, stats);
                int sum = stats[1];
                int count = stats[0];
                // Pixel variance in 8.8 fixed point; patches below 2560 (10.0) are too flat to
                // score.
                int variance = ((stats[2] << 8) - 256 * sum * sum / count) / count;
                if (variance >= 2560) {
                    int scaledResponse = (response << 8) / 100;
                    // Only positions where the weighted sum is no more than a flat patch of the
                    // same mean would give are scored.
                    if (scaledResponse <= meanWeight * sum * 256 / count) {
                        int contrast = ((meanWeight * sum << 8) / count - scaledResponse) / count;
                        // Zero contrast scores 127; strict comparison below keeps the first best
                        // position in scan order.
                        int candidate = ((contrast << 8) / weightVariance * contrast / variance >> 1) + 127;
                        if (score[0] < candidate) {
                            score[0] = candidate;
                            // Even kernels add half a pixel to reach the centre between pixels,
                            // for example 10 * 256 + 128 = 2688 (10.5); y is turned back to count
                            // up from the bottom.
                            position[0] = (x - origin.posX << 8) + (parity - 1 << 7);
                            position[1] = (size.posY - 1 - y + origin.posY << 8) - (parity - 1 << 7);
                            found = 1;
                        }
                    }
                }
                if (guard != 0) {
                    break;
                }
            }
            if (guard != 0) {
                break;
            }
        }
        if (found == 0)
            return 0;
        return 1;
    }

    /** Fills {@code weights} with ring weights interpolated from one of three
     *      profiles and returns the number of rings, {@code (size + 1) / 2}. */
    int fillWeights(int profile, int size, int[] weights) {
        int guard = ProjectivePoint.passID;
        int[] firstProfile = {100, 100, 100, 0, 0, 100, 100, 0, 0, 0};
        int[] secondProfile = {100, 10, 0, 100, 100};
        int[] thirdProfile = {130, 100, 70, 30, 0, 0};
        int points = 0;
        int[] table;
        switch (profile) {
            case 1:
                table = firstProfile;
                points = 10;
                if (guard == 0) {
                    break;
                }
            case 2:
                table = secondProfile;
                points = 5;
                if (guard == 0) {
                    break;
                }
            case 3:
                table = thirdProfile;
                points = 6;
                if (guard == 0) {
                    break;
                }
            default:
                // An unknown profile leaves points at 0, so place is always negative and every
                // ring gets table[0].
                table = firstProfile;
        }
        // Even sizes sample at odd half steps, because their centre lies between pixels.
        int offset = size % 2 == 0 ? 1 : 0;
        int count = (size + 1) / 2;
        for (int ring = 0; ring < count; ring++) {
            // Position along the profile in thousandths of a table step, shifted back half a step;
            // the largest ring keeps whole below points - 1, so table[whole + 1] stays in range.
            int place = 1000 * (ring * 2 + offset) * (points - 1) / size - 500;
            if (place > 0) {
                int whole = place / 1000;
                int fraction = place - whole * 1000;
                // Linear interpolation rounded to nearest: profile 3, size 7, ring 2 gives place
                // 2357 and (70 * 643 + 30 * 357 + 500) / 1000 = 56.
                weights[ring] = (table[whole] * (1000 - fraction) + table[whole + 1] * fraction + 500) / 1000;
                if (guard != 0) {
                    weights[ring] = table[0];
                }
            } else {
                weights[ring] = table[0];
            }
            if (guard != 0) {
                break;
            }
        }
        return count;
    }
}
