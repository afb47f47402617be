package app.vision;

// Collects line segments, matches segment pairs, keeps the edge and slot tables,
// and orders and scores corner quads.
public class AngleSearch {
    int state;
    int[] workArea;
    // Image bytes; bit 0 marks a set pixel
    byte[] flags;

    /**
     * Scans the row-segment table for valid line segments and records them.
     *
     */
    void collectSegments(int[] slotTable,
                         int segCount,
                         int height,
                         Shapes.Context[] segOut,
                         int[] lineCount,
                         int areaBase,
                         Shapes.Stats[] lineOut,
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
                            segOut[lineCount[0]].header.minX = slotTable[b + 6];
                            segOut[lineCount[0]].header.minY = slotTable[b + 10];
                            segOut[lineCount[0]].header.maxX = slotTable[b];
                            segOut[lineCount[0]].header.maxY = slotTable[b + 4];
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
                   Shapes.Context[] segments,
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
        // Rows start at 5 and stop before height-5, so the window y-5..y+4 stays inside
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
                            if (isLine2) isLine2 = segments[j].header.minX < segments[i].header.minX;
                            if (isLine2) isLine2 = segments[j].header.minY < segments[i].header.minY;
                            if (isLine2) isLine2 = segments[j].header.maxX > segments[i].header.maxX;
                            if (isLine2) isLine2 = segments[j].header.maxY > segments[i].header.maxY;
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
            return pointCount;
        }
        scratch[-1] = areaBase + 1;
        flags[areaEnd - 2] = savedA;
        flags[areaEnd - 1] = savedB;
        return pointCount;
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
            if (edgePairs[1] + 1 < edges[0]) {
                if (edgePairs[2] < 0) {
                    if (insertEdge(slotTable, slotAlloc, rowY, edgePairs, pi) == 0) return 0;
                }
                pp++;
                pi++;
                pi++;
                pi++;
                if (!isPassOne) continue;
            }
            if (edgePairs[2] < 0) {
                edgePairs[2] = edges[2];
                if (insertEdge(slotTable, slotAlloc, rowY, edgePairs, pi) == 0) return 0;
            } else {
                unionSlots(slotTable, edges[2], edgePairs[2]);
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
        int ei = edgesPairs[2] * 26;
        // A first field below -4000 marks a record merged into the slot index held at offset 1.
        // The chain is followed to its root.
        while (slotTable[ei + 0] < -4000) {
            edgesPairs[2] = slotTable[ei + 1];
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
        do {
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
