package app.vision;

import common.state.Toggle;
import png.BitScale;
import png.Context;
import png.PngFilter;
import png.Point;
import png.Rect;
import png.Stats;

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
    FieldElement rotation;
    FieldElement sinAcc;
    FieldElement cosAcc;
    FieldElement rateHigh;
    BitScale diagMap;
    int edgeCount;
    int pendingCount;
    Rect bounds;
    TransformTable[] cornerPoints;
    TransformTable[] cornerPoints2;
    TransformTable[] extraPoints;
    int[] lineScores;
    int[] weights;
    ProjectivePoint sampler;
    BitScale bufferMap;
    int[] pathCosts;
    int gridSize;
    int bestSize;
    int bestIndex;
    int[] knots;
    TransformTable[][] cells;
    int[] cellIndex;
    boolean built;
    FieldElement[][] bumpX;
    FieldElement[][] bumpY;
    ProjectivePoint[][] patches;
    ProjectivePoint rootPatch;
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
    int tableMainSize;

    int moduleSizing;


    /**
     * Values above HIGH become class 0, values below LOW class 1, and values between them class 2.
     */
    private static final int THRESHOLD_HIGH = 133;


    private static final int THRESHOLD_LOW = 123;


    int                  bandTriangleH;

    int                  allocWidth;

    int                  allocHeight;

    int                  interpolating_surface_grid_size;

    boolean              cc2WH;

    int                  scaleRatio;

    int                  sharpenMode;

    int                  refineLevel;

  int[] cornerDepths;

  int muSize;

  int bestN;

  int bestMu;


  int bestMatchScore;

    int state;

    int[] workArea;
    private static String[] messages = {
            decryptChars(decryptString("")),
            decryptChars(decryptString("")),
            decryptChars(decryptString(""))
    };

    AngleSearch() {
        int flag = ProjectivePoint.passCount;
        bounds = new Rect();
        cornerPoints = new TransformTable[4];
        int index = 0;
        while (index < 4) {
            cornerPoints[index] = new TransformTable();
            index++;
            if (flag != 0) {
                break;
            }
        }
        cornerPoints2 = new TransformTable[4];
        int index2 = 0;
        while (index2 < 4) {
            cornerPoints2[index2] = new TransformTable();
            index2++;
            if (flag != 0) {
                break;
            }
        }
        extraPoints = new TransformTable[4];
        int index3 = 0;
        while (index3 < 4) {
            extraPoints[index3] = new TransformTable();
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
        rotation = new FieldElement(FieldElement.ZERO);
        sinAcc = new FieldElement();
        cosAcc = new FieldElement();
        rateHigh = new FieldElement();
        rootPatch = new ProjectivePoint();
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
        int flag = ProjectivePoint.passCount;
        this.baseKernel = new Point();
        new TransformTable();
        TransformTable.resetRow(0, new ProjectivePoint());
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
        int flag = ProjectivePoint.passCount;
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
        int flag = ProjectivePoint.passCount;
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
        int flag = ProjectivePoint.passCount;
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
        this.gridSize = this.bestN;
        this.cc2WH = false;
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

            if (this.gridFromEnvelope(this.charGrid, this.candidateType) == 1) {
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
        final FieldElement bitMath = new FieldElement();
        this.seedGenerator.countHalvings(1024);
        int arg0 = 0;
        bitMath.set(this.estimate());
        if (FieldElement.isGreater(FieldElement.ZERO, bitMath)) {
            return false;
        }
        this.diagMap.setShifted(arg0, FieldElement.toInt(FieldElement.multiply(FieldElement.SCALE, FieldElement.divide(bitMath, this.cosAcc))));
        FieldElement lower = FieldElement.subtract(bitMath, FieldElement.valueOf(3L));
        if (FieldElement.isGreater(FieldElement.FLOOR, lower)) {
            lower.set(FieldElement.FLOOR);
        }
        this.seedGenerator.setShifted(arg0, FieldElement.toInt(FieldElement.multiply(FieldElement.SCALE, FieldElement.divide(lower, this.cosAcc))));
        this.horizMap.setShifted(arg0, FieldElement.toInt(FieldElement.multiply(FieldElement.SCALE,
                FieldElement.divide(FieldElement.add(bitMath, FieldElement.valueOf(3L)), this.cosAcc))));
        return true;
    }

    void estimateAngle() {
        int flag = ProjectivePoint.passCount;
        this.seedGenerator.countHalvings(537);
        final byte[] flags = this.flags;
        // per slope row: [0] and [2] mixing weights, [1] their complement, [3] accumulated gradient energy
        final int[][] scores = new int[19][4];
        final int[] slopes = {0, 11, 23, 34, 47, 60, 74, 90, 107, 128};
        int edgeHits = 0;
        final FieldElement[] matrix = new FieldElement[6];
        matrix[0] = new FieldElement();
        matrix[1] = new FieldElement();
        matrix[2] = new FieldElement();
        matrix[3] = new FieldElement();
        matrix[4] = new FieldElement();
        matrix[5] = new FieldElement();
        final ProjectivePoint affine = new ProjectivePoint();
        final int[] factors = {128, 127, 124, 119, 113, 105, 96, 86, 75, 64};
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
        this.rotation = FieldElement.divide(FieldElement.multiply(FieldElement.PI, FieldElement.valueOf(this.angle)), FieldElement.valueOf(180L));
        this.sinAcc.set(FieldElement.sin(this.rotation));
        this.cosAcc.set(FieldElement.cos(this.rotation));
        this.rateHigh.set(FieldElement.divide(this.sinAcc, this.cosAcc));
        matrix[0].set(FieldElement.ZERO);
        matrix[1].set(FieldElement.ZERO);
        matrix[2].set(this.cosAcc);
        matrix[5].set(this.cosAcc);
        matrix[3].set(this.sinAcc);
        matrix[4].set(FieldElement.subtract(FieldElement.ZERO, this.sinAcc));
        affine.setFromArray(matrix);
        TransformTable.resetRow(1, affine);
    }




  // Counts the run lengths of alternating flag bits along the rows of a window around the
  // kernel, correlates the histograms of both colours and returns the interpolated peak.
  FieldElement
  estimate()
  {
    int frm= 0;
    int[] pt= new int[2];
    int rad= 30;
    int run= 1;
    int[] lpt= new int[2];
    int[] rpt= new int[2];
    int lt, rt;
    int adv;

    int xmin;
    int ymin;
    int win= rad*baseKernel.posY/200;
    ProjectivePoint tmp= new ProjectivePoint(), t1= new ProjectivePoint();
    FieldElement tv1;

    new FieldElement();
    xmin= baseKernel.posX<<7;
    ymin= baseKernel.posY<<7;
  
    final TransformTable tbl1= new TransformTable();
    tbl1.transformPoint(frm, 0, xmin, ymin);
    tbl1.transformScaled(frm, 1, pt);
    final TransformTable tbl2= new TransformTable();
    tbl2.transformPoint(frm, 1, (pt[0]-win)<<8, (pt[1]-win)<<8);
    final TransformTable tbl3= new TransformTable();
    tbl3.transformPoint(frm, 1, (pt[0]+win)<<8, (pt[1]-win)<<8);
    tbl2.inverseTransform(frm, 0, lpt);
    tbl3.inverseTransform(frm, 0, rpt);

    int k= (rpt[0]>>8)-(lpt[0]>>8)+2;
    int[] acc= new int[k];
    tv1= FieldElement.mul(FieldElement.fromLong(1000L), rateHigh);
    adv= FieldElement.toInt(tv1);
    acc[k-1]= (adv*(k-1)+500)/1000;
    for (int n= k-2; 0<=n; n--)
    {
      acc[n]= (adv*n+500)/1000;
      acc[n+1]-= acc[n];
    }

    int offs= (baseKernel.posX+3)>>2<<2;
    int n2= horizMap.getShifted(frm)+9*256+128;
    int hi_n= n2>>8, lo_n= hi_n;
    int[] hi= new int[hi_n], lo= new int[lo_n];
    final int hii= hi_n-7;

    TransformTable.loadBackward(frm, 1, tmp);
    TransformTable.loadForward(frm, 0, t1);
    tmp.stepState(t1);
    tmp.loadCoords();

    adv= FieldElement.toInt(FieldElement.mul(FieldElement.UNIT, cosAcc));

    for (int y= (pt[1]-win)<<8; y<(pt[1]+win)<<8; y+= adv)
    {
      int i= 0;
      lt= pt[0]-win;
      rt= pt[0]+win;

      tmp.projectTo(lt<<8, y, lpt);
      lt= (lpt[0]+128)>>8;
      int lh= (lpt[1]+128)>>8;
      tmp.projectTo(rt<<8, y, rpt);
      rt= (rpt[0]+128)>>8;
      int rh= (rpt[1]+128)>>8;
      
      final int n0= rt-lt-1;
      k=(baseKernel.posY-1-(lh+acc[0]))*offs+lt;
      int l= k;
      
      int col= flags[l]&1;
      lh= 1;
      while ((flags[l]&1)==col && lh<n0)
      {
        lh++;
        lh++;
        l+= 2+(acc[lh-1]+acc[lh])*offs;
      }
      col^= 1;

      if ((flags[l-1-acc[lh]*offs]&1)==col)
      {
        l-= 1+acc[lh]*offs;
        lh--;
      }

      for (; lh<n0; )
      {
        l+= 2+(acc[lh]+acc[lh+1])*offs;
        if ((flags[l]&1)==col)
        {
          i++;
        }
        else
        if ((flags[l-1-acc[lh+1]*offs]&1)==col)
        {
          if ((flags[l+1+acc[lh+2]*offs]&1)==col)
          {
            i++;
          }
          else
          {
            k= (i<<1)+1;
            if (k<=hii)
            {
              if (col==0)
              {
                lo[k]++;
              }
              else
              {
                hi[k]++;
              }
            }
            i= 0;
            col^= 1;
          }
        }
        else
        {
          k= i<<1;
          if (k<=hii)
          {
            if (col==0)
            {
              lo[k]++;
            }
            else
            {
              hi[k]++;
            }
          }

          l-= 1+acc[lh+1]*offs;
          lh--;

          i= 0;
          col^= 1;
        }
        lh++;
        lh++;
      }
    }

    n2= -1;
    for (int j= hii; 1<=j; j--)
    {
      if (0<hi[j] || 0<lo[j])
      {
        n2= j+1;
        break;
      }
    }
    if (n2<0)
    {
      t1= tmp= null;
      tv1= FieldElement.fromLong(-1L);
      return tv1;
    }

    int kstt, mmax=0, km=0, mmlo=0, mmhi=0, kmlo=0, kmhi=0;

    for (int h= 0; h<n2; h++)
    {
      if (mmlo<lo[h])
      {
        mmlo= lo[h];
        kmlo= h;
      }
      if (mmhi<hi[h])
      {
        mmhi= hi[h];
        kmhi= h;
      }
    }

    int i= Math.max(16, Math.max(kmlo, kmhi)/2);

    // cross-correlate both histograms to find their shift
    for (int k2= -i; k2<=i; k2++)
    {
      int mm= 0;
      for (int h= 0; h<n2; h++)
      {
        if (!(0<=h+k2 && h+k2<=n2-1))
        {
          continue;
        }
        mm+= lo[h]*hi[h+k2];
      }
      if (mmax<mm)
      {
        mmax= mm;
        km= k2;
      }
    }

    lastScore= (0<=km)?km:-km;

    i= n2+Math.abs(km);
    int[] mm= new int[i];
    kstt= km/2;
    int kstd= 0;
    if (km%2==1)
    {
      kstd= 1;
    }

    int j;
    if (0<kstt)
    {
      j= (2*kstt+1+kstd)>>1;
    }
    else
    {
      j= 1;
    }
    for (; j<n2; j++)
    {
      k= 0;
      if (0<=j-kstt && j-kstt<hi_n)
      {
        k+= (2-kstd)*lo[j-kstt];
      }
      if (0<=j-(kstt+1) && j-(kstt+1)<hi_n)
      {
        k+= kstd*lo[j-(kstt+1)];
      }
      int l= 0;
      if (0<=j+kstt && j+kstt<hi_n)
      {
        l+= (2-kstd)*hi[j+kstt];
      }
      if (0<=j+(kstt+1) && j+(kstt+1)<hi_n)
      {
        l+= kstd*hi[j+(kstt+1)];
      }
      mm[j]= (k+l)>>1;
    }

    int ml=0, kml=0;

    for (int h= run; h<i; h++)
    {
      int dt= mm[h-1]+mm[h];
      if (ml<dt)
      {
        ml= dt;
        if (mm[h]>mm[h-1])
        {
          j= mm[h];
          kml= h;
        }
        else
        {
          j= mm[h-1];
          kml= h-1;
        }
      }
    }

    if (0<kml && kml<hi_n-1)
    {
      int dd= mm[kml]-mm[kml-1];
      if (0>dd)
      {
        dd= 0;
      }
      int d2;
      if (kml>=i-1)
      {
        d2= 0;
      }
      else
      {
        d2= mm[kml]-mm[kml+1];
      }
      if (0>d2)
      {
        d2= 0;
      }
      
      tv1= FieldElement.add(FieldElement.fromInt(kml+1), FieldElement.fraction(dd-d2, 2*(dd+d2)));
      if (1==debugLevel)
      {
        System.out.println(messages[1]+(((kml+1)*256+256*(dd-d2)/(2*(dd+d2)))));
      }
    }
    else
    if (kml==0)
    {
      tv1= FieldElement.add(FieldElement.ONE, FieldElement.sub(FieldElement.ONE, FieldElement.fraction(mm[0], mm[0]+mm[1])));
    }
    else
    {
      tv1= FieldElement.fromInt(kml+1);
      if (1==debugLevel)
      {
        System.out.println(messages[1]+(kml+1));
      }
    }
    
    return tv1;
  }


  // Moves the four corners of the entry at index in the given frame to the intersections
  // with the other entries of that frame and stores the corners in results[1].
  boolean
  relaxPoints(int[] buffer, int publish, int base, int index, int frame)
  {
    int[] lbox= new int[2];
    int[] pti= new int[2];
    int[] pto= new int[2];
    int[] ptp= new int[2];
    int[] pt_= new int[2];
    int[] pt_nxt_min= new int[2];
    int[] pt_cur_min= new int[2];
    int[] pt_nxt_max= new int[2];
    int[] pt_cur_max= new int[2];
    int[] pt_nxt= new int[2];
    int[] pt_cur= new int[2];

    int[] buff= new int[publish*74];

    for (int i= 0; i<publish*74; i++)
    {
      buff[i]= buffer[i];
    }

    int stt= 74*frame;

    for (int n= 0; n<4; n++)
    {
      lbox[0]= buff[stt+                       index*12+((n+4-1)%4)*3+0];
      lbox[1]= buff[stt+                       index*12+((n+4-1)%4)*3+1];
      pti[0]= pt_cur_min[0]= pt_cur_max[0]= buff[stt+index*12+((n+4)%4)*3+0];
      pti[1]= pt_cur_min[1]= pt_cur_max[1]= buff[stt+index*12+((n+4)%4)*3+1];
      pto[0]= pt_nxt_min[0]= pt_nxt_max[0]= buff[stt+index*12+((n+4+1)%4)*3+0];
      pto[1]= pt_nxt_min[1]= pt_nxt_max[1]= buff[stt+index*12+((n+4+1)%4)*3+1];
      pt_[0]= buff[stt+                        index*12+((n+4+2)%4)*3+0];
      pt_[1]= buff[stt+                        index*12+((n+4+2)%4)*3+1];

      int mct= 0, mxt= 0, mct2= 0, mxt2= 0;

      for (int h= 0; h<6; h++)
      {
        int k= (index+h)%6;
        if (k>index)
        {
          ptp[0]= buff[stt+                                 k*12+((n+4)%4)*3+0];
          ptp[1]= buff[stt+                                 k*12+((n+4)%4)*3+1];
        }
        else
        {
          ptp[0]= buff[stt+                                 k*12+((n+4+1)%4)*3+0];
          ptp[1]= buff[stt+                                 k*12+((n+4+1)%4)*3+1];
        }
        if ((ptp[0]==pto[0] && ptp[1]==pto[1]) || (ptp[0]==pti[0] && ptp[1]==pti[1]))
        {
          continue;
        }
        
        int pter1= 0, pter2= 0;

        int dd1= intersect(lbox, pti, pto, ptp, pt_cur);

        if (100==dd1)
        {
          pter1= 1;
        }
        int dd2= intersect(pt_, pto, pti, ptp, pt_nxt);

        if (100==dd2)
        {
          pter2= 1;
        }

        if (0==pter1 && 0==pter2)
        {
          if (dd1<dd2)
          {
            if (mxt<=dd2)
            {
              continue;
            }
            mxt= dd2;
            pt_nxt_min[0]= pt_nxt[0];
            pt_nxt_min[1]= pt_nxt[1];
          }
          else
          if (mct>dd1)
          {
            mct= dd1;
            pt_cur_min[0]= pt_cur[0];
            pt_cur_min[1]= pt_cur[1];
          }
        }

        if (1==pter1 && 0==pter2 && mxt2>dd2)
        {
          mxt2= dd2;
          pt_nxt_max[0]= pt_nxt[0];
          pt_nxt_max[1]= pt_nxt[1];
        }
        if (1==pter2 && 0==pter1 && mct2>dd1)
        {
          mct2= dd1;
          pt_cur_max[0]= pt_cur[0];
          pt_cur_max[1]= pt_cur[1];
        }
      }

      int di, d2;

      di= (pt_cur_min[0]-pti[0])*(pt_cur_min[0]-pti[0])+(pt_cur_min[1]-pti[1])*(pt_cur_min[1]-pti[1]);
      d2= (pt_nxt_min[0]-pto[0])*(pt_nxt_min[0]-pto[0])+(pt_nxt_min[1]-pto[1])*(pt_nxt_min[1]-pto[1]);

      boolean flappyBin2= false;

      if (pti[0]!=pt_cur_min[0] || pti[1]!=pt_cur_min[1])
      {
        buff[stt+index*12+((n+4)%4)*3+0]= pti[0]= pt_cur_min[0];
        buff[stt+index*12+((n+4)%4)*3+1]= pti[1]= pt_cur_min[1];
      }
      else
      {
        flappyBin2= true;
        buff[stt+index*12+((n+4+1)%4)*3+0]= pto[0]= pt_nxt_max[0];
        buff[stt+index*12+((n+4+1)%4)*3+1]= pto[1]= pt_nxt_max[1];
      }

      if (pto[0]!=pt_nxt_min[0] || pto[1]!=pt_nxt_min[1])
      {
        buff[stt+index*12+((n+4+1)%4)*3+0]= pto[0]= pt_nxt_min[0];
        buff[stt+index*12+((n+4+1)%4)*3+1]= pto[1]= pt_nxt_min[1];
      }

      if (flappyBin2)
      {
        buff[stt+index*12+((n+4)%4)*3+0]= pti[0]= pt_cur_max[0];
        buff[stt+index*12+((n+4)%4)*3+1]= pti[1]= pt_cur_max[1];
      }
    }

    results[1][0][0]= buff[stt+index*12+0*3+0];
    results[1][1][0]= buff[stt+index*12+1*3+0];
    results[1][2][0]= buff[stt+index*12+2*3+0];
    results[1][3][0]= buff[stt+index*12+3*3+0];
    results[1][0][1]= buff[stt+index*12+0*3+1];
    results[1][1][1]= buff[stt+index*12+1*3+1];
    results[1][2][1]= buff[stt+index*12+2*3+1];
    results[1][3][1]= buff[stt+index*12+3*3+1];

    return true;
  }


    int findQuads() {
        int pass = ProjectivePoint.passCount;
        Point size = baseKernel;
        int w = (size.posX + 3) / 4 * 4;
        int curLine = 1;
        int prevLine = 0;
        int[] runCounts = new int[2];
        int[][] runs = new int[2][300];
        blockSizes = new int[200];
        int regionCount = 0;
        int band = 0;
        dirX = new int[6];
        dirY = new int[6];
        int astepDegree = -angle + 45;
        new FieldElement();
        int[][][] quads = new int[10][4][3];
        int[] chosen = new int[3];
        int[] countHolder = new int[2];
        int[] areas = new int[2];
        int[][][] corners = new int[4][4][2];
        int[] bestScores = new int[5];
        int[] bestIndices = new int[5];
        int[] labelState = new int[2];
        int bestCount = 0;
        new FieldElement();
        phase = 1 << pendingCount;
        int bandNowLim = size.posY / phase;
        int cols = size.posX / phase;
        int halfCols = cols / 2;
        int halfRows = bandNowLim / 2;
        FieldElement astepBegin = FieldElement.fromFixed(diagMap.getShifted(pendingCount), 8L);
        int step;
        stepInit: {
            if (layoutType == 1) {
                step = FieldElement.toInt(FieldElement.multiply(FieldElement.multiply(astepBegin, cosAcc),
                        FieldElement.multiply(cosAcc, FieldElement.fromFixed(1600L, 10L)))) + 1;
                if (pass == 0) {
                    break stepInit;
                }
            }
            if (candidateType == 2) {
                step = 1;
                if (pass != 0) {
                    step = 0;
                }
            } else {
                step = 0;
            }
        }
        Context[] ctxFront = new Context[200];
        Stats[] ctxEnd = new Stats[200];
        int labelStart = 0;
        labelState[0] = 0;
        labelState[1] = labelStart;
        int capacity = cols / (step + 2);
        if (capacity > 120) {
            capacity = 120;
        }
        // Region records: 74 ints each (six 12-int quads and a score at offset 72),
        // or 1400 ints of labels followed by one entry per row.
        int[] aboveStat;
        alloc: {
            if (layoutType == 1 || candidateType == 2) {
                aboveStat = new int[capacity * 74];
                aboveStat[74 * (capacity - 1) + 72 + 1] = 1;
                if (pass == 0) {
                    break alloc;
                }
            }
            aboveStat = new int[1400 + bandNowLim];
            aboveStat[1399] = 1;
            int front = 0;
            while (front < 200) {
                ctxFront[front] = new Context();
                front++;
                if (pass != 0) {
                    break;
                }
            }
            int end = 0;
            do {
                if (end >= 200) {
                    break;
                }
                ctxEnd[end] = new Stats();
                end++;
            } while (pass == 0);
        }
        int[] pairFirst = new int[10];
        int[] pairSecond = new int[10];
        int labelBase = 1400;
        if (layoutType == 2 && candidateType != 2) {
            int x = 0;
            do {
                if ((long) x >= bandNowLim) {
                    break;
                }
                aboveStat[labelBase + x] = -1;
                x++;
            } while (pass == 0);
        }
        int[][] edges = new int[2][cols + step + 6];
        edges[0][0] = 0;
        edges[1][0] = 0;
        if (astepDegree < 0) {
            astepDegree += 90;
        }
        while (astepDegree - 15 > 0) {
            astepDegree -= 15;
            band++;
            if (pass != 0) {
                break;
            }
        }
        FieldElement theta = FieldElement.divide(FieldElement.multiply(FieldElement.fromLong(astepDegree), FieldElement.PI),
                FieldElement.fromLong(180L));
        int dir = 0;
        while (dir < 6) {
            // addRunToRegion weighs x by dirY and y by dirX, so dir[band] faces the symbol's corners and
            // a later direction turns each corner toward the next side, as refineCorners takes them.
            dirX[dir] = Math.max(1, FieldElement.toInt(FieldElement.multiply(FieldElement.fromLong(100L), FieldElement.abs(FieldElement.sin(theta)))));
            dirY[dir] = Math.max(1, FieldElement.toInt(FieldElement.multiply(FieldElement.fromLong(100L), FieldElement.abs(FieldElement.cos(theta)))));
            FieldElement.addTo(theta, FieldElement.divide(FieldElement.multiply(FieldElement.fromLong(90L), FieldElement.PI), FieldElement.fromLong(1080L)));
            dir++;
            if (pass != 0) {
                break;
            }
        }
        runCounts[prevLine] = 0;
        int row = 0;
        while (row < bandNowLim + step) {
            int runCount = runLengths(row < bandNowLim && row > 0 ? (size.posY - 1 - row * phase) * w : -1, step, cols);
            runCounts[curLine] = computeRuns(edges[prevLine], runs[prevLine], runCounts[prevLine], edges[curLine],
                    runs[curLine], runCounts[curLine], runCount, step, cols);
            regionCount = linkRuns(row, runs[prevLine], runCounts[prevLine], runs[curLine], runCounts[curLine],
                    aboveStat, regionCount, halfCols, halfRows);
            if (layoutType == 2 && candidateType != 2 && (row + 1 & 0xf) == 0) {
                collectSegments(aboveStat, regionCount, row, ctxFront, labelState, labelBase, ctxEnd, 32);
            }
            prevLine = 1 - prevLine;
            curLine = 1 - curLine;
            row++;
            if (pass != 0) {
                break;
            }
        }
        resultCount = 0;
        search: {
            if (layoutType == 2 && candidateType != 2) {
                collectSegments(aboveStat, regionCount, size.posY + 10, ctxFront, labelState, labelBase, ctxEnd, 32);
                int pairCount = matchPairs(aboveStat, ctxFront, labelBase, cols, bandNowLim, pairFirst, pairSecond);
                int pair = 0;
                while (pair < pairCount) {
                    ctxFront[pairSecond[pair]].level = -1;
                    ctxFront[pairFirst[pair]].level = -1;
                    quads[pair][0][2] = ctxFront[pairFirst[pair]].header.left;
                    quads[pair][1][2] = ctxFront[pairFirst[pair]].header.top;
                    quads[pair][2][2] = ctxFront[pairFirst[pair]].header.right;
                    quads[pair][3][2] = ctxFront[pairFirst[pair]].header.bottom;
                    int cur = 1;
                    int prev = 0;
                    regionCount = 0;
                    int slot = 0;
                    while (slot < 19) {
                        aboveStat[26 * slot + 24 + 1] = 0;
                        slot++;
                        if (pass != 0) {
                            break;
                        }
                    }
                    aboveStat[26 * slot + 24 + 1] = 1;
                    runCounts[prev] = 0;
                    if (quads[pair][1][2] > size.posY - 1 || quads[pair][3][2] > size.posY - 1) {
                        return 0;
                    }
                    int y = quads[pair][1][2];
                    while (y <= quads[pair][3][2]) {
                        int offset = y < bandNowLim && y > 0 ? (size.posY - 1 - y) * w : -1;
                        int runCount = traceContour(blockSizes, offset, cols, quads[pair][0][2], quads[pair][2][2] + 3);
                        if (runCount >= 3 * (cols / 2 + 4)) {
                            return 0;
                        }
                        buildEdges(runs[cur], runCounts, cur, blockSizes, runCount);
                        countHolder[0] = regionCount;
                        if (mergeEdges(y, runs[prev], runCounts[prev], runs[cur], runCounts[cur], aboveStat, countHolder) == 0) {
                            return 0;
                        }
                        regionCount = countHolder[0];
                        prev = 1 - prev;
                        cur = 1 - cur;
                        y++;
                        if (pass != 0) {
                            break;
                        }
                    }
                    int bestArea = 0;
                    int reg = 0;
                    while (reg < regionCount) {
                        int base = 26 * reg;
                        if (aboveStat[base] >= -4000) {
                            int at = base;
                            int half = 0;
                            while (half < 2) {
                                // twice the area of the quad (shoelace formula)
                                areas[half] = (aboveStat[at + 4] + aboveStat[at + 1]) * (aboveStat[at + 3] - aboveStat[at])
                                        + (aboveStat[at + 7] + aboveStat[at + 4]) * (aboveStat[at + 6] - aboveStat[at + 3])
                                        + (aboveStat[at + 10] + aboveStat[at + 7]) * (aboveStat[at + 9] - aboveStat[at + 6])
                                        + (aboveStat[at + 1] + aboveStat[at + 10]) * (aboveStat[at] - aboveStat[at + 9]);
                                if (areas[half] < 0) {
                                    areas[half] = -areas[half];
                                }
                                at += 12;
                                half++;
                                if (pass != 0) {
                                    break;
                                }
                            }
                            if (areas[0] > bestArea || areas[1] > bestArea) {
                                int pick;
                                if (areas[0] > areas[1]) {
                                    pick = 0;
                                    if (pass != 0) {
                                        pick = 1;
                                    }
                                } else {
                                    pick = 1;
                                }
                                bestArea = areas[pick];
                                quads[pair][0][0] = aboveStat[base + 12 * pick + 0];
                                quads[pair][0][1] = aboveStat[base + 12 * pick + 1];
                                quads[pair][1][0] = aboveStat[base + 12 * pick + 3];
                                quads[pair][1][1] = aboveStat[base + 12 * pick + 4];
                                quads[pair][2][0] = aboveStat[base + 12 * pick + 6];
                                quads[pair][2][1] = aboveStat[base + 12 * pick + 7];
                                quads[pair][3][0] = aboveStat[base + 12 * pick + 9];
                                quads[pair][3][1] = aboveStat[base + 12 * pick + 10];
                            }
                        }
                        reg++;
                        if (pass != 0) {
                            break;
                        }
                    }
                    pair++;
                    if (pass != 0) {
                        break;
                    }
                }
                findBestQuad(quads, pairCount, chosen);
                if (chosen[0] < 0) {
                    return 0;
                }
                int corner = 0;
                while (corner < 3) {
                    int side = 0;
                    while (side < 4) {
                        corners[corner][side][0] = quads[chosen[corner]][side][0];
                        corners[corner][side][1] = quads[chosen[corner]][side][1];
                        side++;
                        if (pass != 0) {
                            break;
                        }
                    }
                    corner++;
                    if (pass != 0) {
                        break;
                    }
                }
                int side = 0;
                while (side < 4) {
                    corners[3][side][0] = 0;
                    corners[3][side][1] = 0;
                    side++;
                    if (pass != 0) {
                        break;
                    }
                }
                orderCorners(corners);
                if (computeCenter(corners) == 0L) {
                    return 0;
                }
                results[resultCount][0][0] = corners[0][0][0];
                results[resultCount][0][1] = corners[0][0][1];
                results[resultCount][1][0] = corners[1][1][0];
                results[resultCount][1][1] = corners[1][1][1];
                results[resultCount][2][0] = corners[2][2][0];
                results[resultCount][2][1] = corners[2][2][1];
                results[resultCount][3][0] = corners[3][3][0];
                results[resultCount][3][1] = corners[3][3][1];
                resultCount++;
                if (pass == 0) {
                    break search;
                }
            }
            blockSizes = null;
            int reg = 0;
            while (reg < regionCount) {
                int base = 74 * reg;
                if (aboveStat[base + 0] > -4000) {
                    int quad = 0;
                    while (quad < 6) {
                        int at = base + quad * 12;
                        aboveStat[at] -= step;
                        aboveStat[at + 1] -= step;
                        aboveStat[at + 4] -= step;
                        aboveStat[at + 9] -= step;
                        quad++;
                        if (pass != 0) {
                            break;
                        }
                    }
                    if (candidateType != 2 || layoutType != 2 || refineQuad(aboveStat, base + band * 12) == 0) {
                        int inserted;
                        insert: {
                            if (bestCount < 5) {
                                bestScores[bestCount] = aboveStat[base + 72];
                                bestIndices[bestCount] = reg;
                                bestCount++;
                                inserted = 1;
                                if (pass == 0) {
                                    break insert;
                                }
                            }
                            if (bestScores[bestCount - 1] > aboveStat[base + 72]) {
                                bestScores[bestCount - 1] = aboveStat[base + 72];
                                bestIndices[bestCount - 1] = reg;
                                inserted = 1;
                                if (pass != 0) {
                                    inserted = 0;
                                }
                            } else {
                                inserted = 0;
                            }
                        }
                        if (inserted == 1) {
                            // keep the best list sorted by ascending score
                            int at = bestCount - 1;
                            do {
                                if (at <= 0 || bestScores[at] > bestScores[at - 1]) {
                                    break;
                                }
                                int score = bestScores[at];
                                bestScores[at] = bestScores[at - 1];
                                bestScores[at - 1] = score;
                                int index = bestIndices[at];
                                bestIndices[at] = bestIndices[at - 1];
                                bestIndices[at - 1] = index;
                                at--;
                            } while (pass == 0);
                        }
                    }
                }
                reg++;
                if (pass != 0) {
                    break;
                }
            }
            if (bestCount <= 0) {
                return 0;
            }
            int limit = 1;
            if (candidateType == 2 && layoutType == 2) {
                limit = 5;
                if (limit > bestCount) {
                    limit = bestCount;
                }
            }
            if (relaxPoints(aboveStat, regionCount, step, band, bestIndices[0])) {
                resultCount++;
            }
            int best = 0;
            do {
                if (best >= limit) {
                    break;
                }
                int base = 74 * bestIndices[best];
                refine: {
                    if (layoutType == 1) {
                        refineCorners(aboveStat, base, band);
                        if (pass == 0) {
                            break refine;
                        }
                    }
                    if (candidateType == 2 && layoutType == 2) {
                        refineCornersByRatio(aboveStat, base, band);
                    }
                }
                int at = base + band * 12;
                results[best][0][0] = aboveStat[at];
                results[best][1][0] = aboveStat[at + 3];
                results[best][2][0] = aboveStat[at + 6];
                results[best][3][0] = aboveStat[at + 9];
                results[best][0][1] = aboveStat[at + 1];
                results[best][1][1] = aboveStat[at + 4];
                results[best][2][1] = aboveStat[at + 7];
                results[best][3][1] = aboveStat[at + 10];
                resultCount++;
                best++;
            } while (pass == 0);
        }
        if (debugLevel == 1 && resultCount > 0) {
            System.out.println(new StringBuffer().append(messages[2]).append(results[0][0][0]).append("")
                    .append(results[0][0][1]).toString());
            System.out.println(new StringBuffer().append(messages[2]).append(results[0][1][0]).append("")
                    .append(results[0][1][1]).toString());
            System.out.println(new StringBuffer().append(messages[2]).append(results[0][2][0]).append("")
                    .append(results[0][2][1]).toString());
            System.out.println(new StringBuffer().append(messages[2]).append(results[0][3][0]).append("")
                    .append(results[0][3][1]).toString());
        }
        return resultCount;
    }

    boolean checkQuad(int y) {
        int pass = ProjectivePoint.passCount;
        int i = 0;
        while (i < 4) {
            if (results[y][i][0] < 1 || results[y][i][0] > baseKernel.posX - 1 || results[y][i][1] < 1
                    || results[y][i][1] > baseKernel.posY - 1) {
                return false;
            }
            cornerPoints[i].transformPoint(pendingCount, 0, results[y][i][0] << 8, results[y][i][1] << 8);
            i++;
            if (pass != 0) {
                break;
            }
        }
        return encodeFrame(2);
    }

    int intersect(int[] h0, int[] h1, int[] v0, int[] v1, int[] tot) {
        int threshDist = 2 * diagMap.getShifted(0) / 256;
        int min = Math.min(64, threshDist * threshDist);
        if ((v1[0] - v0[0]) * (v1[0] - v0[0]) + (v1[1] - v0[1]) * (v1[1] - v0[1]) < min) {
            return 100;
        }
        int c = (v1[0] - v0[0]) * (h0[1] - h1[1]) - (h0[0] - h1[0]) * (v1[1] - v0[1]);
        if (c == 0) {
            return 100;
        }
        // position along h1->h0 in 1/1024 units
        int f = ((v1[0] - v0[0]) * (v1[1] - h1[1]) - (v1[1] - v0[1]) * (v1[0] - h1[0]) << 10) / c;
        int rest = 1024 - f;
        tot[0] = f * h0[0] + rest * h1[0] + 512 >> 10;
        tot[1] = f * h0[1] + rest * h1[1] + 512 >> 10;
        return f;
    }

    int refineQuad(int[] uses, int h) {
        int pass = ProjectivePoint.passCount;
        int[] xCoord = new int[4];
        int[] yCoord = new int[4];
        int[] midX = new int[4];
        int[] midY = new int[4];
        int[] lengs = new int[4];
        int[] dot = new int[4];
        xCoord[0] = uses[h];
        xCoord[1] = uses[h + 3];
        xCoord[2] = uses[h + 6];
        xCoord[3] = uses[h + 9];
        yCoord[0] = uses[h + 1];
        yCoord[1] = uses[h + 4];
        yCoord[2] = uses[h + 7];
        yCoord[3] = uses[h + 10];
        diagMap.getShifted(0);
        int i = 0;
        while (i < 4) {
            int p = i + 1 & 3;
            midX[i] = xCoord[i] - xCoord[p];
            midY[i] = yCoord[i] - yCoord[p];
            i++;
            if (pass != 0) {
                break;
            }
        }
        int t = 0;
        int j = 0;
        while (j < 4) {
            int p = j + 1 & 3;
            lengs[j] = midX[j] * midX[j] + midY[j] * midY[j];
            dot[j] = midX[j] * midX[p] + midY[j] * midY[p];
            if (t < lengs[j]) {
                t = lengs[j];
            }
            j++;
            if (pass != 0) {
                break;
            }
        }
        if (t < 256) {
            return -1;
        }
        int shift = 0;
        while (t > 16383) {
            t >>= 1;
            shift++;
            if (pass != 0) {
                break;
            }
        }
        if (shift > 0) {
            int n = 0;
            do {
                if (n >= 4) {
                    break;
                }
                lengs[n] >>= shift;
                dot[n] >>= shift;
                n++;
            } while (pass == 0);
        }
        int side = 0;
        while (side < 4) {
            int p = side + 1 & 3;
            // two neighbouring sides of similar length and close to perpendicular
            if (lengs[side] * 100 > lengs[p] * 75 && lengs[p] * 100 > lengs[side] * 75
                    && dot[side] * dot[side] < (lengs[side] * lengs[p] >> 4) * 1) {
                int q = p + 1 & 3;
                int l = q + 1 & 3;
                if (lengs[side] * 10 * 10 < lengs[q] * 8 * 8 || lengs[q] * 10 * 10 < lengs[side] * 8 * 8
                        || lengs[side] * 10 * 10 < lengs[l] * 8 * 8 || lengs[l] * 10 * 10 < lengs[side] * 8 * 8) {
                    // rebuild the last corner as a parallelogram
                    xCoord[l] = xCoord[q] + midX[side];
                    yCoord[l] = yCoord[q] + midY[side];
                    uses[h] = xCoord[0];
                    uses[h + 3] = xCoord[1];
                    uses[h + 6] = xCoord[2];
                    uses[h + 9] = xCoord[3];
                    uses[h + 1] = yCoord[0];
                    uses[h + 4] = yCoord[1];
                    uses[h + 7] = yCoord[2];
                    uses[h + 10] = yCoord[3];
                }
                return 0;
            }
            side++;
            if (pass != 0) {
                break;
            }
        }
        return -1;
    }

    int runLengths(int currentLine, int w, int width) {
        int pass = ProjectivePoint.passCount;
        int last = w - 1;
        if (currentLine == -1) {
            blockSizes[0] = width + w + 1;
            return 1;
        }
        int pos = 0;
        int count = 0;
        if (phase == 1) {
            int one = currentLine;
            int lim1 = currentLine + width;
            flags[lim1 - 2] |= 1;
            flags[lim1 - 1] &= 0xfe;
            while (true) {
                if ((one & 3) != 0 && (flags[one] & 1) != 0) {
                    one++;
                    if (pass == 0) {
                        continue;
                    }
                }
                if ((flags[one] & 1) != 0) {
                    int scan = one;
                    int word = (flags[scan] << 24) + (flags[scan + 1] << 16) + (flags[scan + 2] << 8) + flags[scan + 3];
                    // skip four set bytes at a time
                    while ((word & 0x1010101) == 16843009) {
                        scan += 4;
                        word = (flags[scan] << 24) + (flags[scan + 1] << 16) + (flags[scan + 2] << 8) + flags[scan + 3];
                        if (pass != 0) {
                            break;
                        }
                    }
                    one = scan;
                    do {
                        if ((flags[one] & 1) == 0) {
                            break;
                        }
                        one++;
                    } while (pass == 0);
                }
                blockSizes[count++] = one - currentLine;
                if (one >= lim1 - 1) {
                    blockSizes[count - 1] = width + w + 1;
                    return count;
                }
                while ((flags[one] & 1) == 0) {
                    if (w > 0 && one - currentLine + last < width - 1 && (flags[one + last] & 1) == 0) {
                        one += w;
                        if (pass == 0) {
                            continue;
                        }
                    }
                    one++;
                    if (pass != 0) {
                        break;
                    }
                }
                blockSizes[count++] = one - currentLine;
                if (pass != 0) {
                    break;
                }
            }
        }
        int start = currentLine;
        int one = start;
        int lim1 = start + width;
        flags[lim1 - 2] |= 2;
        flags[lim1 - 1] &= 0xfffd;
        while (true) {
            if (one < lim1 - 4 && (flags[one] >> 1 & 1 | flags[one + 1] & 2 | flags[one + 2] << 1 & 4 | flags[one + 3] << 2 & 8) == 15) {
                one += 4;
                if (pass == 0) {
                    continue;
                }
            }
            while (one < lim1 && (flags[one] & 2) != 0) {
                one++;
                if (pass != 0) {
                    break;
                }
            }
            blockSizes[count++] = one - start;
            if (one >= lim1 - 1) {
                blockSizes[count - 1] = width + w + 1;
                return count;
            }
            while ((flags[one] & 2) == 0) {
                if (one - start + last < width - 1 && (flags[one + last] & 2) == 0) {
                    one += w;
                    if (pass == 0) {
                        continue;
                    }
                }
                one++;
                if (pass != 0) {
                    break;
                }
            }
            blockSizes[count++] = one - start;
        }
    }


    /**
     * Walks the rows of a run-length image, derives a decaying distance value for every
     * position from the previous values and the cost runs, and collects the runs where the
     * value stays above zero. Returns the number of runs written to {@code out}.
     */
    int computeRuns(int[] in, int[] costRuns, int cnCostRuns, int[] curlineSideways,
            int[] out, int cnOutRuns, int fMask, int blockIndex, int extraLen) {
        // The comments below describe the path taken when ProjectivePoint.passCount is zero.
        int flag = ProjectivePoint.passCount;
        // inPos and outPos start at 1 so the left neighbour at index - 1 always exists. in and
        // curlineSideways need one slot more than the positions covered.
        int inPos = 1;
        int outPos = 1;
        int row = 0;
        int open = 0;
        int costRunEnd = -1;
        int costRunIdx = -1;
        int runCount = 0;
        // Filler rows below store this incremented value, so one decay step after them reads as
        // the blockIndex passed in.
        blockIndex++;
        int pos = 0;
        int costRunStart = 0;
        int rowsDone = 0;
        while (rowsDone < fMask) {
            // pos is never reset, so blockSizes holds ascending cumulative row ends, not widths.
            scan: while (pos < blockSizes[row]) {
                if (pos > costRunEnd) {
                    if (++costRunIdx < cnCostRuns) {
                        // costRuns is read as triples, and only the start and inclusive end are
                        // used here.
                        costRunStart = costRuns[3 * costRunIdx];
                        costRunEnd = costRuns[3 * costRunIdx + 1];
                        if (flag != 0) {
                            costRunEnd = costRunStart = extraLen + blockIndex + 9;
                        }
                    } else {
                        // no runs left: move the bounds past the end of the row
                        costRunEnd = costRunStart = extraLen + blockIndex + 9;
                    }
                }
                int gapEnd = costRunStart < blockSizes[row] ? costRunStart : blockSizes[row];
                while (true) {
                    gapStep: {
                        if (pos < gapEnd) {
                            decay: {
                                // Outside cost runs the value decays by one per position, so 3
                                // becomes 2, 1, 0.
                                if (curlineSideways[outPos - 1] > 1) {
                                    curlineSideways[outPos] = curlineSideways[outPos - 1] - 1;
                                    if (flag == 0) {
                                        break decay;
                                    }
                                }
                                curlineSideways[outPos] = 0;
                                if (flag == 0) {
                                    break gapStep;
                                }
                            }
                            pos++;
                            outPos++;
                            inPos++;
                            if (flag == 0) {
                                continue;
                            }
                        }
                    }
                    // At the first zero, any open run ends at the previous position, and the rest
                    // of the gap is skipped without writing its entries.
                    if (pos < gapEnd) {
                        if (open == 1) {
                            // Runs go to out as triples of start, inclusive end and label, with -1
                            // meaning unlabelled.
                            out[3 * runCount + 1] = pos - 1;
                            out[3 * runCount + 2] = -1;
                            runCount++;
                            open = 0;
                        }
                        outPos += gapEnd - pos;
                        inPos += gapEnd - pos;
                        pos = gapEnd;
                        if (flag == 0) {
                            continue scan;
                        }
                    }
                    // costRunEnd is inclusive, hence the + 1, clamped to the row end.
                    int runEnd = costRunEnd + 1 < blockSizes[row] ? costRunEnd + 1 : blockSizes[row];
                    while (pos < runEnd) {
                        int value;
                        // The value is the larger of the two input neighbours, raised to the left
                        // output neighbour while a run is open, minus one.
                        if (in[inPos] < in[inPos - 1]) {
                            value = in[inPos - 1];
                            if (flag != 0) {
                                value = in[inPos];
                            }
                        } else {
                            value = in[inPos];
                        }
                        if (open == 1 && value < curlineSideways[outPos - 1]) {
                            value = curlineSideways[outPos - 1];
                        }
                        curlineSideways[outPos] = value - 1;
                        mark: {
                            // A run closes where the value reaches zero and opens at the first
                            // positive value. Opening zeroes the entry just left of its start.
                            if (curlineSideways[outPos] == 0) {
                                if (open != 1) {
                                    break mark;
                                }
                                out[3 * runCount + 1] = pos - 1;
                                out[3 * runCount + 2] = -1;
                                runCount++;
                                open = 0;
                                if (flag == 0) {
                                    break mark;
                                }
                            }
                            if (open == 0) {
                                out[3 * runCount] = pos;
                                curlineSideways[outPos - 1] = 0;
                                open = 1;
                            }
                        }
                        pos++;
                        outPos++;
                        inPos++;
                        if (flag != 0) {
                            break;
                        }
                    }
                    // The position right after a cost run always takes a decay step before the
                    // next cost run is read.
                    if (pos < blockSizes[row]) {
                        curlineSideways[outPos] = 0;
                        if (0 < curlineSideways[outPos - 1] - 1) {
                            curlineSideways[outPos] = curlineSideways[outPos - 1] - 1;
                        }
                        if (curlineSideways[outPos] == 0 && open == 1) {
                            out[3 * runCount + 1] = pos - 1;
                            out[3 * runCount + 2] = -1;
                            runCount++;
                            open = 0;
                        }
                        pos++;
                        outPos++;
                        inPos++;
                        if (flag != 0) {
                            break;
                        }
                    }
                    continue scan;
                }
                break;
            }
            row++;
            // Returning with a run open leaves its start in out but outside runCount.
            if (++rowsDone >= fMask) {
                return runCount;
            }
            // The row after each scanned row is a filler row, kept inside one open run.
            if (open == 0) {
                out[3 * runCount] = pos;
                if (pos > 0) {
                    curlineSideways[outPos - 1] = 0;
                }
                open = 1;
            }
            inPos += blockSizes[row] - pos;
            // The do-while writes at least once, so blockSizes[row] must exceed pos here.
            do {
                curlineSideways[outPos++] = blockIndex;
                pos++;
            } while (pos < blockSizes[row]);
            row++;
            rowsDone++;
            if (flag != 0) {
                return runCount;
            }
        }
        return runCount;
    }

    /**
     * Connects the runs of the current row to the overlapping runs of the previous row,
     * labelling new regions and merging regions that touch. Returns the new label count.
     */
    int linkRuns(int y, int[] prevRuns, int prevCount, int[] curRuns, int curCount, int[] table,
            int labelCount, int refX, int refY) {
        int flag = ProjectivePoint.passCount;
        int prevPos = 0;
        int curPos = 0;
        int prevIdx = 0;
        int curIdx = 0;
        while (prevIdx < prevCount && curIdx < curCount) {
            if (prevRuns[prevPos] < curRuns[curPos]) {
                // Runs that only touch diagonally still link: previous [2,5] and current [6,9]
                // give 5 + 1 < 6, which is false.
                if (prevRuns[prevPos + 1] + 1 < curRuns[curPos]) {
                    prevIdx++;
                    prevPos += 3;
                    if (flag == 0) {
                        continue;
                    }
                }
                // An unlabelled current run joins the previous run's region. A labelled one means
                // two regions meet, and they are merged.
                if (curRuns[curPos + 2] < 0) {
                    curRuns[curPos + 2] = prevRuns[prevPos + 2];
                    labelCount = addRunToRegion(table, labelCount, y, curRuns, curPos, refX, refY);
                    if (flag != 0) {
                        mergeRegions(table, prevRuns[prevPos + 2], curRuns[curPos + 2]);
                    }
                } else {
                    mergeRegions(table, prevRuns[prevPos + 2], curRuns[curPos + 2]);
                }
                // Whichever run ends first is consumed, since the other may still overlap the next
                // run on the opposite row.
                if (prevRuns[prevPos + 1] < curRuns[curPos + 1]) {
                    prevIdx++;
                    prevPos += 3;
                    if (flag == 0) {
                        continue;
                    }
                }
                curIdx++;
                curPos += 3;
                if (flag == 0) {
                    continue;
                }
            }
            // The current run ends at least two columns before this previous run, so no later
            // previous run can touch it. It gets a region of its own if it has none.
            if (curRuns[curPos + 1] + 1 < prevRuns[prevPos]) {
                if (curRuns[curPos + 2] < 0) {
                    labelCount = addRunToRegion(table, labelCount, y, curRuns, curPos, refX, refY);
                }
                curIdx++;
                curPos += 3;
                if (flag == 0) {
                    continue;
                }
            }
            if (curRuns[curPos + 2] < 0) {
                curRuns[curPos + 2] = prevRuns[prevPos + 2];
                labelCount = addRunToRegion(table, labelCount, y, curRuns, curPos, refX, refY);
                if (flag != 0) {
                    mergeRegions(table, prevRuns[prevPos + 2], curRuns[curPos + 2]);
                }
            } else {
                mergeRegions(table, prevRuns[prevPos + 2], curRuns[curPos + 2]);
            }
            if (prevRuns[prevPos + 1] < curRuns[curPos + 1]) {
                prevIdx++;
                prevPos += 3;
                if (flag == 0) {
                    continue;
                }
            }
            curIdx++;
            curPos += 3;
            if (flag != 0) {
                break;
            }
        }
        // Previous runs are exhausted, so the remaining current runs start or extend regions
        // alone.
        while (curIdx < curCount) {
            labelCount = addRunToRegion(table, labelCount, y, curRuns, curPos, refX, refY);
            curIdx++;
            curPos += 3;
            if (flag != 0) {
                break;
            }
        }
        return labelCount;
    }

    /**
     * Adds a run to its region entry, creating the entry when the run has no label yet.
     * Each entry holds four extreme points (x, y, projection) per direction, followed by the
     * smallest distance to the reference point and the last row seen.
     */
    int addRunToRegion(int[] table, int labelCount, int y, int[] runs, int runPos, int refX, int refY) {
        int flag = ProjectivePoint.passCount;
        // Stride 74 is six directions of 12 values, plus the distance and the last row. The
        // single-direction layout needs 14.
        int stride = 74;
        int directions = 6;
        if (layoutType == 2 && candidateType != 2) {
            stride = 14;
            directions = 1;
        }
        if (runs[runPos + 2] < 0) {
            int base = labelCount * stride;
            // A nonzero last-row value at the next index means that entry is in use. A stale entry
            // is recycled instead, and labelCount does not grow.
            if (table[base + directions * 12 + 1] != 0) {
                int slot = findReusableSlot(table, labelCount, y);
                runs[runPos + 2] = slot;
                base = slot * stride;
                if (flag != 0) {
                    runs[runPos + 2] = labelCount++;
                }
            } else {
                runs[runPos + 2] = labelCount++;
            }
            int dir = 0;
            while (dir < directions) {
                int dx = dirX[dir];
                int dy = dirY[dir];
                int cell = base + dir * 12;
                // Only the right end feeds the first and fourth projections, and only the left end
                // feeds the second and third. That gives the run's true maxima only while dirX and
                // dirY are non-negative.
                int right = runs[runPos + 1];
                table[cell + 9 + 0] = right;
                table[cell + 0 + 0] = right;
                int left = runs[runPos];
                table[cell + 6 + 0] = left;
                table[cell + 3 + 0] = left;
                table[cell + 9 + 1] = y;
                table[cell + 6 + 1] = y;
                table[cell + 3 + 1] = y;
                table[cell + 0 + 1] = y;
                // Each cell keeps, per direction (dx, dy), the point that maximizes four
                // projections turned 90 degrees apart. For direction (1, 0) these reduce to y, -x,
                // -y and x, which are the bottom, left, top and right extremes.
                table[cell + 0 + 2] = dy * runs[runPos + 1] + dx * y;
                table[cell + 3 + 2] = -dx * runs[runPos] + dy * y;
                table[cell + 6 + 2] = -dy * runs[runPos] - dx * y;
                table[cell + 9 + 2] = dx * runs[runPos + 1] - dy * y;
                dir++;
                if (flag != 0) {
                    break;
                }
            }
            // dir equals directions here, so these writes fill the tail. A run starting at 10 on
            // row 4, against reference (3, 1), gives 7 + 3 = 10.
            table[base + dir * 12] = Math.abs(runs[runPos] - refX) + Math.abs(y - refY);
            table[base + dir * 12 + 1] = y;
            if (flag == 0) {
                return labelCount;
            }
        }
        // A first-point x below -4000 marks an entry that was merged away, with the absorbing
        // label in its y slot. Real coordinates must therefore stay above -4000.
        int base = runs[runPos + 2] * stride;
        // follow merged entries to the region that absorbed them
        while (table[base + 0] < -4000) {
            // Rewriting the run's label to the surviving entry lets the next row link straight to
            // it.
            runs[runPos + 2] = table[base + 1];
            base = table[base + 1] * stride;
            if (flag != 0) {
                break;
            }
        }
        int dir = 0;
        while (dir < directions) {
            int dx = dirX[dir];
            int dy = dirY[dir];
            int cell = base + dir * 12;
            int first = dy * runs[runPos + 1] + dx * y;
            if (table[cell + 0 + 2] < first) {
                table[cell + 0 + 2] = first;
                table[cell + 0] = runs[runPos + 1];
                table[cell + 1] = y;
            }
            int second = -dx * runs[runPos] + dy * y;
            if (table[cell + 3 + 2] < second) {
                table[cell + 3 + 2] = second;
                table[cell + 3] = runs[runPos];
                table[cell + 4] = y;
            }
            int third = -dy * runs[runPos] - dx * y;
            if (table[cell + 6 + 2] < third) {
                table[cell + 6 + 2] = third;
                table[cell + 6] = runs[runPos];
                table[cell + 7] = y;
            }
            int fourth = dx * runs[runPos + 1] - dy * y;
            if (table[cell + 9 + 2] < fourth) {
                table[cell + 9 + 2] = fourth;
                table[cell + 9] = runs[runPos + 1];
                table[cell + 10] = y;
            }
            dir++;
            if (flag != 0) {
                break;
            }
        }
        int distance = Math.abs(runs[runPos] - refX) + Math.abs(y - refY);
        if (table[base + directions * 12] > distance) {
            table[base + directions * 12] = distance;
        }
        table[base + directions * 12 + 1] = y;
        return labelCount;
    }

    /** Picks an entry that is no longer touched by the current row so it can be reused. */
    int findReusableSlot(int[] table, int labelCount, int y) {
        int flag = ProjectivePoint.passCount;
        int result = 0;
        int[] best = new int[2];
        int stride = 74;
        int directions = 6;
        if (layoutType == 2 && candidateType != 2) {
            stride = 14;
            directions = 1;
        }
        int found = 0;
        int slot = 0;
        while (slot < labelCount) {
            int base = slot * stride;
            check: {
                // An entry is stale when neither this row nor the previous one touched it, so no
                // run can still link to it.
                if (table[base + directions * 12 + 1] < y - 1) {
                    // Merged entries are taken at once, since all their data lives in the
                    // absorbing region.
                    if (table[base + 0] < -4000) {
                        return slot;
                    }
                    if (found == 0) {
                        best[0] = slot;
                        best[1] = table[base + directions * 12];
                        found++;
                        if (flag == 0) {
                            break check;
                        }
                    }
                    // At the second stale entry the search stops. It keeps whichever of the two
                    // has the larger best distance, leaving the region nearer the reference
                    // intact.
                    int choice;
                    if (best[1] > table[base + directions * 12]) {
                        choice = best[0];
                        if (flag == 0) {
                            return choice;
                        }
                    }
                    choice = slot;
                    return choice;
                }
            }
            slot++;
            if (flag != 0) {
                break;
            }
        }
        // With fewer than two stale entries and none merged, slot 0 is returned.
        return result;
    }

    /** Merges the region of {@code second} into the region of {@code first}. */
    void mergeRegions(int[] table, int first, int second) {
        int flag = ProjectivePoint.passCount;
        int stride = 74;
        int directions = 6;
        if (layoutType == 2 && candidateType != 2) {
            stride = 14;
            directions = 1;
        }
        int firstBase = first * stride;
        while (table[firstBase + 0] < -4000) {
            first = table[firstBase + 1];
            firstBase = first * stride;
            if (flag != 0) {
                break;
            }
        }
        int secondBase = second * stride;
        while (table[secondBase + 0] < -4000) {
            second = table[secondBase + 1];
            secondBase = second * stride;
            if (flag != 0) {
                break;
            }
        }
        // Both labels resolve to one region. Marking it as merged into itself would make every
        // forwarding loop spin forever.
        if (first == second) {
            return;
        }
        int dst = firstBase;
        int src = secondBase;
        int point = 0;
        while (point < 4 * directions) {
            // Point by point the larger projection wins, and its coordinates come along.
            if (table[dst + 2] < table[src + 2]) {
                table[dst + 2] = table[src + 2];
                table[dst + 0] = table[src + 0];
                table[dst + 1] = table[src + 1];
            }
            dst += 3;
            src += 3;
            point++;
            if (flag != 0) {
                break;
            }
        }
        // After the loop, dst and src sit on the tail: the smaller distance and the later row are
        // kept.
        if (table[dst + 0] > table[src + 0]) {
            table[dst + 0] = table[src + 0];
        }
        if (table[dst + 1] < table[src + 1]) {
            table[dst + 1] = table[src + 1];
        }
        // mark the absorbed entry and point it at its new region
        table[secondBase + 0] = -4001;
        table[secondBase + 1] = first;
    }

    /**
     * Builds the sampling transform from the four corners and scales it by the inverse square root
     * of their enclosed area before passing the derived form to TransformTable.
     */
    boolean encodeFrame(int rotation) {
        int flag = ProjectivePoint.passCount;
        final int D = 2;
        int[][] ptcont = new int[4][D];
        FieldElement[][] ptcontLP = new FieldElement[4][D];

        for (int pidx = 0; pidx < 4; pidx++) {
            // Positions arrive in 1/256 units, and fromFraction keeps them as fractions.
            cornerPoints[pidx].inverseTransform(0, 0, ptcont[pidx]);
            ptcontLP[pidx][0] = FieldElement.fromFraction(ptcont[pidx][0], 256L);
            ptcontLP[pidx][1] = FieldElement.fromFraction(ptcont[pidx][1], 256L);
            if (flag != 0) {
                break;
            }
        }

        // new transformation
        ProjectivePoint trmat = new ProjectivePoint();
        trmat.combineStep(ptcontLP[1], ptcontLP[0], ptcontLP[2], ptcontLP[3]);

        sampler = trmat;

        // area of the corner quadrilateral
        quadArea = 0;
        for (int pidx = 0; pidx < 4; pidx++) {
            int py = (pidx + 1) % 4;
            // Shift binds weaker than + and -, so the sum and the difference are each cut to whole
            // pixels before multiplying. A 10 by 10 square from (0,0) sums to -200.
            quadArea += (ptcont[py][1] + ptcont[pidx][1] >> 8) * (ptcont[py][0] - ptcont[pidx][0] >> 8);
            if (flag != 0) {
                break;
            }
        }

        quadArea /= 2;
        // The sign follows the corner order, so -100 becomes 100.
        if (quadArea < 0) {
            quadArea = -quadArea;
        }

        // An area of 100 gives a factor of 10 and a scale of 0.1. Corners enclosing no area give a
        // zero factor.
        FieldElement factor = new FieldElement(FieldElement.sqrt(FieldElement.fromInt(quadArea)));

        ProjectivePoint resTrans = new ProjectivePoint();
        resTrans.setAllTo(FieldElement.divide(FieldElement.ONE, factor));
        resTrans.stepState(trmat);

        ProjectivePoint resTransInv = new ProjectivePoint();
        resTransInv.computeDerived(resTrans);

        TransformTable.resetRow(rotation, resTransInv);
        return true;
    }

    /**
     * Searches a window around each corner, records a score per corner, and clears one score when
     * the others are strong.
     */
    boolean estimateRegions() {
        int flag = ProjectivePoint.passCount;
        int[] cp1 = new int[2];
        int[] cp2 = new int[2];
        int stepLength = 20;
        int near = 200;
        int far = 800;
        int minScore = 80;
        cornerPoints[0].inverseTransform(0, 2, cp1);
        cornerPoints[1].inverseTransform(0, 2, cp2);

        int height = Math.abs(cp1[1] - cp2[1]);
        bufferMap.setShifted(0, height / (bestMu * 4 + 17));
        int shiftTemp2 = bufferMap.countHalvings((stepLength << 8) / 10);

        // Scales by 9/256, rounded to nearest: 300 gives (2700 + 128) >> 8 = 11.
        int square_cost = bufferMap.getShifted(shiftTemp2) * 9 + 128 >> 8;

        int shiftTemp = 0;
        if (shiftTemp2 > 0) {
            int prevShift = bufferMap.getShifted(shiftTemp2 - 1) * 5 + 128 >> 8;
        }

        int[] cp = new int[2];
        int[] scaled = new int[2];
        int[] mm = new int[6];
        int[] offset = new int[2];
        int failCount = 0;
        for (int jjj = 0; jjj < 4; jjj++) {
            lineScores[jjj] = 0;
            switch (jjj) {
                case 0:
                    // Each corner's window reaches near on one side and far on the other, mirrored
                    // from corner to corner.
                    mm[0] = -near; mm[1] = -far; mm[2] = far; mm[3] = near;
                    if (flag == 0) {
                        break;
                    }
                case 1:
                    mm[0] = -near; mm[1] = -near; mm[2] = far; mm[3] = far;
                    if (flag == 0) {
                        break;
                    }
                case 2:
                    mm[0] = -far; mm[1] = -near; mm[2] = near; mm[3] = far;
                    if (flag == 0) {
                        break;
                    }
                case 3:
                    mm[0] = -far; mm[1] = -far; mm[2] = near; mm[3] = near;
                    break;
                default:
                    break;
            }

            switch (jjj) {
                case 0:
                    offset[0] = 350;
                    offset[1] = -350;
                    if (flag == 0) {
                        break;
                    }
                case 1:
                    offset[0] = 350;
                    offset[1] = 350;
                    if (flag == 0) {
                        break;
                    }
                case 2:
                    offset[0] = -350;
                    offset[1] = 350;
                    if (flag == 0) {
                        break;
                    }
                case 3:
                    offset[0] = -350;
                    offset[1] = -350;
                    break;
                default:
                    break;
            }

            cornerPoints[jjj].inverseTransform(shiftTemp2, 2, cp);

            // Converts 1/256 units to 1/100 units, so 2560 becomes 1000.
            scaled[0] = cp[0] * 100 >> 8;
            scaled[1] = cp[1] * 100 >> 8;

            if (!searchRegion(jjj, shiftTemp2, scaled, mm, offset, square_cost, 0)) {
                return false;
            }
            if (lineScores[jjj] < minScore) {
                failCount++;
            }
            if (flag != 0) {
                break;
            }
        }

        // The strong-side check runs only when every corner scored at least minScore.
        if (failCount == 0) {
            int max1 = 1000;
            int maxIdx = -1;
            for (int jjj = 0; jjj < 4; jjj++) {
                if (lineScores[jjj] >= 200) {
                    failCount++;
                }
                // max1 starts at 1000, so a score of 1000 or more is never picked as the weakest.
                if (lineScores[jjj] < max1) {
                    max1 = lineScores[jjj];
                    maxIdx = jjj;
                }
                if (flag != 0) {
                    break;
                }
            }

            // drop the weakest side when the other three are strong
            if (maxIdx != -1 && failCount == 3) {
                lineScores[maxIdx] = 0;
                if (flag == 0) {
                    return true;
                }
            }
            if (lineScores[maxIdx] < minScore) {
                lineScores[maxIdx] = 0;
                if (flag == 0) {
                    return true;
                }
            }
            // Reached when the count of scores of 200 or more is not three. Corner 3 is cleared
            // whichever side is weakest.
            lineScores[3] = 0;
            return true;
        }

        return true;
    }

    /**
     * Cuts a window around center, binarizes it, and stores the corner's score and refined
     * position. It returns true on every path.
     */
    boolean searchRegion(int corner, int level, int[] center, int[] mm, int[] offset, int scale, int mode) {
        int divisor = mode == 0 ? 9 : 5;
        Rect rect = new Rect();
        int[] stats = new int[2];
        int[] spare = new int[2];
        int minScore = 80;
        byte[][] bits = new byte[1][];
        int[] spareOffset = new int[2];
        // Converts from 1/100 units to pixels: center 1000, mm -200, scale 11 and divisor 9 give
        // (1000 - 244) / 100 = 7.
        rect.left = (center[0] + mm[0] * scale / divisor) / 100;
        rect.top = (center[1] + mm[1] * scale / divisor) / 100;
        rect.right = (center[0] + mm[2] * scale / divisor) / 100;
        rect.bottom = (center[1] + mm[3] * scale / divisor) / 100;
        renderBinary(level, 2, rect, bits);
        bufferMap.getShifted(0);
        new Point(rect.left, rect.top);
        Point origin = new Point(rect.left, rect.top);
        if (scale >= 27) {
            int extra = 0;
            if (ProjectivePoint.passCount != 0) {
                int extraAlt = 0;
            }
        } else {
            int extra = 0;
        }
        int threshold = estimateThreshold(level, bits[0], rect, stats);
        lineScores[corner] = scoreQuality(rect, bits[0], threshold, stats);
        // stats is relative to the window in 1/256 units. Adding origin << 8 makes it absolute, so
        // origin 7 and 640 give 2432, which is 9.5 pixels.
        cornerPoints2[corner].transformPoint(level, 2, stats[0] + (origin.posX << 8), stats[1] + (origin.posY << 8));
        return true;
    }


    /** Scores the neighbourhood of the current centre by counting dark pixels in an
     *      inner square, light pixels in the ring around it and dark pixels in an
     *      outer ring; the result is scaled by 255. */
    int scoreQuality(Rect bounds, byte[] buffer, int threshold, int[] aux) {
        int guard = ProjectivePoint.passCount;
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
        int guard = ProjectivePoint.passCount;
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
        int guard = ProjectivePoint.passCount;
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
        computeInterpWarpScaled(flags, baseKernel, homography, bounds, output[0]);
    }

    /** Rotates the corners so that the weakest one comes last, completes the fourth
     *      corner from the other three and installs the rotation that matches the
     *      corner with the largest coordinate sum.  Returns 0 if more than one
     *      corner has no positive score, else 1. */
    int sortSamplers() {
        {
            int guard = ProjectivePoint.passCount;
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
            matrix.setFromArray(matrixArray);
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
        int guard = ProjectivePoint.passCount;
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
        int guard = ProjectivePoint.passCount;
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


    void computeInterpWarpScaled(byte[] image_in, Point imageWH, ProjectivePoint interp, Rect initialRect,
                                 byte[] out) {
        int flow = ProjectivePoint.passCount;
        int W = initialRect.width();
        int H = initialRect.height();
        int[] Jx = new int[W];
        int[] Jy = new int[W];
        int out_W4 = (imageWH.posX + 3) / 4 * 4;
        // Jx and Jy are 8.8 fixed point. The limit of width-2 pixels keeps X+1 and Y+1 inside for
        // the bilinear taps.
        int max_Jx = (imageWH.posX - 2) * 256;
        int max_Jy = (imageWH.posY - 2) * 256;
        // Input rows are stored bottom-up. Image row Y starts at dyInc - Y*out_W4, so row 0 is the
        // last stored row.
        int dyInc = (imageWH.posY - 1) * out_W4;
        int inImageSize = imageWH.posX * imageWH.posY;
        for (int dy = 0; dy < H; dy++) {
            // Output rows are also written bottom-up, with W rounded up to a multiple of four as
            // the stride. out must hold H times that stride.
            int outIndex = (H - 1 - dy) * ((W + 3) / 4) * 4;
            int Y = initialRect.top + dy;
            interp.interpolate(initialRect.left, initialRect.right - 1, Y, Jx, Jy, dy);
            boolean bilinear = true;
            // Rows whose ends leave the image are sampled with the nearest neighbour instead
            if (Jy[0] < 0 || Jy[0] > max_Jy || Jx[0] < 0 || Jx[0] > max_Jx ||
                    Jy[W - 1] < 0 || Jy[W - 1] > max_Jy || Jx[W - 1] < 0 || Jx[W - 1] > max_Jx) {
                int dx;
                for (dx = 0; dx < W; dx++) {
                    if (Jy[dx] < 0 || Jy[dx] > max_Jy || Jx[dx] < 0 || Jx[dx] > max_Jx) {
                        out[outIndex++] = (byte) (63);
                        if (flow != 0) {
                            // Adding 128 before the shift rounds to the nearest pixel.
                            int closestX = Jx[dx] + 128 >> 8;
                            int closestY = Jy[dx] + 128 >> 8;
                            int inIndex = dyInc - closestY * out_W4 + closestX;
                            out[outIndex++] = (byte) (image_in[inIndex] >> 1);
                        }
                    } else {
                        int closestX = Jx[dx] + 128 >> 8;
                        int closestY = Jy[dx] + 128 >> 8;
                        int inIndex = dyInc - closestY * out_W4 + closestX;
                        out[outIndex++] = (byte) (image_in[inIndex] >> 1);
                    }
                    if (flow != 0) break;
                }
                // With the flag zero, the loop covers the whole row, so bilinear ends false and
                // the row is not sampled again. Samples outside the image get 63.
                bilinear = dx < W;
            }
            if (bilinear) {
                for (int dx = 0; dx < W; dx++) {
                    int blinAdjX = Jx[dx] & 0xFF;
                    int blinAdjY = Jy[dx] & 0xFF;
                    int nXc = 256 - blinAdjX;
                    int nXf = blinAdjX;
                    int blinAdjYc = 256 - blinAdjY;
                    int blinAdjYf = blinAdjY;
                    int inIndex = dyInc - (Jy[dx] >> 8) * out_W4 + (Jx[dx] >> 8);
                    // Because rows are bottom-up, the row for Y+1 sits one stride lower.
                    int inIndex2 = inIndex - out_W4;
                    // A tap outside the buffer writes 0 instead of a sample.
                    boolean outside = inIndex < 0 || inIndex2 < 0 || inIndex >= inImageSize || inIndex2 >= inImageSize;
                    if (outside) {
                        out[outIndex++] = (byte) 0;
                    }
                    if (!outside || flow != 0) {
                        // The four weights always sum to 65536. The shift by 18 removes them and a
                        // further factor of four.
                        int blinAdPx = image_in[inIndex] * nXc * blinAdjYc + image_in[inIndex + 1] * nXf * blinAdjYc +
                                image_in[inIndex2] * nXc * blinAdjYf + image_in[inIndex2 + 1] * nXf * blinAdjYf;
                        out[outIndex++] = (byte) (blinAdPx >> 18);
                    }
                    if (flow != 0) break;
                }
            }
            if (flow != 0) break;
        }
    }

    void buildGrid() {
        int flow = ProjectivePoint.passCount;
        // Version 1 has no grid. Other versions get bestMu/7+2 knots per side, e.g. 2 for
        // versions 2 to 6 and 3 for versions 7 to 13.
        interpolating_surface_grid_size = bestMu == 1 ? 0 : bestMu / 7 + 2;
        if (interpolating_surface_grid_size <= 0) {
            return;
        }
        knots = new int[interpolating_surface_grid_size];
        cells = new TransformTable[interpolating_surface_grid_size][interpolating_surface_grid_size];
        for (int r = 0; r < interpolating_surface_grid_size; r++) {
            for (int c = 0; c < interpolating_surface_grid_size; c++) {
                cells[r][c] = new TransformTable();
                if (flow != 0) break;
            }
            if (flow != 0) break;
        }
        // Maps each coordinate 0..bestN-1 to its cell. The first cell starts at 0, the
        // last runs to bestN, and the others start at their knot.
        cellIndex = new int[bestN];
        computeKnots(bestMu, interpolating_surface_grid_size, knots);
        for (int ki = 0; ki < interpolating_surface_grid_size - 1; ki++) {
            int start = (ki == 0 && flow == 0) ? 0 : knots[ki];
            int end = (ki < interpolating_surface_grid_size - 2 && flow == 0) ? knots[ki + 1] : bestN;
            for (int k = start; k < end; k++) {
                cellIndex[k] = ki;
                if (flow != 0) break;
            }
            if (flow != 0) break;
        }

        int[] origin = new int[2];
        int[] c2 = new int[2];
        int[] c3 = new int[2];
        int[] c4 = new int[2];
        cornerPoints2[0].inverseTransform(0, 3, origin);
        cornerPoints2[1].inverseTransform(0, 3, c2);
        cornerPoints2[2].inverseTransform(0, 3, c3);
        cornerPoints2[3].inverseTransform(0, 3, c4);
        int use_x_span_1 = origin[0];
        int use_y_span_1 = origin[1];
        int use_x_span_2 = c2[0];
        int use_y_span_2 = c2[1];
        int use_x_span = c3[0];
        int use_y_span = c3[1];
        int use_x_span_4 = c4[0];
        int use_y_span_4 = c4[1];
        int last_x_sum = 0;
        int last_y_sum = 0;
        int[] delta = new int[2];
        // This is the denominator of the bilinear weights. cornerPoints2[1] carries the weight at
        // x=0, y=0; [2] at x only; [0] at y only; [3] at both.
        int bandTri_M7a = bestN - 7;
        refineLevel = bufferMap.countHalvings(3 * 256);
        for (int i = 0; i < interpolating_surface_grid_size; i++) {
            int y = knots[i] - 3;
            for (int j = 0; j < interpolating_surface_grid_size; j++) {
                int x = knots[j] - 3;
                // Bilinear estimate from the four corners, corrected by the already placed neighbours
                int sum_y = use_y_span_2 * (bandTri_M7a - y) * (bandTri_M7a - x)
                        + use_y_span * (bandTri_M7a - y) * x
                        + use_y_span_1 * y * (bandTri_M7a - x)
                        + use_y_span_4 * y * x;
                if (i > 0) {
                    int yPrev = knots[i - 1] - 3;
                    last_y_sum = use_y_span_2 * (bandTri_M7a - yPrev) * (bandTri_M7a - x)
                            + use_y_span * (bandTri_M7a - yPrev) * x
                            + use_y_span_1 * yPrev * (bandTri_M7a - x)
                            + use_y_span_4 * yPrev * x;
                }
                int sum_x = use_x_span_2 * (bandTri_M7a - y) * (bandTri_M7a - x)
                        + use_x_span * (bandTri_M7a - y) * x
                        + use_x_span_1 * y * (bandTri_M7a - x)
                        + use_x_span_4 * y * x;
                if (j > 0) {
                    int xPrev = knots[j - 1] - 3;
                    last_x_sum = use_x_span_2 * (bandTri_M7a - y) * (bandTri_M7a - xPrev)
                            + use_x_span * (bandTri_M7a - y) * xPrev
                            + use_x_span_1 * y * (bandTri_M7a - xPrev)
                            + use_x_span_4 * y * xPrev;
                }
                // The neighbour above is already placed and may have been moved by refineCell. Its
                // placed position replaces its bilinear estimate, scaled by bandTri_M7a squared to
                // match sum_y, so shifts carry down the column.
                if (i > 0) {
                    cells[i - 1][j].inverseTransform(0, 3, delta);
                    sum_y += delta[1] * bandTri_M7a * bandTri_M7a - last_y_sum;
                }
                // This is the same correction in x, taken from the left neighbour. delta is
                // overwritten here, after its y value was used.
                if (j > 0) {
                    cells[i][j - 1].inverseTransform(0, 3, delta);
                    sum_x += delta[0] * bandTri_M7a * bandTri_M7a - last_x_sum;
                }
                // A rounded division by bandTri_M7a squared turns the weighted sums back into
                // coordinates.
                cells[i][j].transformPoint(0, 3,
                        (sum_x + (bandTri_M7a * bandTri_M7a >> 1)) / (bandTri_M7a * bandTri_M7a),
                        (sum_y + (bandTri_M7a * bandTri_M7a >> 1)) / (bandTri_M7a * bandTri_M7a));
                // The three finder corners are not refined
                if (i * j != 0 || (i + j) % (interpolating_surface_grid_size - 1) != 0) {
                    // TransformTable (n-1, n-1) has i*j nonzero, so this fourth corner is refined.
                    refineCell(i, j, cells[i][j]);
                }
                if (flow != 0) break;
            }
            if (flow != 0) break;
        }
        // Marks the per-cell grid as ready. buildSurfaces, evaluatePoint and classifyCells use it
        // only after this is set.
        cc2WH = true;
    }

    void refineCell(int starti, int startj, TransformTable adj_interp) {
        int scale = bufferMap.getShifted(refineLevel);
        // With scale=512 (two pixels in 8.8), force is 3 and step is 8. box is 2048, a window of 8
        // pixels on each side of the cell.
        int force = scale * (17) / 10 + 128 >> 8;
        // Grids with more than two knots per side cap the force at 3.
        if (interpolating_surface_grid_size > 2) force = Math.min(force, 3);
        int step = scale * 4 + 128 >> 8;
        int box = scale * 2 + 256 * (force + 1);
        int[] delta = new int[2];
        adj_interp.inverseTransform(refineLevel, 3, delta);
        {
            int x_out1 = delta[0];
            int y_out1 = delta[1];
            Rect aoi = new Rect();
            aoi.setBounds(x_out1 - box >> 8, y_out1 - box >> 8, x_out1 + box >> 8, y_out1 + box >> 8);
            byte[][] src_imgs_bytes = new byte[1][];
            renderBinary(refineLevel, 3, aoi, src_imgs_bytes);
            IntegralImage imageii = new IntegralImage();
            Point in_WH = new Point(aoi.width(), aoi.height());
            Point myloc = new Point(aoi.left, aoi.top);
            imageii.setup(src_imgs_bytes[0], in_WH, myloc, aoi);
            int[] mind = new int[1];
            int[] best_On_Edge = new int[2];
            int best = searchBestPosition(imageii, in_WH, myloc, step, 2,
                    new Point(x_out1 >> 8, y_out1 >> 8), force, best_On_Edge, mind, new Rect());
            // The result is relative to the window, so its origin is added back in 8.8. Any other
            // result leaves the cell where it was.
            if (best == 1)
                adj_interp.transformPoint(refineLevel, 3, best_On_Edge[0] + (myloc.posX << 8), best_On_Edge[1] + (myloc.posY << 8));
            src_imgs_bytes = null;
        }
    }

    void computeKnots(int N, int num, int[] knots) {
        int flow = ProjectivePoint.passCount;
        // A is the side length in modules. The first knot is always 6 and the last is A-7. For N=7
        // and num=3, A=45 and delta=16, so the knots are 6, 22, 38.
        int A = N * 4 + 17;
        if (num > 0) {
            knots[0] = 6;
            knots[num - 1] = A - 7;
            if (num > 2) {
                // The inner gap is kept even, and any remainder goes to the first gap while the
                // rest grow by two. For N=15 and num=4, A=77, A-13=64 and delta=20, so the knots
                // are 6, 26, 48, 70, with gaps 20, 22, 22.
                int delta = (A - 13) / (num - 1) / 2 * 2;
                boolean even = delta * (num - 1) == A - 13 && flow == 0;
                int delta_A = even ? delta : delta + 2;
                int delta_B = even ? delta : A - 13 - (num - 2) * delta_A;
                knots[1] = knots[0] + delta_B;
                for (int i = 2; i < num - 1; i++) {
                    knots[i] = knots[i - 1] + delta_A;
                    if (flow != 0) break;
                }
            }
        }
    }

    void initTerrain() {
        // The level is at least 3, so each stats entry covers at least an 8x8 block.
        gridScale = seedGenerator.countHalvings(256);
        if (gridScale < 3) gridScale = 3;
        fineSize.posX = widthMap.getShifted(gridScale) >> 8;
        fineSize.posY = heightMap.getShifted(gridScale) >> 8;
        // Stats rows are padded to a multiple of four, e.g. 21 becomes 24.
        coarseStride = (fineSize.posX + 3) >> 2 << 2;
        int ref_msks_len = coarseStride * fineSize.posY;
        lowPlane = new byte[ref_msks_len];
        highPlane = new byte[ref_msks_len];
        midPlane = new byte[ref_msks_len];
        anchor.posX = baseKernel.posX;
        anchor.posY = baseKernel.posY;
        // This is the row stride of flags that sampleHeight relies on.
        fineStride = (anchor.posX + 3) >> 2 << 2;
        scaleRatio = anchor.posX / fineSize.posX;
        computeThresholds();
        PngFilter.thresholdBits(baseKernel, flags, gridScale, fineSize, midPlane);
    }

    int sampleHeight(int dx, int dy) {
        // Outside the sampled area the height is 255. The 256 margin keeps col+1 and row+1 inside.
        if (dx < 0 || dy < 0 || dx >= widthMap.value - 256 || dy >= heightMap.value - 256) return 255;
        // Bilinear sample in 8.8 fixed point, scaled between the block's low and high levels
        int col = dx >> 8;
        // Rows are stored bottom-up.
        int row = anchor.posY - 1 - (dy >> 8);
        int fracY = dy & 255;
        int outIndexMinus = row * fineStride + col;
        // One stride lower is the next image row (y+1).
        int outIndexPlus = outIndexMinus - fineStride;
        byte pa = flags[outIndexMinus];
        int pb_minus_pa = flags[outIndexMinus + 1] - pa;
        int pc_minus_pa = flags[outIndexPlus] - pa << 8;
        // Each term of the bilinear blend is scaled by 65536, and the added 32768 rounds the
        // result.
        int sum = (dx & 255) * ((pb_minus_pa << 8) + fracY * (flags[outIndexPlus + 1] - flags[outIndexPlus] - pb_minus_pa))
                + fracY * pc_minus_pa + (pa << 16) + 32768 >> 16;
        // Blocks of 2^gridScale pixels, counted in stored row order, share one low/high pair.
        int myY_W_plus_X = (row >> gridScale) * coarseStride + (col >> gridScale);
        byte stats_low = lowPlane[myY_W_plus_X];
        byte stats_high = highPlane[myY_W_plus_X];
        if (sum < stats_low) return 0;
        if (sum > stats_high) return 255;
        // The +1 keeps the divisor nonzero when low equals high. With low 100, high 150 and sum
        // 125, the result is 255*25/51 = 125.
        return 255 * (sum - stats_low) / (stats_high - stats_low + 1);
    }

    void buildSurfaces(int how) {
        int flow = ProjectivePoint.passCount;
        if (cc2WH) {
            if (bumpX != null) bumpX = null;
            if (bumpY != null) bumpY = null;
            if (patches != null) patches = null;
            bumpX = new FieldElement[interpolating_surface_grid_size][interpolating_surface_grid_size];
            bumpY = new FieldElement[interpolating_surface_grid_size][interpolating_surface_grid_size];
            patches = new ProjectivePoint[interpolating_surface_grid_size][interpolating_surface_grid_size];
            for (int i = 0; i < interpolating_surface_grid_size; i++) {
                for (int j = 0; j < interpolating_surface_grid_size; j++) {
                    patches[i][j] = new ProjectivePoint();
                    bumpX[i][j] = new FieldElement();
                    bumpY[i][j] = new FieldElement();
                    if (flow != 0) break;
                }
                if (flow != 0) break;
            }
            int[] xy = new int[2];
            for (int r = 0; r < interpolating_surface_grid_size; r++) {
                for (int c = 0; c < interpolating_surface_grid_size; c++) {
                    cells[r][c].inverseTransform(0, 0, xy);
                    // Positions are 8.8 fixed point, so dividing by 256 gives exact pixel ratios.
                    FieldElement X = FieldElement.ofRatio(xy[0], (1L << 8));
                    FieldElement Y = FieldElement.ofRatio(xy[1], (1L << 8));
                    bumpX[r][c] = X;
                    bumpY[r][c] = Y;
                    if (flow != 0) break;
                }
                if (flow != 0) break;
            }
            boolean finished = true;
            for (int r = 0; r < interpolating_surface_grid_size - 1; r++) {
                for (int c = 0; c < interpolating_surface_grid_size - 1; c++) {
                    // ptA and ptC are -knots[c]/gap and 1/gap, which take u=knots[c] to 0 and
                    // knots[c+1] to 1. ptB and ptF do the same for rows. Corners are passed as
                    // (r,c), (r+1,c), (r,c+1), (r+1,c+1).
                    patches[r][c].ptA = FieldElement.ofRatio(-knots[c], knots[c + 1] - knots[c]);
                    patches[r][c].ptB = FieldElement.ofRatio(-knots[r], knots[r + 1] - knots[r]);
                    patches[r][c].ptC = FieldElement.ofRatio(1L, knots[c + 1] - knots[c]);
                    patches[r][c].ptD.set(FieldElement.ZERO);
                    patches[r][c].ptE.set(FieldElement.ZERO);
                    patches[r][c].ptF = FieldElement.ofRatio(1L, knots[r + 1] - knots[r]);
                    patches[r][c].ptG.set(FieldElement.ZERO);
                    patches[r][c].ptH.set(FieldElement.ZERO);
                    ProjectivePoint p = new ProjectivePoint();
                    FieldElement[][] pts = {
                            {bumpX[r][c], bumpY[r][c]},
                            {bumpX[r + 1][c], bumpY[r + 1][c]},
                            {bumpX[r][c + 1], bumpY[r][c + 1]},
                            {bumpX[r + 1][c + 1], bumpY[r + 1][c + 1]}};
                    p.combineStep(pts[0], pts[1], pts[2], pts[3]);
                    patches[r][c].stepState(p);
                    patches[r][c].loadCoords();
                    if (flow != 0) break;
                }
                if (flow != 0) {
                    finished = false;
                    break;
                }
            }
            // A completed per-cell build returns here and leaves rootPatch unchanged.
            if (finished) {
                return;
            }
        }
        int[][] points = new int[4][2];
        FieldElement[][] p_points = new FieldElement[4][2];
        for (int i = 0; i < 4; i++) {
            cornerPoints2[i].inverseTransform(0, 0, points[i]);
            p_points[i][0] = FieldElement.ofRatio(points[i][0], (1L << 8));
            p_points[i][1] = FieldElement.ofRatio(points[i][1], (1L << 8));
            if (flow != 0) break;
        }
        ProjectivePoint p = new ProjectivePoint();
        // cornerPoints2[1] goes first, as in buildGrid, where it carries the weight at x=0, y=0.
        p.combineStep(p_points[1], p_points[0], p_points[2], p_points[3]);
        int A;
        switch (how) {
            case 2:
                A = -1;
                break;
            default:
                // A is 6 by default and -1 for how 2. The span is bestN-1-A, e.g. 18 for
                // bestN 25 and A 6.
                A = flow != 0 ? -1 : 6;
                break;
        }
        rootPatch.ptA = FieldElement.ofRatio(-A, 2 * (bestN - 1 - A));
        rootPatch.ptB = FieldElement.ofRatio(-A, 2 * (bestN - 1 - A));
        rootPatch.ptC = FieldElement.ofRatio(1L, bestN - 1 - A);
        rootPatch.ptF = FieldElement.ofRatio(1L, bestN - 1 - A);
        rootPatch.ptD.set(FieldElement.ZERO);
        rootPatch.ptE.set(FieldElement.ZERO);
        rootPatch.ptG.set(FieldElement.ZERO);
        rootPatch.ptH.set(FieldElement.ZERO);
        rootPatch.stepState(p);
        rootPatch.loadCoords();
    }

    void evaluatePoint(int u, int v, int[] out) {
        if (cc2WH) {
            // u and v must be below bestN. They are converted to 8.8 before projecting.
            int r = cellIndex[v];
            int c = cellIndex[u];
            patches[r][c].projectTo(u << 8, v << 8, out);
            if (ProjectivePoint.passCount == 0) return;
        }
        rootPatch.projectTo(u << 8, v << 8, out);
    }

    int classifyCells(char[][] classToward, int how) {
        int flow = ProjectivePoint.passCount;
        int[][] output = new int[bestN][bestN];
        int input[][] = new int[bestN][bestN];
        buildSurfaces(how);
        // Each buffer holds one row of a cell or of the whole grid, so bestN must not
        // exceed 100.
        int[] X = new int[100];
        int[] Y = new int[100];
        // Unless all four corner modules pass isCentered, the method returns 0 and leaves
        // classToward untouched.
        if (isTooClose(0, 0) == 1 && isTooClose(0, bestN - 1) == 1 && isTooClose(bestN - 1, 0) == 1
                && isTooClose(bestN - 1, bestN - 1) == 1) {
            boolean sampled = false;
            if (cc2WH) {
                int r;
                for (r = 0; r < interpolating_surface_grid_size - 1; r++) {
                    int start_r = (r == 0) ? 0 : knots[r];
                    int end_r = (r == interpolating_surface_grid_size - 2) ? bestN : knots[r + 1];
                    for (int c = 0; c < interpolating_surface_grid_size - 1; c++) {
                        int start_c = (c == 0) ? 0 : knots[c];
                        int end_c = (c == interpolating_surface_grid_size - 2) ? bestN : knots[c + 1];
                        for (int y = start_r; y < end_r; y++) {
                            // The last argument is the row within the cell. X and Y are filled
                            // from index 0, which matches start_c.
                            patches[r][c].interpolate(start_c, end_c - 1, y, X, Y, y - start_r);
                            for (int x = end_c - 1; x >= start_c; x--) {
                                output[y][x] = input[y][x] = sampleHeight(
                                        X[x - start_c], Y[x - start_c]);
                                if (flow != 0) break;
                            }
                            if (flow != 0) break;
                        }
                        if (flow != 0) break;
                    }
                    if (flow != 0) break;
                }
                sampled = r >= interpolating_surface_grid_size - 1;
            }
            if (!sampled) {
                for (int i = 0; i < bestN; i++) {
                    rootPatch.interpolate(0, bestN - 1, i, X, Y, i);
                    for (int j = 0; j < bestN; j++) {
                        output[i][j] = input[i][j] = sampleHeight(X[j], Y[j]);
                        if (flow != 0) break;
                    }
                    if (flow != 0) break;
                }
            }
            // Sharpening gives 2p minus the mean of the four neighbours, and results may leave
            // 0..255. The outer ring keeps raw samples. Afterwards input refers to the sharpened
            // array.
            if (sharpenMode != 0) {
                for (int r = 1; r < bestN - 1; r++) {
                    for (int c = 1; c < bestN - 1; c++) {
                        int smooth_mean = input[c + 1][r] + input[c][r + 1] +
                                input[c - 1][r] + input[c][r - 1];
                        int sm4 = smooth_mean >> 2;
                        int out = (input[c][r] << 1) - sm4;
                        output[c][r] = out;
                        if (flow != 0) break;
                    }
                    if (flow != 0) break;
                }
                input = null;
                input = output;
            }
            switch (scaleFactor) {
                case 0: {
                    int r;
                    for (r = 1; r < bestN - 1; r++) {
                        for (int c = 1; c < bestN - 1; c++) {
                            int smooth_mean = input[r + 1][c] + input[r][c + 1] +
                                    input[r - 1][c] + input[r][c - 1];
                            // On a flat area 2p minus the mean equals p, so the raw-sample
                            // thresholds still apply. For example, p=140 with mean 100 gives 180,
                            // which is class 0.
                            int method2 = 2 * input[r][c] - (smooth_mean >> 2);
                            // A class-1 pixel skips the remaining tests.
                            if (method2 < THRESHOLD_LOW) {
                                classToward[r][c] = (char) 1;
                                if (flow == 0) continue;
                            }
                            if (method2 > THRESHOLD_HIGH) {
                                classToward[r][c] = (char) 0;
                                if (flow != 0) classToward[r][c] = (char) (2);
                            } else {
                                classToward[r][c] = (char) (2);
                            }
                            if (flow != 0) break;
                        }
                        if (flow != 0) break;
                    }
                    if (r >= bestN - 1) break;
                }
                // an interrupted pass falls through to the next filter
                case 1: {
                    int r;
                    for (r = 1; r < bestN - 1; r++) {
                        for (int c = 1; c < bestN - 1; c++) {
                            int smooth_mean = input[r + 1][c] + input[r][c + 1] +
                                    input[r - 1][c] + input[r][c - 1];
                            // 5p minus the four neighbours equals p + 4(p - mean). This filter is
                            // stronger but still equals p on flat areas.
                            int method2 = 5 * input[r][c] - smooth_mean;
                            if (method2 < THRESHOLD_LOW) {
                                classToward[r][c] = (char) 1;
                                if (flow == 0) continue;
                            }
                            if (method2 > THRESHOLD_HIGH) {
                                classToward[r][c] = (char) 0;
                                if (flow != 0) classToward[r][c] = (char) (2);
                            } else {
                                classToward[r][c] = (char) (2);
                            }
                            if (flow != 0) break;
                        }
                        if (flow != 0) break;
                    }
                    if (r >= bestN - 1) break;
                }
                // an interrupted pass falls through to the plain threshold
                case 2:
                    for (int r = 1; r < bestN - 1; r++) {
                        for (int c = 1; c < bestN - 1; c++) {
                            int method2 = input[r][c];
                            if (method2 < THRESHOLD_LOW) {
                                classToward[r][c] = (char) 1;
                                if (flow == 0) continue;
                            }
                            if (method2 > THRESHOLD_HIGH) {
                                classToward[r][c] = (char) 0;
                                if (flow != 0) classToward[r][c] = (char) (2);
                            } else {
                                classToward[r][c] = (char) (2);
                            }
                            if (flow != 0) break;
                        }
                        if (flow != 0) break;
                    }
                    break;
                // Any other scaleFactor leaves interior modules unchanged, and only the border is
                // set.
                default:
                    break;
            }
            // Border rows and columns use the plain threshold
            for (int r = 0; r < bestN; r = r + (bestN - 1)) {
                for (int c = 0; c < bestN; c++) {
                    if (input[r][c] < THRESHOLD_LOW) {
                        classToward[r][c] = (char) 1;
                        if (flow == 0) continue;
                    }
                    if (input[r][c] > THRESHOLD_HIGH) {
                        classToward[r][c] = (char) 0;
                        if (flow != 0) classToward[r][c] = (char) (2);
                    } else {
                        classToward[r][c] = (char) (2);
                    }
                    if (flow != 0) break;
                }
                if (flow != 0) break;
            }
            // The row pass already set the corners, so this pass covers rows 1 to bestN-2
            // only.
            for (int c = 0; c < bestN; c = c + (bestN - 1)) {
                for (int r = 1; r < bestN - 1; r++) {
                    if (input[r][c] < THRESHOLD_LOW) {
                        classToward[r][c] = (char) 1;
                        if (flow == 0) continue;
                    }
                    if (input[r][c] > THRESHOLD_HIGH) {
                        classToward[r][c] = (char) 0;
                        if (flow != 0) classToward[r][c] = (char) (2);
                    } else {
                        classToward[r][c] = (char) (2);
                    }
                    if (flow != 0) break;
                }
                if (flow != 0) break;
            }
            input = null;
            return 1;
        }
        return 0;
    }


  // Returns 1 when the mapped point lies at least a fixed border inside both extents.
  int isTooClose(int x, int y) {
    int[] out = new int[2];
    int tw = 383;
    evaluatePoint(x, y, out);
    int width = widthMap.getShifted(0);
    int height = heightMap.getShifted(0);
    // Bounds are inclusive. If an extent is below 766, no point qualifies and 0 is returned.
    if (tw <= out[0] && out[0] <= width - tw && tw <= out[1] && out[1] <= height - tw) {
      return 1;
    }
    return 0;
  }

  /**
   * Reads bestN, which locateGrid sets. Type 2 passes bestN for both dimensions. decodedText is
   * set only on success, and any other type returns 0.
   */
  int gridFromEnvelope(char[][] grid, int gridType) {
    switch (gridType) {
    case 1:
      Decoder decoder = new Decoder();

      if (decoder.decode(bestN, grid) == Decoder.SUCCESS) {
        decodedText = decoder.getResult();
        return 1;
      }
      break;
    case 2:
      Decoder2 decoder2 = new Decoder2();

      if (decoder2.decode(bestN, bestN, grid) == Decoder2.SUCCESS) {
        decodedText = decoder2.getResult();
        return 1;
      }
      break;
    }

    return 0;
  }

  int locateGrid(int gridType) {
    // While passCount is nonzero, every loop here stops after one pass.
    int flag = ProjectivePoint.passCount;
    int[] sl = new int[3];
    int[] sr = new int[3];

    // n depends on the measured y distance between the left/right tokens:
    cornerPoints[0].inverseTransform(0, 2, sl);
    cornerPoints[1].inverseTransform(0, 2, sr);
    int dy = Math.abs(sl[1] - sr[1]);

    // Clamped to 1 so the divisions below cannot divide by zero.
    int ma = Math.max(1, horizMap.getShifted(0));
    int ma1 = Math.max(1, seedGenerator.getShifted(0));
    int ma2 = Math.max(1, diagMap.getShifted(0));

    int lowerLim;
    int upperLim;
    int centerLim;
    limits: {
      switch (gridType) {
      case 2:
        break;
      default:
        // 4352 is 17*256 and 3840 is 15*256, so this is roughly (dy/ma - 17)/4, truncated toward
        // zero. Example: dy=1000, ma=10 gives (25600-4352)/4/256 = 20.
        lowerLim = (256 * dy / ma - 4352) / 4 / 256;
        upperLim = (256 * dy / ma1 - 4352) / 4 / 256;
        centerLim = (256 * dy / ma2 - 3840) / 4 / 256;
        // Only the lower and upper bounds are clamped; centerLim may lie outside them.
        if (lowerLim < minStart) {
          lowerLim = minStart;
        }
        if (upperLim > fitLevel) {
          upperLim = fitLevel;
          if (flag != 0) {
            break;
          }
        }
        break limits;
      }
      // Rounded division: dy=105, ma=10 gives 10.
      lowerLim = inverseScale((dy + ma / 2) / ma) - 1;
      centerLim = inverseScale((dy + ma2 / 2) / ma2);
      if (lowerLim < bandCount) {
        lowerLim = bandCount;
      }
      upperLim = cellSize;
    }

    // Alternately pick a new mu on either side of the center, moving farther away
    // until all mu's in the range have been checked.
    int[] eMm = new int[3];
    int bestTrial = 0;
    int nTrial = 0;
    int sizeTrial = 0;
    int[] scores = new int[3];
    int[] bestScores = new int[3];
    ProjectivePoint matTrial = new ProjectivePoint();
    int topScore = -20;
    int stepSize = 1;
    int nmuLeft = upperLim - lowerLim + 1;
    while (nmuLeft > 0) {
      int muTrial;
      // Trial order is center, center+1, center-1, center+2, center-2, and so on. Values outside
      // [lowerLim, upperLim] are skipped without counting, so the loop ends once every in-range mu
      // has been tried. An empty range skips the loop and returns 0 below.
      if ((stepSize & 1) != 0) {
        muTrial = centerLim - (stepSize >> 1);
        if (flag != 0) {
          muTrial = centerLim + (stepSize >> 1);
        }
      } else {
        muTrial = centerLim + (stepSize >> 1);
      }
      if (muTrial <= upperLim && muTrial >= lowerLim) {
        nmuLeft--;
        int size;
        switch (gridType) {
        case 2:
          size = piecewiseScale(muTrial);
          break;
        default:
          size = linearScale(muTrial);
          if (flag != 0) {
            size = piecewiseScale(muTrial);
          }
          break;
        }
        int sumAngles = 0;
        int qSum = 0;
        int k = 0;
        while (k < 2) {
          // Build the trial transform for the horizontal or the vertical orientation.
          fill: {
            switch (k) {
            case 0:
              // The two orientations differ only in whether size goes into ptC/ptF or ptD/ptE.
              matTrial.ptA = FieldElement.of(1L, size << 1);
              matTrial.ptB.set(matTrial.ptA);
              matTrial.ptC = FieldElement.of(1L, size);
              matTrial.ptF.set(matTrial.ptC);
              matTrial.ptD.set(FieldElement.ZERO);
              matTrial.ptE.set(FieldElement.ZERO);
              matTrial.ptG.set(FieldElement.ZERO);
              matTrial.ptH.set(FieldElement.ZERO);
              if (flag != 0) {
                break;
              }
              break fill;
            case 1:
              break;
            default:
              break fill;
            }
            matTrial.ptA = FieldElement.of(1L, size << 1);
            matTrial.ptB.set(matTrial.ptA);
            matTrial.ptD = FieldElement.of(1L, size);
            matTrial.ptE.set(matTrial.ptD);
            matTrial.ptC.set(FieldElement.ZERO);
            matTrial.ptF.set(FieldElement.ZERO);
            matTrial.ptG.set(FieldElement.ZERO);
            matTrial.ptH.set(FieldElement.ZERO);
          }
          matTrial.stepState(sampler);
          matTrial.loadCoords();
          scores[k] = scoreCandidate(gridType, matTrial, muTrial, eMm);
          // eMm brings back the hit count and the sample count, summed here over both
          // orientations.
          qSum += eMm[0];
          sumAngles += eMm[1];
          k++;
          if (flag != 0) {
            break;
          }
        }
        int hits = qSum;
        int qScore = 0;
        // Weighted score of the matched pattern positions.
        if (hits << 1 > sumAngles) {
          // Scores only when more than half the samples matched. Hits never exceed sumAngles, so
          // this division never sees zero. Example: 45 hits of 50 gives 1000*40*40/50 = 32000.
          qScore = 1000 * ((hits << 1) - sumAngles) * ((hits << 1) - sumAngles) / sumAngles;
        }
        // Strict comparison keeps the earlier trial, the one nearer the center, on ties.
        if (topScore < qScore) {
          topScore = qScore;
          bestTrial = muTrial;
          bestScores[0] = scores[0];
          bestScores[1] = scores[1];
          bestMatchScore = sumAngles;
          // A strong early match cuts the search to two more in-range trials instead of the rest
          // of the range.
          if (topScore > 10000 && hits * 100 / sumAngles > 85 && nmuLeft > 2) {
            nmuLeft = 2;
          }
        }
      }
      stepSize++;
      if (flag != 0) {
        break;
      }
    }
    bestScore = topScore;
    // With 50 samples, 35 hits give 1000*20*20/50 = 8000 and pass, while 34 hits give 6480 and
    // fail. bestScore is kept even on failure; bestMu and bestN are left untouched.
    if (bestScore < 7840) {
      return 0;
    }
    bestMu = bestTrial;
    int sizeOffset;
    save: {
      switch (gridType) {
      case 2:
        break;
      default:
        bestN = linearScale(bestMu);
        sizeOffset = 0;
        if (flag != 0) {
          break;
        }
        break save;
      }
      bestN = piecewiseScale(bestMu);
      // save points for the linear vs. scaled n guesses
      int j = 0;
      while (j < 4) {
        // Only references are copied, so both arrays share the same TransformTable objects.
        cornerPoints2[j] = cornerPoints[j];
        j++;
        if (flag != 0) {
          break;
        }
      }
      sizeOffset = 3;
    }

    int k1 = 0;
    orient: {
      orientOne: {
        orientZero: {
          // Each score is 0 or 1 here, because scoreCandidate always takes its first sample. Keys
          // 0, 1, 2, 3 give k1 = 3, 2, 0, 1.
          switch ((bestScores[1] << 1) + bestScores[0]) {
          case 0:
            k1 = 3;
            if (flag != 0) {
              break;
            }
            break orient;
          case 1:
            break;
          case 2:
            break orientZero;
          case 3:
            break orientOne;
          default:
            break orient;
          }
          k1 = 2;
          if (flag == 0) {
            break orient;
          }
        }
        k1 = 0;
        if (flag == 0) {
          break orient;
        }
      }
      k1 = 1;
    }
    // Shift 3 leaves the corner order and the transform unchanged. Example: gridType 2 with key 0
    // gives (3+3)%4 = 2.
    int shift = (k1 + sizeOffset) % 4;
    if (shift != 3) {
      TransformTable[] tmp = new TransformTable[4];
      int m = 0;
      while (m < 4) {
        // Rotates the corner order left by shift+1; with shift 0, slot 0 receives old slot 1.
        tmp[m] = cornerPoints[(m + shift + 1) % 4];
        m++;
        if (flag != 0) {
          break;
        }
      }
      int n = 0;
      while (n < 4) {
        cornerPoints[n] = tmp[n];
        n++;
        if (flag != 0) {
          break;
        }
      }

      // will need to rotate the match transform, too
      FieldElement[] q = new FieldElement[6];
      int p = 0;
      while (p < 6) {
        q[p] = new FieldElement();
        p++;
        if (flag != 0) {
          break;
        }
      }
      FieldElement q1 = new FieldElement();
      FieldElement q2 = new FieldElement();
      ProjectivePoint tmat = new ProjectivePoint();
      ProjectivePoint tmat2 = new ProjectivePoint();
      rotate: {
        rotateDefault: {
          switch (shift) {
          case 0:
            q1.set(FieldElement.GROUP_ONE);
            FieldElement.negate(q1);
            q2.set(FieldElement.ZERO);
            if (flag != 0) {
              break;
            }
            break rotate;
          case 1:
            break;
          default:
            break rotateDefault;
          }
          q1.set(FieldElement.ZERO);
          q2.set(FieldElement.GROUP_ONE);
          FieldElement.negate(q2);
          if (flag == 0) {
            break rotate;
          }
        }
        q1.set(FieldElement.GROUP_ONE);
        q2.set(FieldElement.ZERO);
      }

      // The array ends up as 0, 0, q2, q1, -q1, q2. Shifts 0 and 2 differ only in the sign of q1,
      // and shift 1 moves the unit value to q2.
      q[1].set(FieldElement.ZERO);
      q[0].set(q[1]);
      q[5].set(q2);
      q[2].set(q[5]);
      q[3].set(q1);
      FieldElement.negate(q1);
      q[4].set(q1);

      tmat.setFromArray(q);
      TransformTable.loadColumn(2, tmat2);
      tmat2.stepState(tmat);
      TransformTable.resetRow(2, tmat2);
      return 1;
    }
    return 1;
  }

  // Samples a row and a column of the trial grid and returns which of the two matches best.
  int scoreCandidate(int mode, ProjectivePoint trialPoint, int muTrial, int[] out) {
    int flag = ProjectivePoint.passCount;
    int sign = -1;
    // Scores are never negative, so the first sampled line always wins, and out and sign are
    // always set.
    int max = -10000;
    int[] xs = new int[100];
    int[] ys = new int[100];
    int offset = 0;
    int padEdge;
    int stopSize;
    int size;
    // Mode 2 samples the full width; other modes drop 7 samples at each end. A size below 14 makes
    // the arrays below throw, and span must stay at most 100 to fit xs and ys.
    switch (mode) {
    case 2:
      padEdge = 0;
      stopSize = 1;
      size = piecewiseScale(muTrial);
      break;
    default:
      padEdge = 7;
      stopSize = 7;
      size = linearScale(muTrial);
      if (flag != 0) {
        padEdge = 0;
        stopSize = 1;
        size = piecewiseScale(muTrial);
      }
      break;
    }
    int i = 0;
    while (i < 2) {
      switch (i) {
      case 0:
        // The two lines sit at offsets stopSize-1 and size-stopSize; with size 21 in mode 1 these
        // are 6 and 14, each with span 7.
        offset = stopSize - 1;
        if (flag != 0) {
          offset = size - stopSize;
        }
        break;
      case 1:
        offset = size - stopSize;
        break;
      default:
        break;
      }
      trialPoint.interpolate(padEdge, size - padEdge, offset, xs, ys, 0);
      int[] pr = new int[size - 2 * padEdge];
      int[] rp = new int[size - 2 * padEdge];
      int span = size - 2 * padEdge;
      int j = 0;
      while (j < span) {
        pr[j] = rp[j] = sampleHeight(xs[j], ys[j]);
        j++;
        if (flag != 0) {
          break;
        }
      }
      // Negative Laplacian filter
      int f = 1;
      while (f < span - 1) {
        // rp keeps the raw samples so each output uses unfiltered neighbours. 64 is the flat
        // level, and the two end entries keep their raw values.
        pr[f] = rp[f] * 2 - (rp[f - 1] + rp[f + 1]) + 64;
        f++;
        if (flag != 0) {
          break;
        }
      }
      int count = 0;
      int c = 0;
      while (c < span) {
        // Expects the filtered line to alternate: even positions at or above 64, odd positions
        // below. Example: a value under 64 counts at position 3 but not at position 2.
        count += pr[c] < 64 ? c % 2 : 1 - c % 2;
        c++;
        if (flag != 0) {
          break;
        }
      }
      // Mode 2 also accepts the inverted pattern, so its count is never below half the span.
      if (mode == 2 && count < span - count) {
        count = span - count;
      }
      int score = count;
      // Ties keep the first line.
      if (max < score) {
        max = score;
        out[0] = count;
        out[1] = span;
        sign = i;
      }
      i++;
      if (flag != 0) {
        return sign;
      }
    }
    return sign;
  }

  void computeThresholds() {
    int flag = ProjectivePoint.passCount;
    // Rows are padded to a multiple of 4: width 10 gives 12, so length is 12*y. lowPlane, highPlane and
    // midPlane must hold at least this many entries.
    int length = (fineSize.posX + 3 >> 2 << 2) * fineSize.posY;
    byte[] bufferA = new byte[length];
    byte[] bufferB = new byte[length];
    int i = length - 1;
    while (i >= 0) {
      bufferB[i] = 127;
      i--;
      if (flag != 0) {
        break;
      }
    }
    PngFilter.mergeMinMax(baseKernel, flags, fineSize, gridScale, bufferA, bufferB);
    PngFilter.limitGradients(fineSize, bufferB);
    PngFilter.minFilter(fineSize, bufferB, lowPlane);
    PngFilter.maxFilter(fineSize, bufferA, highPlane);
    Object previous = null;
    Object next = null;
    // Where the envelope is wide enough, take its midpoint as threshold.
    int k = length - 1;
    while (k >= 0) {
      // Java bytes are signed, so this works on values from -128 to 127. Where the spread is below
      // 30, midPlane keeps whatever it held before.
      if (highPlane[k] - lowPlane[k] >= 30) {
        midPlane[k] = (byte) (highPlane[k] + lowPlane[k] >> 1);
      }
      k--;
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Each block in corners is 12 ints: four corners of 3 ints, of which x and y at +0 and +1 are
   * used, with blocks indexed 0 to 5. Moves are written back in place, so later sides see earlier
   * moves.
   */
  int refineCorners(int[] corners, int base, int index) {
    int flag = ProjectivePoint.passCount;
    int[] prev = new int[2];
    int[] cur = new int[2];
    int[] next = new int[2];
    int[] other = new int[2];
    int[] opposite = new int[2];
    int[] nextBest = new int[2];
    int[] curBest = new int[2];
    int[] nextAlt = new int[2];
    int[] curAlt = new int[2];
    int[] hitNext = new int[2];
    int[] hitCur = new int[2];
    int side = 0;
    while (side < 4) {
      int offset = base + index * 12;
      // Adding 4 before % 4 keeps the previous-corner index non-negative for side 0.
      prev[0] = corners[offset + (side + 4 - 1) % 4 * 3 + 0];
      prev[1] = corners[offset + (side + 4 - 1) % 4 * 3 + 1];
      int curX = corners[offset + (side + 4) % 4 * 3 + 0];
      cur[0] = curX;
      curBest[0] = curX;
      curAlt[0] = curX;
      int curY = corners[offset + (side + 4) % 4 * 3 + 1];
      cur[1] = curY;
      curBest[1] = curY;
      curAlt[1] = curY;
      int nextX = corners[offset + (side + 4 + 1) % 4 * 3 + 0];
      next[0] = nextX;
      nextBest[0] = nextX;
      nextAlt[0] = nextX;
      int nextY = corners[offset + (side + 4 + 1) % 4 * 3 + 1];
      next[1] = nextY;
      nextBest[1] = nextY;
      nextAlt[1] = nextY;
      opposite[0] = corners[offset + (side + 4 + 2) % 4 * 3 + 0];
      opposite[1] = corners[offset + (side + 4 + 2) % 4 * 3 + 1];
      int minCur = 0;
      int minNext = 0;
      int minCurAlt = 0;
      int minNextAlt = 0;
      int extraCur = 0;
      int extraNext = 0;
      int step = 0;
      while (step < 6) {
        // Step 0 is the block itself; there other equals next, and the check below skips it.
        int neighbour = (index + step) % 6;
        pick: {
          // A later block contributes its corner at the same side, an earlier one its corner at
          // side+1.
          if (neighbour > index) {
            other[0] = corners[base + neighbour * 12 + (side + 4) % 4 * 3 + 0];
            other[1] = corners[base + neighbour * 12 + (side + 4) % 4 * 3 + 1];
            if (flag == 0) {
              break pick;
            }
          }
          other[0] = corners[base + neighbour * 12 + (side + 4 + 1) % 4 * 3 + 0];
          other[1] = corners[base + neighbour * 12 + (side + 4 + 1) % 4 * 3 + 1];
        }
        int curParallel = 0;
        int nextParallel = 0;
        if ((other[0] != next[0] || other[1] != next[1]) && (other[0] != cur[0] || other[1] != cur[1])) {
          int distCur = intersect(prev, cur, next, other, hitCur);
          checkCur: {
            // A result of 100 sets the flag and leaves the best point alone. The minima start at
            // 0, so only results below zero move a corner.
            if (distCur == 100) {
              curParallel = 1;
              if (flag == 0) {
                break checkCur;
              }
            }
            if (minCur > distCur) {
              minCur = distCur;
              curBest[0] = hitCur[0];
              curBest[1] = hitCur[1];
            }
          }
          int distNext = intersect(opposite, next, cur, other, hitNext);
          checkNext: {
            if (distNext == 100) {
              nextParallel = 1;
              if (flag == 0) {
                break checkNext;
              }
            }
            if (minNext > distNext) {
              minNext = distNext;
              nextBest[0] = hitNext[0];
              nextBest[1] = hitNext[1];
            }
          }
          // The alternate point is collected only when exactly one of the two calls returned 100.
          if (curParallel == 1 && nextParallel == 0 && minNextAlt > distNext) {
            minNextAlt = distNext;
            nextAlt[0] = hitNext[0];
            nextAlt[1] = hitNext[1];
          }
          if (nextParallel == 1 && curParallel == 0 && minCurAlt > distCur) {
            minCurAlt = distCur;
            curAlt[0] = hitCur[0];
            curAlt[1] = hitCur[1];
          }
        }
        step++;
        if (flag != 0) {
          break;
        }
      }
      // Move whichever of the two corners needs the smaller shift.
      update: {
        // Ties go to the next corner. If the chosen corner has no better point, the other corner
        // takes its alternate, which defaults to its current position.
        if ((curBest[0] - cur[0]) * (curBest[0] - cur[0]) + (curBest[1] - cur[1]) * (curBest[1] - cur[1])
            < (nextBest[0] - next[0]) * (nextBest[0] - next[0]) + (nextBest[1] - next[1]) * (nextBest[1] - next[1])) {
          if (cur[0] != curBest[0] || cur[1] != curBest[1]) {
            corners[base + index * 12 + (side + 4) % 4 * 3 + 0] = cur[0] = curBest[0];
            corners[base + index * 12 + (side + 4) % 4 * 3 + 1] = cur[1] = curBest[1];
            if (flag == 0) {
              break update;
            }
          }
          corners[base + index * 12 + (side + 4 + 1) % 4 * 3 + 0] = next[0] = nextAlt[0];
          corners[base + index * 12 + (side + 4 + 1) % 4 * 3 + 1] = next[1] = nextAlt[1];
          if (flag == 0) {
            break update;
          }
        }
        if (next[0] != nextBest[0] || next[1] != nextBest[1]) {
          corners[base + index * 12 + (side + 4 + 1) % 4 * 3 + 0] = next[0] = nextBest[0];
          corners[base + index * 12 + (side + 4 + 1) % 4 * 3 + 1] = next[1] = nextBest[1];
          if (flag == 0) {
            break update;
          }
        }
        corners[base + index * 12 + (side + 4) % 4 * 3 + 0] = cur[0] = curAlt[0];
        corners[base + index * 12 + (side + 4) % 4 * 3 + 1] = cur[1] = curAlt[1];
      }
      side++;
      if (flag != 0) {
        return 0;
      }
    }
    return 0;
  }

  // Intersects the line start-end with lineStart-lineEnd; stores the 1024-scaled ratio and the point.
  int intersectWithRatio(int[] start, int[] end, int[] lineStart, int[] lineEnd, int[] ratio, int[] point) {
    // Rejects when lineEnd lies more than 15 units from end (225 = 15*15).
    if ((lineEnd[0] - end[0]) * (lineEnd[0] - end[0]) + (lineEnd[1] - end[1]) * (lineEnd[1] - end[1]) > 225) {
      return 0;
    }
    int denom = (lineEnd[0] - lineStart[0]) * (start[1] - end[1]) - (start[0] - end[0]) * (lineEnd[1] - lineStart[1]);
    if (denom == 0) {
      return 0;
    }
    // Example: start (0,0), end (10,0), lineStart (5,-5), lineEnd (5,5) give denom 100 and t =
    // 512, so the point is (5,0).
    int t = 1024 * ((lineEnd[0] - lineStart[0]) * (lineEnd[1] - end[1]) - (lineEnd[1] - lineStart[1]) * (lineEnd[0] - end[0])) / denom;
    ratio[0] = t;
    int rest = 1024 - t;
    // Adding 512 rounds positive sums to nearest; negative sums still truncate toward zero.
    point[0] = (t * start[0] + rest * end[0] + 512) / 1024;
    point[1] = (t * start[1] + rest * end[1] + 512) / 1024;
    return 1;
  }

  /**
   * Same layout as refineCorners, but both corners may move on one side, and candidates come from
   * intersectWithRatio.
   */
  int refineCornersByRatio(int[] corners, int base, int index) {
    int flag = ProjectivePoint.passCount;
    int[] prev = new int[2];
    int[] cur = new int[2];
    int[] next = new int[2];
    int[] other = new int[2];
    int[] opposite = new int[2];
    int[] nextBest = new int[2];
    int[] curBest = new int[2];
    int[] nextSpare = new int[2];
    int[] curSpare = new int[2];
    int[] hitNext = new int[2];
    int[] hitCur = new int[2];
    int[] ratioCur = new int[2];
    int[] ratioNext = new int[2];
    int side = 0;
    while (side < 4) {
      int wrapped = side + 4;
      int offset = base + index * 12;
      prev[0] = corners[offset + (wrapped - 1 & 3) * 3 + 0];
      prev[1] = corners[offset + (wrapped - 1 & 3) * 3 + 1];
      cur[0] = corners[offset + side * 3 + 0];
      cur[1] = corners[offset + side * 3 + 1];
      next[0] = corners[offset + (wrapped + 1 & 3) * 3 + 0];
      next[1] = corners[offset + (wrapped + 1 & 3) * 3 + 1];
      opposite[0] = corners[offset + (wrapped + 2 & 3) * 3 + 0];
      opposite[1] = corners[offset + (wrapped + 2 & 3) * 3 + 1];
      curSpare[0] = curBest[0] = cur[0];
      curSpare[1] = curBest[1] = cur[1];
      nextSpare[0] = nextBest[0] = next[0];
      nextSpare[1] = nextBest[1] = next[1];
      int minCur = 0;
      int minNext = 0;
      int step = 0;
      while (step < 5) {
        int neighbour = (index + step) % 6;
        int neighbourOffset = base + neighbour * 12;
        if (neighbour > index) {
          other[0] = corners[neighbourOffset + (wrapped & 3) * 3 + 0];
          other[1] = corners[neighbourOffset + (wrapped & 3) * 3 + 1];
          if (flag != 0) {
            other[0] = corners[neighbourOffset + (wrapped + 1 & 3) * 3 + 0];
            other[1] = corners[neighbourOffset + (wrapped + 1 & 3) * 3 + 1];
          }
        } else {
          other[0] = corners[neighbourOffset + (wrapped + 1 & 3) * 3 + 0];
          other[1] = corners[neighbourOffset + (wrapped + 1 & 3) * 3 + 1];
        }
        if ((other[0] != next[0] || other[1] != next[1]) && (other[0] != cur[0] || other[1] != cur[1])) {
          // minCur starts at 0, so only negative ratios are taken, the most negative winning. A
          // negative ratio places the hit beyond end, away from start.
          if (intersectWithRatio(prev, cur, next, other, ratioCur, hitCur) == 1 && minCur > ratioCur[0]) {
            minCur = ratioCur[0];
            curBest[0] = hitCur[0];
            curBest[1] = hitCur[1];
          }
          if (intersectWithRatio(opposite, next, cur, other, ratioNext, hitNext) == 1 && minNext > ratioNext[0]) {
            minNext = ratioNext[0];
            nextBest[0] = hitNext[0];
            nextBest[1] = hitNext[1];
          }
        }
        step++;
        if (flag != 0) {
          break;
        }
      }
      if (cur[0] != curBest[0] || cur[1] != curBest[1]) {
        corners[offset + side * 3 + 0] = cur[0] = curBest[0];
        corners[offset + side * 3 + 1] = cur[1] = curBest[1];
      }
      if (next[0] != nextBest[0] || next[1] != nextBest[1]) {
        corners[offset + (wrapped + 1 & 3) * 3 + 0] = next[0] = nextBest[0];
        corners[offset + (wrapped + 1 & 3) * 3 + 1] = next[1] = nextBest[1];
      }
      side++;
      if (flag != 0) {
        return 0;
      }
    }
    return 0;
  }


    /**
     * Scans the row-segment table for valid line segments and records them.
     *
     */
    void collectSegments(int[] slotTable,
                         int segCount,
                         int height,
                         Context[] segOut,
                         int[] lineCount,
                         int areaBase,
                         Stats[] lineOut,
                         int maxLineWidth) {
        // A nonzero passCount makes most loops in this class stop after one iteration.
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        for (int i = 0; i < segCount; i++) {
            int b = i * 14;
            // Records at or below -4000 were merged away or already consumed. Offset 13 within
            // three rows of the bottom is also skipped.
            if (slotTable[b] > -4000 && slotTable[b + 1 + 12] < height - 3) {
                int dx = slotTable[b] - slotTable[b + 6];
                int dy = slotTable[b + 4] - slotTable[b + 10];
                // The aspect ratio must lie strictly between 1/3 and 3, and both dx and dy must be
                // positive.
                if (dx < 3 * dy && dx * 3 > dy) {
                    // This is the squared diagonal of the inclusive box. For example, dx=4 and
                    // dy=3 give 25+16=41.
                    int widthSq = (dx + 1) * (dx + 1) + (dy + 1) * (dy + 1);
                    boolean isLine = widthSq < maxLineWidth;
                    record: {
                        if (isLine) {
                            // When the line table holds 200 entries, a line candidate is dropped
                            // and not stored as a segment either.
                            if (lineCount[1] >= 200) break record;
                            lineOut[lineCount[1]].first = (short) ((slotTable[b + 6] + slotTable[b]) / 2);
                            lineOut[lineCount[1]].second = (short) ((slotTable[b + 10] + slotTable[b + 4]) / 2);
                            lineOut[lineCount[1]].third = widthSq;
                            lineCount[1]++;
                            if (!isPassOne) break record;
                        }
                        if (lineCount[0] < 200) {
                            segOut[lineCount[0]].header.left = slotTable[b + 6];
                            segOut[lineCount[0]].header.top = slotTable[b + 10];
                            segOut[lineCount[0]].header.right = slotTable[b];
                            segOut[lineCount[0]].header.bottom = slotTable[b + 4];
                            segOut[lineCount[0]].position = (slotTable[b + 6] + slotTable[b]) / 2;
                            segOut[lineCount[0]].count = (slotTable[b + 10] + slotTable[b + 4]) / 2;
                            segOut[lineCount[0]].level = widthSq;
                            // This pushes the segment onto a per-row list: the row head is stored
                            // in flags and replaced by this index. matchPairs walks the list until
                            // a negative index, so each head must start negative.
                            segOut[lineCount[0]].flags = slotTable[areaBase + segOut[lineCount[0]].count];
                            slotTable[areaBase + segOut[lineCount[0]].count] = lineCount[0];
                            lineCount[0]++;
                        }
                    }
                }
                // The record is marked consumed whether or not it was kept, so a later scan skips
                // it.
                slotTable[b] = -4001;
            }
            if (isPassOne) break;
        }
    }

    int matchPairs(int[] slotTable,
                   Context[] segments,
                   int areaBase,
                   int width,
                   int height,
                   int[] pairA,
                   int[] pairB) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int pairCount = 0;
        int minLen = 32;
        // level is a squared size, so this bounds it by 1/50 of the squared image diagonal. For
        // 640×480 that is 640000/50 = 12800.
        int maxDiff = (width * width + height * height) / 50;
        // Rows start at 5 and stop before height-5, so the window y-5..posY+4 stays inside
        // 0..height-2.
        for (int y = 5; y < height - 5; y++) {
            for (int i = slotTable[areaBase + y]; i >= 0; i = segments[i].flags) {
                if (segments[i].level <= maxDiff && segments[i].level >= minLen) {
                    for (int yr = y - 5; yr < y + 5; yr++) {
                        for (int j = slotTable[areaBase + yr]; j >= 0; j = segments[j].flags) {
                            boolean isLine2 = segments[j].position <= segments[i].position + 5;
                            if (isLine2) isLine2 = segments[j].position >= segments[i].position - 5;
                            if (isLine2) isLine2 = j != i;
                            // A squared size 4 to 10 times larger means the outer segment is about
                            // 2 to 3.2 times as wide.
                            if (isLine2) isLine2 = segments[j].level > segments[i].level * 4;
                            if (isLine2) isLine2 = segments[j].level < segments[i].level * 10;
                            // The outer box must strictly enclose the inner one on all four sides.
                            if (isLine2) isLine2 = segments[j].header.left < segments[i].header.left;
                            if (isLine2) isLine2 = segments[j].header.top < segments[i].header.top;
                            if (isLine2) isLine2 = segments[j].header.right > segments[i].header.right;
                            if (isLine2) isLine2 = segments[j].header.bottom > segments[i].header.bottom;
                            // Only the first 10 pairs are kept; pairA gets the outer segment and
                            // pairB the inner one.
                            if (isLine2 && pairCount < 10) {
                                pairA[pairCount] = j;
                                pairB[pairCount] = i;
                                pairCount++;
                            }
                            if (isPassOne) break;
                        }
                        if (isPassOne) break;
                    }
                }
                if (isPassOne) break;
            }
            if (isPassOne) break;
        }
        return pairCount;
    }

    // Finds the next run boundaries in a row; returns the number of positions written
    int traceContour(int[] scratch, int startPos, int value, int searchBase, int areaBase) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int pointCount = 0;
        if (startPos == -1) {
            // A startPos of -1 writes one value and reads no pixels.
            scratch[0] = (short) (value + 1);
            return 1;
        }
        int cursor = startPos + searchBase;
        int areaEnd = startPos + areaBase;
        // These are sentinels. A set byte at areaEnd-2 stops the clear-run scan, and a clear byte
        // at areaEnd-1 stops the set-run scan. The four-byte reads can reach up to three bytes
        // past areaEnd-1, so flags must extend that far.
        byte savedA = flags[areaEnd - 2];
        byte savedB = flags[areaEnd - 1];
        flags[areaEnd - 2] = (byte) (flags[areaEnd - 2] | 1);
        flags[areaEnd - 1] = (byte) (flags[areaEnd - 1] & 254);
        // One pair of values per gap, up to the end of the area.
        while (true) {
            while ((cursor & 3) != 0 && (flags[cursor] & 1) != 0) {
                cursor++;
                if (isPassOne) break;
            }
            // Skip past set pixels (bit0 == 1), four at a time where possible
            if ((flags[cursor] & 1) != 0) {
                int marker = (flags[cursor] << 24)
                        | (flags[cursor + 1] << 16)
                        | (flags[cursor + 2] << 8)
                        | flags[cursor + 3];
                while ((marker & 0x01010101) == 0x01010101) {
                    cursor += 4;
                    marker = (flags[cursor] << 24)
                            | (flags[cursor + 1] << 16)
                            | (flags[cursor + 2] << 8)
                            | flags[cursor + 3];
                    if (isPassOne) break;
                }
                while ((flags[cursor] & 1) != 0) {
                    cursor++;
                    if (isPassOne) break;
                }
            }
            // The first value is the offset from startPos of the first clear byte.
            scratch[pointCount++] = cursor - startPos;
            if (cursor < areaEnd - 1) {
                while ((flags[cursor] & 1) == 0) {
                    cursor++;
                    if (isPassOne) break;
                }
                // The second value is the offset of the next set byte, so the pair brackets a gap.
                scratch[pointCount++] = cursor - startPos;
                continue;
            }
            scratch[pointCount - 1] = areaBase + 1;
            flags[areaEnd - 2] = savedA;
            flags[areaEnd - 1] = savedB;
            return pointCount;
        }
    }

    // Build edges from point list
    void buildEdges(int[] edgeOut, int[] edgeCount, int outSlot, int[] points, int pointCount) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        edgeCount[outSlot] = 0;
        for (int i = 0; i < pointCount - 1; i += 2) {
            edgeOut[edgeCount[outSlot] * 3] = points[i + 0];
            // Points come as start/end-exclusive pairs, and the end is stored inclusive: 10, 15
            // becomes 10..14. Slot -1 marks the edge unassigned, and an odd trailing point is
            // ignored.
            edgeOut[edgeCount[outSlot] * 3 + 1] = (short)(points[i + 1] - 1);
            edgeOut[edgeCount[outSlot] * 3 + 2] = -1;
            edgeCount[outSlot]++;
            if (isPassOne) break;
        }
    }

    /**
     * Merges overlapping edges into the table; assigns slot indices to edge-pairs.
     *
     */
    int mergeEdges(int rowY,
                   int[] edges,
                   int edgeCount,
                   int[] edgePairs,
                   int pairCount,
                   int[] slotTable,
                   int[] slotAlloc) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int ei = 0;
        int pi = 0;
        int ep = 0;
        int pp = 0;
        while (ep < edgeCount && pp < pairCount) {
            if (edges[ei] < edgePairs[pi]) {
                // A previous-row edge ending two or more columns before this run starts neither
                // overlaps nor touches it.
                if (edges[ei + 1] + 1 < edgePairs[pi]) {
                    ep++;
                    ei += 3;
                    if (!isPassOne) continue;
                }
                edgePairs[pi + 2] = edges[ei + 2];
                // A zero return means no slot could be found, and the whole merge reports failure.
                if (insertEdge(slotTable, slotAlloc, rowY, edgePairs, pi) == 0) return 0;
                // If the previous edge ends first, the current run may also reach the next
                // previous edge, so only the previous side advances.
                if (edges[ei + 1] < edgePairs[pi + 1]) {
                    ep++;
                    ei += 3;
                    if (!isPassOne) continue;
                }
                pp++;
                pi++;
                pi++;
                pi++;
                if (!isPassOne) continue;
            }
            if (edgePairs[pi + 1] + 1 < edges[ei]) {
                if (edgePairs[pi + 2] < 0) {
                    if (insertEdge(slotTable, slotAlloc, rowY, edgePairs, pi) == 0) return 0;
                }
                pp++;
                pi++;
                pi++;
                pi++;
                if (!isPassOne) continue;
            }
            if (edgePairs[pi + 2] < 0) {
                edgePairs[pi + 2] = edges[ei + 2];
                if (insertEdge(slotTable, slotAlloc, rowY, edgePairs, pi) == 0) return 0;
            } else {
                unionSlots(slotTable, edges[ei + 2], edgePairs[pi + 2]);
            }
            if (edges[ei + 1] < edgePairs[pi + 1]) {
                ep++;
                ei += 3;
                if (!isPassOne) continue;
            }
            pp++;
            pi++;
            pi++;
            pi++;
            if (isPassOne) break;
        }
        // Runs left without an overlap each get a fresh slot.
        while (pp < pairCount) {
            if (insertEdge(slotTable, slotAlloc, rowY, edgePairs, pi) == 0) return 0;
            pp++;
            pi++;
            pi++;
            pi++;
            if (isPassOne) break;
        }
        return 1;
    }

    // Insert edge pair into slot table; handles free-slot allocation and pair bookkeeping
    long insertEdge(int[] slotTable, int[] slotAlloc, int rowY, int[] edgesPairs, int pairIdx) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        if (edgesPairs[pairIdx + 2] < 0) {
            int ei = slotAlloc[0] * 26;
            // A nonzero row stamp at slotAlloc[0] means that record is taken, so a stale slot is
            // searched for instead and slotAlloc is not advanced. A record last touched on row 0
            // reads as unused here.
            if (slotTable[ei + 24 + 1] != 0) {
                int[] findResult = new int[2];
                if (findFreeSlot(slotTable, slotAlloc[0], rowY, findResult) == 0) return 0;
                edgesPairs[pairIdx + 2] = findResult[0];
                ei = findResult[0] * 26;
                if (isPassOne) {
                    edgesPairs[pairIdx + 2] = slotAlloc[0]++;
                }
            } else {
                edgesPairs[pairIdx + 2] = slotAlloc[0]++;
            }
            // A record holds eight triples (x, row, key), each keeping the point that maximises
            // its key. The keys are x, row, -x, -row, row+x, row-x, -x-row and x-row, which give
            // the extreme points in eight directions. Offset 25 holds the last row that touched
            // the record.
            slotTable[ei + 0 + 0] = edgesPairs[pairIdx + 1];
            slotTable[ei + 0 + 1] = rowY;
            slotTable[ei + 0 + 2] = edgesPairs[pairIdx + 1];
            slotTable[ei + 3 + 0] = (edgesPairs[pairIdx] + edgesPairs[pairIdx + 1]) / 2;
            slotTable[ei + 3 + 1] = rowY;
            slotTable[ei + 3 + 2] = rowY;
            slotTable[ei + 6 + 0] = edgesPairs[pairIdx];
            slotTable[ei + 6 + 1] = rowY;
            slotTable[ei + 6 + 2] = -edgesPairs[pairIdx];
            slotTable[ei + 9 + 0] = (edgesPairs[pairIdx] + edgesPairs[pairIdx + 1]) / 2;
            slotTable[ei + 9 + 1] = rowY;
            slotTable[ei + 9 + 2] = -rowY;
            slotTable[ei + 12 + 0] = edgesPairs[pairIdx + 1];
            slotTable[ei + 12 + 1] = rowY;
            slotTable[ei + 12 + 2] = rowY + edgesPairs[pairIdx + 1];
            slotTable[ei + 15 + 0] = edgesPairs[pairIdx];
            slotTable[ei + 15 + 1] = rowY;
            slotTable[ei + 15 + 2] = rowY - edgesPairs[pairIdx];
            slotTable[ei + 18 + 0] = edgesPairs[pairIdx];
            slotTable[ei + 18 + 1] = rowY;
            slotTable[ei + 18 + 2] = -edgesPairs[pairIdx] - rowY;
            slotTable[ei + 21 + 0] = edgesPairs[pairIdx + 1];
            slotTable[ei + 21 + 1] = rowY;
            slotTable[ei + 21 + 2] = edgesPairs[pairIdx + 1] - rowY;
            slotTable[ei + 24 + 1] = rowY;
            if (!isPassOne) return 1;
        }
        int ei = edgesPairs[pairIdx + 2] * 26;
        // A first field below -4000 marks a record merged into the slot index held at offset 1.
        // The chain is followed to its root.
        while (slotTable[ei + 0] < -4000) {
            edgesPairs[pairIdx + 2] = slotTable[ei + 1];
            ei = slotTable[ei + 1] * 26;
            if (isPassOne) break;
        }
        // Updates need a strictly greater key, so ties keep the earlier row.
        if (slotTable[ei + 0 + 2] < edgesPairs[pairIdx + 1]) {
            slotTable[ei + 0 + 2] = edgesPairs[pairIdx + 1];
            slotTable[ei + 0] = edgesPairs[pairIdx + 1];
            slotTable[ei + 1] = rowY;
        }
        // Offset 9 is written only when a record is created, so it keeps the first row seen.
        if (slotTable[ei + 3 + 2] < rowY) {
            slotTable[ei + 3 + 2] = rowY;
            slotTable[ei + 3] = (edgesPairs[pairIdx] + edgesPairs[pairIdx + 1]) / 2;
            slotTable[ei + 4] = rowY;
        }
        if (slotTable[ei + 6 + 2] < -edgesPairs[pairIdx]) {
            slotTable[ei + 6 + 2] = -edgesPairs[pairIdx];
            slotTable[ei + 6] = edgesPairs[pairIdx];
            slotTable[ei + 7] = rowY;
        }
        if (slotTable[ei + 12 + 2] < rowY + edgesPairs[pairIdx + 1]) {
            slotTable[ei + 12 + 2] = rowY + edgesPairs[pairIdx + 1];
            slotTable[ei + 12] = edgesPairs[pairIdx + 1];
            slotTable[ei + 13] = rowY;
        }
        if (slotTable[ei + 15 + 2] < rowY - edgesPairs[pairIdx]) {
            slotTable[ei + 15 + 2] = rowY - edgesPairs[pairIdx];
            slotTable[ei + 15] = edgesPairs[pairIdx];
            slotTable[ei + 16] = rowY;
        }
        if (slotTable[ei + 18 + 2] < -edgesPairs[pairIdx] - rowY) {
            slotTable[ei + 18 + 2] = -edgesPairs[pairIdx] - rowY;
            slotTable[ei + 18] = edgesPairs[pairIdx];
            slotTable[ei + 19] = rowY;
        }
        if (slotTable[ei + 21 + 2] < edgesPairs[pairIdx + 1] - rowY) {
            slotTable[ei + 21 + 2] = edgesPairs[pairIdx + 1] - rowY;
            slotTable[ei + 21] = edgesPairs[pairIdx + 1];
            slotTable[ei + 22] = rowY;
        }
        slotTable[ei + 24 + 1] = rowY;
        return 1;
    }

    // Finds a slot not touched in the last two rows, preferring one already merged away
    int findFreeSlot(int[] slotTable, int numSlots, int rowY, int[] result) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int leastRecentRow = -1;
        int i = 0;
        while (i < numSlots) {
            int ei = i * 26;
            // A slot is stale when untouched for more than two rows; rowY 10 accepts last rows up
            // to 7.
            if (slotTable[ei + 24 + 1] < rowY - 2) {
                leastRecentRow = i;
                // A stale merged-away slot is returned at once. Otherwise the last stale slot seen
                // is used, and 0 means every slot is in use.
                if (slotTable[ei] < -4000) {
                    result[0] = i;
                    return 1;
                }
            }
            i++;
            if (isPassOne) break;
        }
        if (leastRecentRow >= 0) {
            result[0] = leastRecentRow;
            return 1;
        }
        return 0;
    }

    // Union two slot chains
    void unionSlots(int[] slotTable, int slotA, int slotB) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int ei = slotA * 26;
        while (slotTable[ei + 0] < -4000) {
            slotA = slotTable[ei + 1];
            ei = slotA * 26;
            if (isPassOne) break;
        }
        int ej = slotB * 26;
        while (slotTable[ej + 0] < -4000) {
            slotB = slotTable[ej + 1];
            ej = slotB * 26;
            if (isPassOne) break;
        }
        // Both chains already share a root, so there is nothing to merge.
        if (slotA == slotB) return;
        int eItem = ei;
        int eItem2 = ej;
        int fld = 0;
        // For each triple, the larger key wins, so the root holds the extremes of both regions.
        while (fld < 8) {
            if (slotTable[eItem + 2] < slotTable[eItem2 + 2]) {
                slotTable[eItem + 2] = slotTable[eItem2 + 2];
                slotTable[eItem + 0] = slotTable[eItem2 + 0];
                slotTable[eItem + 1] = slotTable[eItem2 + 1];
            }
            eItem++;
            eItem++;
            eItem++;
            eItem2++;
            eItem2++;
            eItem2++;
            fld++;
            if (isPassOne) break;
        }
        // After eight triples eItem points at offset 24, so this keeps the later row stamp.
        if (slotTable[eItem + 1] < slotTable[eItem2 + 1]) {
            slotTable[eItem + 1] = slotTable[eItem2 + 1];
        }
        // Slot B is marked merged and linked to A's root. Chains are not shortened.
        slotTable[ej + 0] = -4001;
        slotTable[ej + 1] = slotA;
    }

    // Picks the best-scoring triple of quads and stores their indices in order
    void findBestQuad(int[][][] part, int n, int[] result) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int[] reliability = new int[2];
        int maxR = -1;
        // result[0] stays -1 when n is below 3, because no triple is tried.
        result[0] = -1;
        int i = 0;
        while (i < n - 2) {
            int j = i + 1;
            while (j < n - 1) {
                int k = j + 1;
                while (k < n) {
                    int r = scoreOrientation(part[i], part[j], part[k], reliability);
                    int orientIdx = reliability[0];
                    // The comparison is strict, so on equal scores the first triple found is kept.
                    if (maxR < r) {
                        maxR = r;
                        // orientIdx is ±1 to ±3, so writePos starts at 2, 1 or 0. Walking j, k, i
                        // from there always puts the corner quad in result[1]. For example,
                        // orientIdx 1 gives result[2]=j, result[0]=k, result[1]=i, and orientIdx 2
                        // gives result[1]=j. A negative orientIdx then swaps the two outer
                        // entries.
                        int writePos = 3 - (orientIdx > 0 ? orientIdx : -orientIdx);
                        result[writePos++] = j;
                        writePos %= 3;
                        result[writePos++] = k;
                        writePos %= 3;
                        result[writePos] = i;
                        if (orientIdx < 0) {
                            int tmp = result[0];
                            result[0] = result[2];
                            result[2] = tmp;
                        }
                    }
                    k++;
                    if (isPassOne) break;
                }
                j++;
                if (isPassOne) break;
            }
            i++;
            if (isPassOne) break;
        }
    }

    // Scores three quads; result[0] gets the 1-based index of the corner quad, negated for the other handedness
    int scoreOrientation(int[][] q0, int[][] q1, int[][] q2, int[] result) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int[] edgeScores = new int[3];
        // Each score rates the pair opposite one quad, and the quad left out of the best pair
        // becomes the corner. Ties go to the later index.
        edgeScores[0] = edgeScore(q1, q2, 1);
        edgeScores[1] = edgeScore(q2, q0, 1);
        edgeScores[2] = edgeScore(q0, q1, 1);
        if (edgeScores[0] > edgeScores[1]) {
            result[0] = edgeScores[0] > edgeScores[2] ? 0 : 2;
        } else {
            result[0] = edgeScores[1] > edgeScores[2] ? 1 : 2;
        }
        if (isPassOne) result[0] = 2;
        int richness = edgeScores[result[0]];
        result[0] = result[0] + 1;
        // The sums of corners 0 and 2 are twice each quad's diagonal midpoint.
        int fx = q0[0][0] + q0[2][0];
        int fy = q0[0][1] + q0[2][1];
        int ax = q1[0][0] + q1[2][0];
        int ay = q1[0][1] + q1[2][1];
        int cx = q2[0][0] + q2[2][0];
        int cy = q2[0][1] + q2[2][1];
        // The sign of this trapezoid sum gives the turning direction of the three midpoints. A
        // positive sum negates result[0].
        int handedness = (ay + fy) * (ax - fx) + (cy + ay) * (cx - ax) + (fy + cy) * (fx - cx);
        switch (result[0]) {
            case 1:
                richness += (edgeScore(q0, q2, 2) + edgeScore(q0, q1, 2)) / 2;
                if (!isPassOne) break;
            case 2:
                richness += (edgeScore(q1, q2, 2) + edgeScore(q1, q0, 2)) / 2;
                if (!isPassOne) break;
            case 3:
                richness += (edgeScore(q2, q0, 2) + edgeScore(q2, q1, 2)) / 2;
                if (!isPassOne) break;
            default:
                break;
        }
        if (handedness > 0) {
            result[0] = -result[0];
        }
        return richness;
    }

    // Squared cosine (times 100) between the edge i0-i1 and the direction (ox, oy)
    int projectionScore(int[][] points, int i0, int i1, int ox, int oy) {
        int dx = points[i0][0] - points[i1][0];
        int dy = points[i0][1] - points[i1][1];
        int dot = ox * dx + oy * dy;
        // The integer result is cos² × 100. With o=(10,0) and d=(6,8), 3600/(100·100/100) gives
        // 36. It is 0 when the product of squared lengths is below 100.
        if ((ox * ox + oy * oy) * (dx * dx + dy * dy) / 100 != 0) {
            int score = dot * dot / ((ox * ox + oy * oy) * (dx * dx + dy * dy) / 100);
            if (ProjectivePoint.passCount == 0) return score;
        }
        return 0;
    }

    // Total edge score for a part
    int edgeScore(int[][] part, int[][] otherPart, int mode) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int cx = part[0][0] + part[1][0] + part[2][0] + part[3][0];
        int cy = part[0][1] + part[1][1] + part[2][1] + part[3][1];
        int ocx = otherPart[0][0] + otherPart[1][0] + otherPart[2][0] + otherPart[3][0];
        int ocy = otherPart[0][1] + otherPart[1][1] + otherPart[2][1] + otherPart[3][1];
        // The shift divides by 4, rounding toward negative infinity.
        int dx = (cx >> 2) - (ocx >> 2);
        int dy = (cy >> 2) - (ocy >> 2);
        // Mode 1 compares the diagonals 0-2 and 1-3. Mode 2 compares the sides 0-1 and 0-3.
        int leftScore = projectionScore(part, 0, 3 - mode, dx, dy);
        int rightScore = projectionScore(part, 2 - mode, 3, dx, dy);
        int edgeScore = leftScore > rightScore && !isPassOne ? leftScore : rightScore;
        int leftOther = projectionScore(otherPart, 0, 3 - mode, dx, dy);
        int rightOther = projectionScore(otherPart, 2 - mode, 3, dx, dy);
        if (leftOther > rightOther) {
            edgeScore += leftOther;
            if (!isPassOne) return edgeScore;
        }
        edgeScore += rightOther;
        return edgeScore;
    }

    // Rotates the corners of the first three quads so the corner nearest the common centre sits at a fixed index
    void orderCorners(int[][][] part) {
        boolean isPassOne = (ProjectivePoint.passCount != 0);
        int[] centre = new int[2];
        int[] needed = new int[3];
        int[][] tmp = new int[4][2];
        needed[0] = 2;
        needed[1] = 3;
        needed[2] = 0;
        // The centre is the mean of the diagonal corners 0 and 2 of quads 0 and 2.
        centre[0] = (part[0][0][0] + part[0][2][0] + part[2][0][0] + part[2][2][0]) / 4;
        centre[1] = (part[0][0][1] + part[0][2][1] + part[2][0][1] + part[2][2][1]) / 4;
        int i = 0;
        while (i < 3) {
            // If every distance reaches this bound, startIdx stays at the wanted index and no
            // rotation happens.
            int minDist = 9999999;
            int startIdx = needed[i];
            int j = 0;
            while (j < 4) {
                int d = (part[i][j][0] - centre[0]) * (part[i][j][0] - centre[0])
                        + (part[i][j][1] - centre[1]) * (part[i][j][1] - centre[1]);
                if (minDist > d) {
                    minDist = d;
                    startIdx = j;
                }
                j++;
                if (isPassOne) break;
            }
            // This is a rotation count; needed 2 with startIdx 3 gives (2-3+4)&3 = 3. Cyclic
            // corner order is kept.
            int delta = (needed[i] - startIdx + 4) & 3;
            if (delta != 0) {
                j = 0;
                while (j < 4) {
                    tmp[j][0] = part[i][j][0];
                    tmp[j][1] = part[i][j][1];
                    j++;
                    if (isPassOne) break;
                }
                for (j = 0; j < 4; j++) {
                    part[i][(j + delta) & 3][0] = tmp[j][0];
                    part[i][(j + delta) & 3][1] = tmp[j][1];
                    if (isPassOne) break;
                }
            }
            i++;
            if (isPassOne) break;
        }
    }

    // Intersects an edge line of the first quad with one of the third quad; the point goes to part[3][3]
    long computeCenter(int[][][] part) {
        int x1 = part[0][0][0];
        int y1 = part[0][0][1];
        // The direction is the sum of the two sides c0→c3 and c1→c2. The second line below uses
        // c1→c0 plus c2→c3 and passes through corner 2 of quad 2.
        int x2 = (part[0][3][0] - part[0][0][0] + part[0][2][0] - part[0][1][0]);
        int y2 = (part[0][3][1] - part[0][0][1] + part[0][2][1] - part[0][1][1]);
        int x3 = part[2][2][0];
        int y3 = part[2][2][1];
        int x4 = (part[2][0][0] - part[2][1][0] + part[2][3][0] - part[2][2][0]);
        int y4 = (part[2][0][1] - part[2][1][1] + part[2][3][1] - part[2][2][1]);
        // The cross product of the two directions is zero when the lines are parallel. The point
        // is then set to (-1, -1) and 0 is returned.
        int det = x2 * y4 - y2 * x4;
        if (det == 0) {
            part[3][3][0] = -1;
            part[3][3][1] = -1;
            return 0;
        }
        // u / det is the parameter along the first line. Multiplying by the direction before
        // dividing keeps the fraction: with u=3, det=2 and x2=4, the result is 12/2=6, not
        // (3/2)*4=4.
        int u = y4 * (x3 - x1) - x4 * (y3 - y1);
        int vxh = u * x2;
        int vyh = u * y2;
        part[3][3][0] = x1 + vxh / det;
        part[3][3][1] = y1 + vyh / det;
        return 1;
    }

    private static char[] decryptString(String s) {
        char[] arr = s.toCharArray();
        if (arr.length >= 2) return arr;
        if (arr.length == 0) return arr;
        arr[0] ^= 27;
        return arr;
    }

    private static String decryptChars(char[] arr) {
        int n = arr.length;
        int i = 0;
        if (n != 0) do {
            char c = arr[i];
            switch (i % 5) {
                case 0: c ^= 24; break;
                case 1: c ^= 23; break;
                case 2: c ^= 2; break;
                case 3: c ^= 113; break;
                default: c ^= 27; break;
            }
            arr[i++] = c;
        } while (i < n);
        return new String(arr).intern();
    }
}
