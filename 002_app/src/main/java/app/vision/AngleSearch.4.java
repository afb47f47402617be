package app.vision;

import png.BitScale;
import png.Point;
import png.Rect;

public class AngleSearch {
    int candidateType, fitLevel, bandCount;
    Cell[] cornerPoints, cornerPoints2;
    int[] lineScores;
    Affine sampler;
    BitScale bufferMap;
    int bestIndex;
    int[] blockSizes, dirX, dirY;
    int quadArea;
    int layoutType;

    /**
     * Walks the rows of a run-length image, derives a decaying distance value for every
     * position from the previous values and the cost runs, and collects the runs where the
     * value stays above zero. Returns the number of runs written to {@code out}.
     */
    int computeRuns(int[] in, int[] costRuns, int cnCostRuns, int[] curlineSideways,
            int[] out, int cnOutRuns, int fMask, int blockIndex, int extraLen) {
        // The comments below describe the path taken when Affine.flowFlag is zero.
        int flag = Affine.flowFlag;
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
        int flag = Affine.flowFlag;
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
        int flag = Affine.flowFlag;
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
        int flag = Affine.flowFlag;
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
        int flag = Affine.flowFlag;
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
     * of their enclosed area before passing the derived form to Cell.
     */
    boolean encodeFrame(int rotation) {
        int flag = Affine.flowFlag;
        final int D = 2;
        int[][] ptcont = new int[4][D];
        BitMath[][] ptcontLP = new BitMath[4][D];

        for (int pidx = 0; pidx < 4; pidx++) {
            // Positions arrive in 1/256 units, and fromFraction keeps them as fractions.
            cornerPoints[pidx].getPosition(0, 0, ptcont[pidx]);
            ptcontLP[pidx][0] = BitMath.fromFraction(ptcont[pidx][0], 256L);
            ptcontLP[pidx][1] = BitMath.fromFraction(ptcont[pidx][1], 256L);
            if (flag != 0) {
                break;
            }
        }

        // new transformation
        Affine trmat = new Affine();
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
        BitMath factor = new BitMath(BitMath.sqrt(BitMath.fromInt(quadArea)));

        Affine resTrans = new Affine();
        resTrans.setAllTo(BitMath.divide(BitMath.ONE, factor));
        resTrans.stepState(trmat);

        Affine resTransInv = new Affine();
        resTransInv.computeDerived(resTrans);

        Cell.setTransform(rotation, resTransInv);
        return true;
    }

    /**
     * Searches a window around each corner, records a score per corner, and clears one score when
     * the others are strong.
     */
    boolean estimateRegions() {
        int flag = Affine.flowFlag;
        int[] cp1 = new int[2];
        int[] cp2 = new int[2];
        int stepLength = 20;
        int near = 200;
        int far = 800;
        int minScore = 80;
        cornerPoints[0].getPosition(0, 2, cp1);
        cornerPoints[1].getPosition(0, 2, cp2);

        int height = Math.abs(cp1[1] - cp2[1]);
        bufferMap.setShifted(0, height / (bestIndex * 4 + 17));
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

            cornerPoints[jjj].getPosition(shiftTemp2, 2, cp);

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
        new Point(rect.getX(), rect.getY());
        Point origin = new Point(rect.left, rect.top);
        if (scale >= 27) {
            int extra = 0;
            if (Affine.flowFlag != 0) {
                int extraAlt = 0;
            }
        } else {
            int extra = 0;
        }
        int threshold = estimateThreshold(level, bits[0], rect, stats);
        lineScores[corner] = scoreQuality(rect, bits[0], threshold, stats);
        // stats is relative to the window in 1/256 units. Adding origin << 8 makes it absolute, so
        // origin 7 and 640 give 2432, which is 9.5 pixels.
        cornerPoints2[corner].setPosition(level, 2, stats[0] + (origin.x << 8), stats[1] + (origin.y << 8));
        return true;
    }
}
