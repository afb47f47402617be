package app.vision;

import png.BitScale;
import png.Point;
import png.PngFilter;
import png.Rect;

/**
 * Places a grid of cells on an image, fits projective maps to them, samples contrast-stretched
 * heights and classifies each module as 0, 1 or 2. Every loop stops after its first pass when
 * ProjectivePoint.controlFlag is nonzero, and the comments below describe the zero case.
 */
public class AngleSearch {

    /**
     * Values above HIGH become class 0, values below LOW class 1, and values between them class 2.
     */
    private static final int THRESHOLD_HIGH = 133;

    private static final int THRESHOLD_LOW = 123;

    int                  bandTriangleH;
    int                  allocWidth;
    int                  allocHeight;
    BitScale             triangleW;
    BitScale             triangleH;
    BitScale             refineScale;
    BitScale             levelScale;
    int                  cc2Count;
    TransformTable[]     interp_array;
    BitScale             moduleScale;
    int                  bandTriangleW;
    int                  version;
    int                  interpolating_surface_grid_size;
    int[]                knots;
    TransformTable[][]   cells;
    int[]                interpolation_knot_index;
    boolean              cc2WH;
    FieldElement[][]     projective_points;
    FieldElement[][]     projective_points2;
    ProjectivePoint[][]  homographies;
    ProjectivePoint      homography;
    byte[]               boundaryLabels83;
    byte[]               boundaryEdges83;
    byte[]               thresholdBuffer;
    Point                cc2StatsTL;
    byte[]               cc2Labels84;
    Point                image_out_W;
    Point                cc2StatsBR;
    int                  cc2W;
    int                  cc2Stats;
    int                  scaleRatio;
    int                  sharpenMode;
    int                  refineLevel;
    int                  classifyMode;

