package app.vision;

import png.BitScale;
import png.Context;
import png.Point;
import png.Stats;

public class AngleSearch {
    int candidateType;

    int bandCount;

    int debugLevel;
    int angle;
    BitMath cosAcc;
    BitScale diagMap;
    Cell[] cornerPoints;
    Point baseKernel;
    int pendingCount;
    int phase;
    int[] dirX;
    int[] dirY;
    int layoutType;
    byte[] flags;
    int[] blockSizes;
    int[][][] results;
    int resultCount;
    private static String[] messages = {decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    int findQuads() {
        int pass = Affine.passCount;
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
        new BitMath();
        int[][][] quads = new int[10][4][3];
        int[] chosen = new int[3];
        int[] countHolder = new int[2];
        int[] areas = new int[2];
        int[][][] corners = new int[4][4][2];
        int[] bestScores = new int[5];
        int[] bestIndices = new int[5];
        int[] labelState = new int[2];
        int bestCount = 0;
        new BitMath();
        phase = 1 << pendingCount;
        int bandNowLim = size.posY / phase;
        int cols = size.posX / phase;
        int halfCols = cols / 2;
        int halfRows = bandNowLim / 2;
        BitMath astepBegin = BitMath.fromFixed(diagMap.getShifted(pendingCount), 8L);
        int step;
        stepInit: {
            if (layoutType == 1) {
                step = BitMath.toInt(BitMath.multiply(BitMath.multiply(astepBegin, cosAcc),
                        BitMath.multiply(cosAcc, BitMath.fromFixed(1600L, 10L)))) + 1;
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
        BitMath theta = BitMath.divide(BitMath.multiply(BitMath.fromLong(astepDegree), BitMath.PI),
                BitMath.fromLong(180L));
        int dir = 0;
        while (dir < 6) {
            dirX[dir] = Math.max(1, BitMath.toInt(BitMath.multiply(BitMath.fromLong(100L), BitMath.abs(BitMath.cos(theta)))));
            dirY[dir] = Math.max(1, BitMath.toInt(BitMath.multiply(BitMath.fromLong(100L), BitMath.abs(BitMath.sin(theta)))));
            BitMath.add(theta, BitMath.divide(BitMath.multiply(BitMath.fromLong(90L), BitMath.PI), BitMath.fromLong(1080L)));
            dir++;
            if (pass != 0) {
                break;
            }
        }
        runCounts[prevLine] = 0;
        int row = 0;
        while (row < bandNowLim + step) {
            int runCount = runLengths(row < bandNowLim && row > 0 ? (size.posY - 1 - row * phase) * w : -1, step, cols);
            runCounts[curLine] = buildLine(edges[prevLine], runs[prevLine], runCounts[prevLine], edges[curLine],
                    runs[curLine], runCounts[curLine], runCount, step, cols);
            regionCount = trackRegions(row, runs[prevLine], runCounts[prevLine], runs[curLine], runCounts[curLine],
                    aboveStat, regionCount, halfCols, halfRows);
            if (layoutType == 2 && candidateType != 2 && (row + 1 & 0xf) == 0) {
                relabelRegions(aboveStat, regionCount, row, ctxFront, labelState, labelBase, ctxEnd, 32);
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
                relabelRegions(aboveStat, regionCount, size.posY + 10, ctxFront, labelState, labelBase, ctxEnd, 32);
                int pairCount = findPairs(aboveStat, ctxFront, labelBase, cols, bandNowLim, pairFirst, pairSecond);
                int pair = 0;
                while (pair < pairCount) {
                    ctxFront[pairSecond[pair]].label = -1;
                    ctxFront[pairFirst[pair]].label = -1;
                    quads[pair][0][2] = ctxFront[pairFirst[pair]].bounds.left;
                    quads[pair][1][2] = ctxFront[pairFirst[pair]].bounds.top;
                    quads[pair][2][2] = ctxFront[pairFirst[pair]].bounds.right;
                    quads[pair][3][2] = ctxFront[pairFirst[pair]].bounds.bottom;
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
                        int runCount = runLengthsInRange(blockSizes, offset, cols, quads[pair][0][2], quads[pair][2][2] + 3);
                        if (runCount >= 3 * (cols / 2 + 4)) {
                            return 0;
                        }
                        copyRuns(runs[cur], runCounts, cur, blockSizes, runCount);
                        countHolder[0] = regionCount;
                        if (traceRegion(y, runs[prev], runCounts[prev], runs[cur], runCounts[cur], aboveStat, countHolder) == 0) {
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
                pickCorners(quads, pairCount, chosen);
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
                completeQuad(corners);
                if (quadDeterminant(corners) == 0L) {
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
            if (isStrongCandidate(aboveStat, regionCount, step, band, bestIndices[0])) {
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
                        snapQuad(aboveStat, base, band);
                        if (pass == 0) {
                            break refine;
                        }
                    }
                    if (candidateType == 2 && layoutType == 2) {
                        alignQuad(aboveStat, base, band);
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
        int pass = Affine.passCount;
        int i = 0;
        while (i < 4) {
            if (results[y][i][0] < 1 || results[y][i][0] > baseKernel.posX - 1 || results[y][i][1] < 1
                    || results[y][i][1] > baseKernel.posY - 1) {
                return false;
            }
            cornerPoints[i].setPoint(pendingCount, 0, results[y][i][0] << 8, results[y][i][1] << 8);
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
        int pass = Affine.passCount;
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
        int pass = Affine.passCount;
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
}
