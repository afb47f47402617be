package app.vision;

import png.BitScale;
import png.PngFilter;
import png.Point;

public class AngleSearch {
  int candidateType;
  int[] cornerDepths;
  int muSize;
  int minGrid1N;
  int maxGrid1N;
  int minGrid2N;
  int maxGrid2N;
  BitScale muCount;
  BitScale nuCount;
  BitScale scaleParams;
  BitScale minRadius;
  BitScale maxRadius;
  int margin;
  TransformTable[] cornerPoints;
  TransformTable[] cornerPoints2;
  ProjectivePoint matchPoint;
  BitScale bufferMap;
  int bestN;
  int bestMu;
  byte[] bytesA;
  byte[] bytesB;
  byte[] bytesC;
  Point levelSize;
  byte[] bytesD;
  Point kernelSize;
  String resultString;
  int bestScore;
  int bestMatchScore;

  // Returns 1 when the mapped point lies at least a fixed border inside both extents.
  int isTooClose(int x, int y) {
    int[] out = new int[2];
    int tw = 383;
    evaluatePoint(x, y, out);
    int width = muCount.getShifted(0);
    int height = nuCount.getShifted(0);
    // Bounds are inclusive. If an extent is below 766, no point qualifies and 0 is returned.
    if (tw <= out[0] && out[0] <= width - tw && tw <= out[1] && out[1] <= height - tw) {
      return 1;
    }
    return 0;
  }

  /**
   * Reads bestN, which locateGrid sets. Type 2 passes bestN for both dimensions. resultString is
   * set only on success, and any other type returns 0.
   */
  int gridFromEnvelope(char[][] grid, int gridType) {
    switch (gridType) {
    case 1:
      Decoder decoder = new Decoder();

      if (decoder.decode(bestN, grid) == Decoder.SUCCESS) {
        resultString = decoder.getResult();
        return 1;
      }
      break;
    case 2:
      Decoder2 decoder2 = new Decoder2();

      if (decoder2.decode(bestN, bestN, grid) == Decoder2.SUCCESS) {
        resultString = decoder2.getResult();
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
    cornerPoints[0].getValues(0, 2, sl);
    cornerPoints[1].getValues(0, 2, sr);
    int dy = Math.abs(sl[1] - sr[1]);

    // Clamped to 1 so the divisions below cannot divide by zero.
    int ma = Math.max(1, minRadius.getShifted(0));
    int ma1 = Math.max(1, scaleParams.getShifted(0));
    int ma2 = Math.max(1, maxRadius.getShifted(0));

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
        if (lowerLim < minGrid1N) {
          lowerLim = minGrid1N;
        }
        if (upperLim > maxGrid1N) {
          upperLim = maxGrid1N;
          if (flag != 0) {
            break;
          }
        }
        break limits;
      }
      // Rounded division: dy=105, ma=10 gives 10.
      lowerLim = inverseScale((dy + ma / 2) / ma) - 1;
      centerLim = inverseScale((dy + ma2 / 2) / ma2);
      if (lowerLim < minGrid2N) {
        lowerLim = minGrid2N;
      }
      upperLim = maxGrid2N;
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
          matTrial.stepState(matchPoint);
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
      TransformTable.load(2, tmat2);
      tmat2.stepState(tmat);
      TransformTable.store(2, tmat2);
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
    // Rows are padded to a multiple of 4: width 10 gives 12, so length is 12*y. bytesA, bytesB and
    // bytesC must hold at least this many entries.
    int length = (levelSize.x + 3 >> 2 << 2) * levelSize.y;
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
    PngFilter.downsample(kernelSize, bytesD, levelSize, margin, bufferA, bufferB);
    PngFilter.propagate(levelSize, bufferB);
    PngFilter.localMin(levelSize, bufferB, bytesA);
    PngFilter.localMax(levelSize, bufferA, bytesB);
    Object previous = null;
    Object next = null;
    // Where the envelope is wide enough, take its midpoint as threshold.
    int k = length - 1;
    while (k >= 0) {
      // Java bytes are signed, so this works on values from -128 to 127. Where the spread is below
      // 30, bytesC keeps whatever it held before.
      if (bytesB[k] - bytesA[k] >= 30) {
        bytesC[k] = (byte) (bytesB[k] + bytesA[k] >> 1);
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
}