    void computeInterpWarpScaled(byte[] image_in, Point imageWH, ProjectivePoint interp, Rect initialRect,
                                 byte[] out) {
        int flow = ProjectivePoint.controlFlag;
        int W = initialRect.width();
        int H = initialRect.height();
        int[] Jx = new int[W];
        int[] Jy = new int[W];
        int out_W4 = (imageWH.x + 3) / 4 * 4;
        // Jx and Jy are 8.8 fixed point. The limit of width-2 pixels keeps X+1 and Y+1 inside for
        // the bilinear taps.
        int max_Jx = (imageWH.x - 2) * 256;
        int max_Jy = (imageWH.y - 2) * 256;
        // Input rows are stored bottom-up. Image row Y starts at dyInc - Y*out_W4, so row 0 is the
        // last stored row.
        int dyInc = (imageWH.y - 1) * out_W4;
        int inImageSize = imageWH.x * imageWH.y;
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
        int flow = ProjectivePoint.controlFlag;
        // Version 1 has no grid. Other versions get version/7+2 knots per side, e.g. 2 for
        // versions 2 to 6 and 3 for versions 7 to 13.
        interpolating_surface_grid_size = version == 1 ? 0 : version / 7 + 2;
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
        // Maps each coordinate 0..bandTriangleW-1 to its cell. The first cell starts at 0, the
        // last runs to bandTriangleW, and the others start at their knot.
        interpolation_knot_index = new int[bandTriangleW];
        computeKnots(version, interpolating_surface_grid_size, knots);
        for (int ki = 0; ki < interpolating_surface_grid_size - 1; ki++) {
            int start = (ki == 0 && flow == 0) ? 0 : knots[ki];
            int end = (ki < interpolating_surface_grid_size - 2 && flow == 0) ? knots[ki + 1] : bandTriangleW;
            for (int k = start; k < end; k++) {
                interpolation_knot_index[k] = ki;
                if (flow != 0) break;
            }
            if (flow != 0) break;
        }

        int[] origin = new int[2];
        int[] c2 = new int[2];
        int[] c3 = new int[2];
        int[] c4 = new int[2];
        interp_array[0].inverseTransform(0, 3, origin);
        interp_array[1].inverseTransform(0, 3, c2);
        interp_array[2].inverseTransform(0, 3, c3);
        interp_array[3].inverseTransform(0, 3, c4);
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
        // This is the denominator of the bilinear weights. interp_array[1] carries the weight at
        // x=0, y=0; [2] at x only; [0] at y only; [3] at both.
        int bandTri_M7a = bandTriangleW - 7;
        refineLevel = refineScale.countHalvings(3 * 256);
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
                    // Cell (n-1, n-1) has i*j nonzero, so this fourth corner is refined.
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
        int scale = moduleScale.getShifted(refineLevel);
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
                adj_interp.transformPoint(refineLevel, 3, best_On_Edge[0] + (myloc.x << 8), best_On_Edge[1] + (myloc.y << 8));
            src_imgs_bytes = null;
        }
    }

    void computeKnots(int N, int num, int[] knots) {
        int flow = ProjectivePoint.controlFlag;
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
        cc2Count = levelScale.countHalvings(256);
        if (cc2Count < 3) cc2Count = 3;
        cc2StatsTL.x = triangleW.getShifted(cc2Count) >> 8;
        cc2StatsTL.y = triangleH.getShifted(cc2Count) >> 8;
        // Stats rows are padded to a multiple of four, e.g. 21 becomes 24.
        cc2Stats = (cc2StatsTL.x + 3) >> 2 << 2;
        int ref_msks_len = cc2Stats * cc2StatsTL.y;
        boundaryLabels83 = new byte[ref_msks_len];
        boundaryEdges83 = new byte[ref_msks_len];
        thresholdBuffer = new byte[ref_msks_len];
        cc2StatsBR.x = image_out_W.x;
        cc2StatsBR.y = image_out_W.y;
        // This is the row stride of cc2Labels84 that sampleHeight relies on.
        cc2W = (cc2StatsBR.x + 3) >> 2 << 2;
        scaleRatio = cc2StatsBR.x / cc2StatsTL.x;
        computeMasks();
        PngFilter.thresholdBits(image_out_W, cc2Labels84, cc2Count, cc2StatsTL, thresholdBuffer);
    }

    int sampleHeight(int dx, int dy) {
        // Outside the sampled area the height is 255. The 256 margin keeps col+1 and row+1 inside.
        if (dx < 0 || dy < 0 || dx >= triangleW.w - 256 || dy >= triangleH.w - 256) return 255;
        // Bilinear sample in 8.8 fixed point, scaled between the block's low and high levels
        int col = dx >> 8;
        // Rows are stored bottom-up.
        int row = cc2StatsBR.y - 1 - (dy >> 8);
        int fracY = dy & 255;
        int outIndexMinus = row * cc2W + col;
        // One stride lower is the next image row (y+1).
        int outIndexPlus = outIndexMinus - cc2W;
        byte pa = cc2Labels84[outIndexMinus];
        int pb_minus_pa = cc2Labels84[outIndexMinus + 1] - pa;
        int pc_minus_pa = cc2Labels84[outIndexPlus] - pa << 8;
        // Each term of the bilinear blend is scaled by 65536, and the added 32768 rounds the
        // result.
        int sum = (dx & 255) * ((pb_minus_pa << 8) + fracY * (cc2Labels84[outIndexPlus + 1] - cc2Labels84[outIndexPlus] - pb_minus_pa))
                + fracY * pc_minus_pa + (pa << 16) + 32768 >> 16;
        // Blocks of 2^cc2Count pixels, counted in stored row order, share one low/high pair.
        int myY_W_plus_X = (row >> cc2Count) * cc2Stats + (col >> cc2Count);
        byte stats_low = boundaryLabels83[myY_W_plus_X];
        byte stats_high = boundaryEdges83[myY_W_plus_X];
        if (sum < stats_low) return 0;
        if (sum > stats_high) return 255;
        // The +1 keeps the divisor nonzero when low equals high. With low 100, high 150 and sum
        // 125, the result is 255*25/51 = 125.
        return 255 * (sum - stats_low) / (stats_high - stats_low + 1);
    }

    void buildSurfaces(int how) {
        int flow = ProjectivePoint.controlFlag;
        if (cc2WH) {
            if (projective_points != null) projective_points = null;
            if (projective_points2 != null) projective_points2 = null;
            if (homographies != null) homographies = null;
            projective_points = new FieldElement[interpolating_surface_grid_size][interpolating_surface_grid_size];
            projective_points2 = new FieldElement[interpolating_surface_grid_size][interpolating_surface_grid_size];
            homographies = new ProjectivePoint[interpolating_surface_grid_size][interpolating_surface_grid_size];
            for (int i = 0; i < interpolating_surface_grid_size; i++) {
                for (int j = 0; j < interpolating_surface_grid_size; j++) {
                    homographies[i][j] = new ProjectivePoint();
                    projective_points[i][j] = new FieldElement();
                    projective_points2[i][j] = new FieldElement();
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
                    projective_points[r][c] = X;
                    projective_points2[r][c] = Y;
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
                    homographies[r][c].ptA = FieldElement.ofRatio(-knots[c], knots[c + 1] - knots[c]);
                    homographies[r][c].ptB = FieldElement.ofRatio(-knots[r], knots[r + 1] - knots[r]);
                    homographies[r][c].ptC = FieldElement.ofRatio(1L, knots[c + 1] - knots[c]);
                    homographies[r][c].ptD.setAllTo(FieldElement.ZERO);
                    homographies[r][c].ptE.setAllTo(FieldElement.ZERO);
                    homographies[r][c].ptF = FieldElement.ofRatio(1L, knots[r + 1] - knots[r]);
                    homographies[r][c].ptG.setAllTo(FieldElement.ZERO);
                    homographies[r][c].ptH.setAllTo(FieldElement.ZERO);
                    ProjectivePoint p = new ProjectivePoint();
                    FieldElement[][] pts = {
                            {projective_points[r][c], projective_points2[r][c]},
                            {projective_points[r + 1][c], projective_points2[r + 1][c]},
                            {projective_points[r][c + 1], projective_points2[r][c + 1]},
                            {projective_points[r + 1][c + 1], projective_points2[r + 1][c + 1]}};
                    p.combineStep(pts[0], pts[1], pts[2], pts[3]);
                    homographies[r][c].stepState(p);
                    homographies[r][c].loadCoords();
                    if (flow != 0) break;
                }
                if (flow != 0) {
                    finished = false;
                    break;
                }
            }
            // A completed per-cell build returns here and leaves homography unchanged.
            if (finished) {
                return;
            }
        }
        int[][] points = new int[4][2];
        FieldElement[][] p_points = new FieldElement[4][2];
        for (int i = 0; i < 4; i++) {
            interp_array[i].inverseTransform(0, 0, points[i]);
            p_points[i][0] = FieldElement.ofRatio(points[i][0], (1L << 8));
            p_points[i][1] = FieldElement.ofRatio(points[i][1], (1L << 8));
            if (flow != 0) break;
        }
        ProjectivePoint p = new ProjectivePoint();
        // interp_array[1] goes first, as in buildGrid, where it carries the weight at x=0, y=0.
        p.combineStep(p_points[1], p_points[0], p_points[2], p_points[3]);
        int A;
        switch (how) {
            case 2:
                A = -1;
                break;
            default:
                // A is 6 by default and -1 for how 2. The span is bandTriangleW-1-A, e.g. 18 for
                // bandTriangleW 25 and A 6.
                A = flow != 0 ? -1 : 6;
                break;
        }
        homography.ptA = FieldElement.ofRatio(-A, 2 * (bandTriangleW - 1 - A));
        homography.ptB = FieldElement.ofRatio(-A, 2 * (bandTriangleW - 1 - A));
        homography.ptC = FieldElement.ofRatio(1L, bandTriangleW - 1 - A);
        homography.ptF = FieldElement.ofRatio(1L, bandTriangleW - 1 - A);
        homography.ptD.setAllTo(FieldElement.ZERO);
        homography.ptE.setAllTo(FieldElement.ZERO);
        homography.ptG.setAllTo(FieldElement.ZERO);
        homography.ptH.setAllTo(FieldElement.ZERO);
        homography.stepState(p);
        homography.loadCoords();
    }

    void evaluatePoint(int u, int v, int[] out) {
        if (cc2WH) {
            // u and v must be below bandTriangleW. They are converted to 8.8 before projecting.
            int r = interpolation_knot_index[v];
            int c = interpolation_knot_index[u];
            homographies[r][c].projectTo(u << 8, v << 8, out);
            if (ProjectivePoint.controlFlag == 0) return;
        }
        homography.projectTo(u << 8, v << 8, out);
    }

    int classifyCells(char[][] classToward, int how) {
        int flow = ProjectivePoint.controlFlag;
        int[][] output = new int[bandTriangleW][bandTriangleW];
        int input[][] = new int[bandTriangleW][bandTriangleW];
        buildSurfaces(how);
        // Each buffer holds one row of a cell or of the whole grid, so bandTriangleW must not
        // exceed 100.
        int[] X = new int[100];
        int[] Y = new int[100];
        // Unless all four corner modules pass isCentered, the method returns 0 and leaves
        // classToward untouched.
        if (isCentered(0, 0) == 1 && isCentered(0, bandTriangleW - 1) == 1 && isCentered(bandTriangleW - 1, 0) == 1
                && isCentered(bandTriangleW - 1, bandTriangleW - 1) == 1) {
            boolean sampled = false;
            if (cc2WH) {
                int r;
                for (r = 0; r < interpolating_surface_grid_size - 1; r++) {
                    int start_r = (r == 0) ? 0 : knots[r];
                    int end_r = (r == interpolating_surface_grid_size - 2) ? bandTriangleW : knots[r + 1];
                    for (int c = 0; c < interpolating_surface_grid_size - 1; c++) {
                        int start_c = (c == 0) ? 0 : knots[c];
                        int end_c = (c == interpolating_surface_grid_size - 2) ? bandTriangleW : knots[c + 1];
                        for (int y = start_r; y < end_r; y++) {
                            // The last argument is the row within the cell. X and Y are filled
                            // from index 0, which matches start_c.
                            homographies[r][c].interpolate(start_c, end_c - 1, y, X, Y, y - start_r);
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
                for (int i = 0; i < bandTriangleW; i++) {
                    homography.interpolate(0, bandTriangleW - 1, i, X, Y, i);
                    for (int j = 0; j < bandTriangleW; j++) {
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
                for (int r = 1; r < bandTriangleW - 1; r++) {
                    for (int c = 1; c < bandTriangleW - 1; c++) {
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
            switch (classifyMode) {
                case 0: {
                    int r;
                    for (r = 1; r < bandTriangleW - 1; r++) {
                        for (int c = 1; c < bandTriangleW - 1; c++) {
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
                    if (r >= bandTriangleW - 1) break;
                }
                // an interrupted pass falls through to the next filter
                case 1: {
                    int r;
                    for (r = 1; r < bandTriangleW - 1; r++) {
                        for (int c = 1; c < bandTriangleW - 1; c++) {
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
                    if (r >= bandTriangleW - 1) break;
                }
                // an interrupted pass falls through to the plain threshold
                case 2:
                    for (int r = 1; r < bandTriangleW - 1; r++) {
                        for (int c = 1; c < bandTriangleW - 1; c++) {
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
                // Any other classifyMode leaves interior modules unchanged, and only the border is
                // set.
                default:
                    break;
            }
            // Border rows and columns use the plain threshold
            for (int r = 0; r < bandTriangleW; r = r + (bandTriangleW - 1)) {
                for (int c = 0; c < bandTriangleW; c++) {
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
            // The row pass already set the corners, so this pass covers rows 1 to bandTriangleW-2
            // only.
            for (int c = 0; c < bandTriangleW; c = c + (bandTriangleW - 1)) {
                for (int r = 1; r < bandTriangleW - 1; r++) {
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
}
