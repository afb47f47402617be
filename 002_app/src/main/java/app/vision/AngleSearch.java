package app.vision;

import png.BitScale;
import png.Point;
import png.PngFilter;
import png.Rect;

public class AngleSearch {
    int sampleStep;
    int candidateCount;
    int[] angleBits;
    int candidateType;
    int minStart;
    int fitLevel;
    int bandCount;
    int cellSize;
    int debugLevel;
    BitScale widthMap;
    BitScale heightMap;
    BitScale seedGenerator;
    BitScale horizMap;
    int angle;
    BitMath rotation;
    BitMath sinAcc;
    BitMath cosAcc;
    BitMath rateHigh;
    BitScale diagMap;
    int edgeCount;
    int pendingCount;
    Rect bounds;
    Cell[] cornerPoints;
    Cell[] cornerPoints2;
    Cell[] extraPoints;
    int[] lineScores;
    int[] weights;
    Affine sampler;
    BitScale bufferMap;
    int[] pathCosts;
    int gridSize;
    int bestSize;
    int bestIndex;
    int[] knots;
    Cell[][] cells;
    int[] cellIndex;
    boolean built;
    BitMath[][] bumpX;
    BitMath[][] bumpY;
    Affine[][] patches;
    Affine rootPatch;
    Point origin;
    byte[] lowPlane;
    byte[] highPlane;
    byte[] midPlane;
    Point anchor;
    byte[] flags;
    Point baseKernel;
    Point fineSize;
    int fineStride;
    int coarseStride;
    int gridScale;
    char[][] charGrid;
    String decodedText;
    int lastScore;
    int bestScore;
    int bestSum;
    int moduleSize;
    int[] blockSizes;
    int phase;
    int[] dirX;
    int[] dirY;
    int quadArea;
    int centerX;
    int centerY;
    int scaleFactor;
    int storedCount;
    int[][][] savedResults;
    int resultCount;
    int[][][] results;
    int lineIndex;
    int layoutType;
    private static String[] messages = {
            decryptChars(decryptString("")),
            decryptChars(decryptString("")),
            decryptChars(decryptString(""))
    };

    AngleSearch() {
        int flag = Affine.loopFlag;
        bounds = new Rect();
        cornerPoints = new Cell[4];
        int index = 0;
        while (index < 4) {
            cornerPoints[index] = new Cell();
            index++;
            if (flag != 0) {
                break;
            }
        }
        cornerPoints2 = new Cell[4];
        int index2 = 0;
        while (index2 < 4) {
            cornerPoints2[index2] = new Cell();
            index2++;
            if (flag != 0) {
                break;
            }
        }
        extraPoints = new Cell[4];
        int index3 = 0;
        while (index3 < 4) {
            extraPoints[index3] = new Cell();
            index3++;
            if (flag != 0) {
                break;
            }
        }
        lineScores = new int[4];
        weights = new int[4];
        widthMap = new BitScale();
        heightMap = new BitScale();
        seedGenerator = new BitScale();
        horizMap = new BitScale();
        bufferMap = new BitScale();
        diagMap = new BitScale();
        rotation = new BitMath(BitMath.ZERO);
        sinAcc = new BitMath();
        cosAcc = new BitMath();
        rateHigh = new BitMath();
        rootPatch = new Affine();
        origin = new Point();
        anchor = new Point();
        fineSize = new Point();
        minStart = 1;
        fitLevel = 6;
        bandCount = 1;
        cellSize = 12;
        moduleSize = 0;
        phase = 0;
        lastScore = 0;
        angleBits = new int[4];
        scaleFactor = 0;
        pathCosts = new int[5];
        pathCosts[4] = pathCosts[3] = pathCosts[1] = pathCosts[0] = 0;
        pathCosts[2] = 1;
        resultCount = 0;
        lineIndex = -1;
        results = new int[6][4][2];
        savedResults = new int[6][4][2];
    }

    int linearScale(final int n) {
        return 4 * n + 17;
    }

    int piecewiseScale(final int n) {
        if (n < 10) {
            return 2 * n + 8;
        }
        if (n < 16) {
            return 4 * n - 8;
        }
        if (n < 22) {
            return 8 * n - 64;
        }
        return 12 * n - 144;
    }

    int inverseScale(final int n) {
        if (n < 28) {
            return (n - 8 + 1) / 2;
        }
        if (n < 55) {
            return (n + 8 + 2) / 4;
        }
        if (n < 108) {
            return (n + 64 + 4) / 8;
        }
        return (n + 144 + 6) / 12;
    }

    int setupFrame(final PngFilter filter) {
        int flag = Affine.loopFlag;
        this.baseKernel = new Point();
        new Cell();
        Cell.setTransform(0, new Affine());
        this.baseKernel.posX = filter.width;
        this.baseKernel.posY = filter.height;
        this.flags = filter.buffer;
        this.widthMap.setShifted(0, this.baseKernel.posX << 8);
        this.heightMap.setShifted(0, this.baseKernel.posY << 8);
        final int fitSize = this.linearScale(this.fitLevel);
        final int minSize = this.linearScale(this.minStart);
        int shorterSide = (this.baseKernel.posX < this.baseKernel.posY) ? this.baseKernel.posX : this.baseKernel.posY;
        this.seedGenerator.setShifted(0, 2304 * shorterSide / (10 * fitSize));
        this.horizMap.setShifted(0, 2304 * shorterSide / (10 * minSize));
        // contrast curve applied when the first search fails
        final byte[] contrastTable = new byte[128];
        int v10 = 0;
        while (v10 < 128) {
            contrastTable[v10] = (byte) ((v10 * v10 / 127 + v10) / 2);
            v10++;
            if (flag != 0) {
                break;
            }
        }
        final int pixelCount = this.baseKernel.posY * this.baseKernel.posX;
        this.candidateCount = 0;
        this.angleBits[this.candidateCount++] = 1;
        this.angleBits[this.candidateCount++] = 2;
        if (this.searchCandidates(filter) != 1) {
            int v11 = 0;
            while (v11 < pixelCount) {
                this.flags[v11] = contrastTable[this.flags[v11]];
                v11++;
                if (flag != 0) {
                    break;
                }
            }
            this.searchCandidates(filter);
            return 1;
        }
        return 1;
    }

    int searchCandidates(final PngFilter filter) {
        int flag = Affine.loopFlag;
        this.decodedText = "";
        this.sampleStep = 0;
        if (this.prepareCandidates() != -1 && this.sampleStep != 2) {
            int v4 = 0;
            while (this.sampleStep == 0 && v4 < this.candidateCount) {
                this.candidateType = this.angleBits[v4];
                this.layoutType = 1;
                while (this.layoutType <= 2) {
                    boolean search;
                    switch (this.layoutType) {
                        case 1: {
                            // restore the quads saved by prepareCandidates
                            int v6 = 0;
                            while (v6 < this.storedCount) {
                                int i = 0;
                                while (i < 4) {
                                    this.results[v6][i][0] = this.savedResults[v6][i][0];
                                    this.results[v6][i][1] = this.savedResults[v6][i][1];
                                    i++;
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                v6++;
                                if (flag != 0) {
                                    break;
                                }
                            }
                            this.resultCount = this.storedCount;
                            search = flag != 0;
                            break;
                        }
                        case 2:
                            search = true;
                            break;
                        default:
                            search = false;
                            break;
                    }
                    if (search) {
                        switch (this.candidateType) {
                            case 0:
                            case 1:
                                this.findQuads();
                                if (flag != 0) {
                                    this.findQuads();
                                }
                                break;
                            case 2:
                                this.findQuads();
                                break;
                            default:
                                break;
                        }
                    }

                    if (this.candidateType == 2) {
                        final int fitSize = this.piecewiseScale(this.cellSize);
                        final int minSize = this.piecewiseScale(this.bandCount);
                        final int lalala = (this.baseKernel.posX < this.baseKernel.posY) ? this.baseKernel.posX : this.baseKernel.posY;
                        this.seedGenerator.setShifted(0, 2304 * lalala / (10 * fitSize));
                        this.horizMap.setShifted(0, 2304 * lalala / (10 * minSize));
                    }

                    this.lineIndex = 0;
                    while (this.lineIndex < this.resultCount) {
                        if (this.checkQuad(this.lineIndex) && this.tryCandidate(filter) == 1) {
                            return 1;
                        }
                        this.lineIndex++;
                        if (flag != 0) {
                            break;
                        }
                    }

                    this.layoutType++;
                    if (flag != 0) {
                        break;
                    }
                }
                v4++;
                if (flag != 0) {
                    return 0;
                }
            }
            return 0;
        }
        return -1;
    }

    int prepareCandidates() {
        int flag = Affine.loopFlag;
        this.estimateAngle();
        if (this.debugLevel == 1) {
            System.out.println(messages[0] + this.angle);
        }

        this.initTerrain();

        if (!this.initLimits()) {
            this.storedCount = 0;
            return 1;
        }

        this.pendingCount = 0;
        this.layoutType = 1;
        this.findQuads();
        int i = 0;
        while (i < this.resultCount) {
            int j = 0;
            while (j < 4) {
                this.savedResults[i][j][0] = this.results[i][j][0];
                this.savedResults[i][j][1] = this.results[i][j][1];
                j++;
                if (flag != 0) {
                    break;
                }
            }
            i++;
            if (flag != 0) {
                break;
            }
        }

        this.storedCount = this.resultCount;
        return 1;
    }

    int tryCandidate(final PngFilter defaultLevel) {
        int flag = Affine.loopFlag;
        switch (this.candidateType) {
            case 1: {
                if (this.quadArea < 900) {
                    return 0;
                }
                break;
            }
            case 2: {
                if (this.quadArea < 400) {
                    return 0;
                }
                break;
            }
            default:
                break;
        }
        if (this.locateGrid(this.candidateType) != 1) {
            return 0;
        }
        this.built = false;
        boolean copyCorners;
        switch (this.candidateType) {
            case 1:
                if (!this.estimateRegions()) {
                    return 0;
                }
                if (this.sortSamplers() != 1) {
                    return 0;
                }
                this.buildGrid();
                copyCorners = flag != 0;
                break;
            case 2:
                copyCorners = true;
                break;
            default:
                copyCorners = false;
                break;
        }
        if (copyCorners) {
            int v13 = 0;
            while (v13 < 4) {
                this.cornerPoints2[v13] = this.cornerPoints[v13];
                v13++;
                if (flag != 0) {
                    break;
                }
            }
        }

        this.charGrid = new char[this.gridSize][this.gridSize];

        this.scaleFactor = 0;
        while (this.scaleFactor < 3) {
            if (classifyCells(this.charGrid, this.candidateType) != 1) {
                return 0;
            }

            defaultLevel.defaultLevel = gridSize;
            int row = 0;
            while (row < this.gridSize) {
                int col = 0;
                while (col < this.gridSize) {
                    defaultLevel.grid[row * this.gridSize + col] = (byte) this.charGrid[row][col];
                    col++;
                    if (flag != 0) {
                        break;
                    }
                }
                row++;
                if (flag != 0) {
                    break;
                }
            }

            if (this.decodeWithMode(this.charGrid, this.candidateType) == 1) {
                return this.sampleStep = 1;
            }
            this.scaleFactor++;
            if (flag != 0) {
                break;
            }
        }

        this.sampleStep = 1;
        return 0;
    }

    boolean initLimits() {
        new Point();
        final BitMath bitMath = new BitMath();
        this.seedGenerator.countHalvings(1024);
        int arg0 = 0;
        bitMath.set(this.estimateScale());
        if (BitMath.isGreater(BitMath.ZERO, bitMath)) {
            return false;
        }
        this.diagMap.setShifted(arg0, BitMath.toInt(BitMath.multiply(BitMath.SCALE, BitMath.divide(bitMath, this.cosAcc))));
        BitMath lower = BitMath.subtract(bitMath, BitMath.valueOf(3L));
        if (BitMath.isGreater(BitMath.FLOOR, lower)) {
            lower.set(BitMath.FLOOR);
        }
        this.seedGenerator.setShifted(arg0, BitMath.toInt(BitMath.multiply(BitMath.SCALE, BitMath.divide(lower, this.cosAcc))));
        this.horizMap.setShifted(arg0, BitMath.toInt(BitMath.multiply(BitMath.SCALE,
                BitMath.divide(BitMath.add(bitMath, BitMath.valueOf(3L)), this.cosAcc))));
        return true;
    }

    void estimateAngle() {
        int flag = Affine.loopFlag;
        this.seedGenerator.countHalvings(537);
        final byte[] flags = this.flags;
        // per slope row: [0] and [2] mixing weights, [1] their complement, [3] accumulated gradient energy
        final int[][] scores = new int[19][4];
        final int[] slopes = {};
        int edgeHits = 0;
        final BitMath[] matrix = new BitMath[6];
        matrix[0] = new BitMath();
        matrix[1] = new BitMath();
        matrix[2] = new BitMath();
        matrix[3] = new BitMath();
        matrix[4] = new BitMath();
        matrix[5] = new BitMath();
        final Affine affine = new Affine();
        final int[] factors = {};
        int shift = this.seedGenerator.countHalvings(537);
        final int posX = this.baseKernel.posX;
        final int posY = this.baseKernel.posY;
        if (shift > 4) {
            shift = 4;
        }
        int step = 1 << shift;
        int maxRowStep = step * 10;
        int stride = posX + 3 >> 2 << 2;
        int k = 0;
        while (k < 10) {
            int slope = slopes[k];
            int lowerRow = 9 - k;
            int upperRow = 9 + k;
            scores[upperRow][2] = 0;
            scores[lowerRow][0] = 0;
            scores[upperRow][0] = slope;
            scores[lowerRow][2] = slope;
            scores[lowerRow][1] = scores[upperRow][1] = 128 - slope;
            scores[upperRow][3] = 0;
            scores[lowerRow][3] = 0;
            k++;
            if (flag != 0) {
                break;
            }
        }
        int margin = 25;
        int quarterX = posX >> 2;
        int quarterY = posY >> 2;
        int top = (posY >> 1) - quarterY;
        int bottom = (posY >> 1) + quarterY;
        int left = (posX >> 1) - quarterX;
        int right = (posX >> 1) + quarterX;
        int rowStep = 1;
        int threshold = 800;
        int pass = 0;
        // scan the central half of the image, lowering the flatness threshold each pass
        scan:
        while (edgeHits < 600 && threshold > 1 && pass++ < 4) {
            if (threshold > 150) {
                threshold /= 2;
            }
            int diagonalThreshold = threshold * 2;
            int row = top;
            while (row < bottom) {
                int pos = row * stride + left;
                int below = pos + stride;
                int above = pos - stride;
                rowStep += step;
                if (rowStep > maxRowStep) {
                    rowStep = 1;
                }
                int col = left;
                while (col < right) {
                    byte here = flags[pos];
                    byte east = flags[pos + 1];
                    byte northEast = flags[above + 1];
                    byte southEast = flags[below + 1];
                    byte south = flags[below];
                    byte southWest = flags[below - 1];
                    int dx = east - here;
                    int dy = south - here;
                    flat: {
                        if (dx * dx < threshold && dy * dy < threshold
                                && (here - southWest) * (here - southWest) < diagonalThreshold
                                && (here - southEast) * (here - southEast) < diagonalThreshold
                                && (here - northEast) * (here - northEast) < diagonalThreshold) {
                            pos += step;
                            below += step;
                            above += step;
                            if (flag == 0) {
                                break flat;
                            }
                        }
                        edgeHits++;
                        int gradX = dx << 7;
                        int stepX = northEast - east;
                        int gradY = dy << 7;
                        int stepY = southEast - south;
                        int stepX2 = southEast - east;
                        int stepY2 = southWest - south;
                        int middle = 9;
                        int energyX = gradX * gradX;
                        int energyY = gradY * gradY;
                        if (energyX < energyY) {
                            scores[middle][3] += energyX >> 12;
                            if (flag != 0) {
                                scores[middle][3] += energyY >> 12;
                            }
                        } else {
                            scores[middle][3] += energyY >> 12;
                        }
                        int lowerRow = 8;
                        int upperRow = 10;
                        int offset = 1;
                        while (offset < 10) {
                            int mixedX = gradX + scores[lowerRow][2] * stepX;
                            int lowerEnergyX = mixedX * mixedX;
                            int mixedY = gradY + scores[lowerRow][2] * stepY;
                            int lowerEnergyY = mixedY * mixedY;
                            if (lowerEnergyX < lowerEnergyY) {
                                scores[lowerRow][3] += lowerEnergyX >> 12;
                                if (flag != 0) {
                                    scores[lowerRow][3] += lowerEnergyY >> 12;
                                }
                            } else {
                                scores[lowerRow][3] += lowerEnergyY >> 12;
                            }
                            int mixedX2 = gradX + scores[upperRow][0] * stepX2;
                            int upperEnergyX = mixedX2 * mixedX2;
                            int mixedY2 = gradY + scores[upperRow][0] * stepY2;
                            int upperEnergyY = mixedY2 * mixedY2;
                            if (upperEnergyX < upperEnergyY) {
                                scores[upperRow][3] += upperEnergyX >> 12;
                                if (flag != 0) {
                                    scores[upperRow][3] += upperEnergyY >> 12;
                                }
                            } else {
                                scores[upperRow][3] += upperEnergyY >> 12;
                            }
                            lowerRow--;
                            upperRow++;
                            offset++;
                            if (flag != 0) {
                                break;
                            }
                        }
                        pos += step;
                        below += step;
                        above += step;
                    }
                    col += step;
                    if (flag != 0) {
                        break;
                    }
                }
                row += rowStep;
                if (flag != 0) {
                    break scan;
                }
            }
        }
        scores[9][3] = (scores[9][3] >> 8) * factors[0];
        k = 1;
        while (k < 10) {
            scores[9 + k][3] = (scores[9 + k][3] >> 8) * factors[k];
            scores[9 - k][3] = (scores[9 - k][3] >> 8) * factors[k];
            k++;
            if (flag != 0) {
                break;
            }
        }

        int best = scores[9][3];
        int spare = 0;
        int minIndex = 9;
        int candidate = 0;
        while (candidate < 18) {
            if (candidate != 9 && scores[candidate][3] < best) {
                best = scores[candidate][3];
                minIndex = candidate;
            }
            candidate++;
            if (flag != 0) {
                break;
            }
        }

        // refine the best slope with a parabolic fit over its neighbours
        int correction = 0;
        int result = -45 + minIndex * 5;
        if (minIndex > 0 && minIndex < 17) {
            int denom = 2 * (scores[minIndex - 1][3] + scores[minIndex + 1][3] - 2 * scores[minIndex][3]);
            if (denom != 0) {
                correction = 5 * (scores[minIndex - 1][3] - scores[minIndex + 1][3]) / denom;
            }
            result = -45 + minIndex * 5 + correction;
        }
        this.angle = result;
        this.rotation = BitMath.divide(BitMath.multiply(BitMath.PI, BitMath.valueOf(this.angle)), BitMath.valueOf(180L));
        this.sinAcc.set(BitMath.sin(this.rotation));
        this.cosAcc.set(BitMath.cos(this.rotation));
        this.rateHigh.set(BitMath.divide(this.sinAcc, this.cosAcc));
        matrix[0].set(BitMath.ZERO);
        matrix[1].set(BitMath.ZERO);
        matrix[2].set(this.cosAcc);
        matrix[5].set(this.cosAcc);
        matrix[3].set(this.sinAcc);
        matrix[4].set(BitMath.subtract(BitMath.ZERO, this.sinAcc));
        affine.setValues(matrix);
        Cell.setTransform(1, affine);
    }
}
