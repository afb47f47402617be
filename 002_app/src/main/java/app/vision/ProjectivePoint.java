/*
 * Holds a plane projective transform as eight field elements of a 3x3 matrix whose bottom-right
 * entry is fixed at one, and maps integer points through it. A transform can be built from four
 * corner points, loaded from six affine values, composed with another transform, inverted, or
 * scaled in its linear part. loadCoords turns the elements into long fixed-point coefficients, and
 * only those coefficients are read by projectTo and interpolate, so loadCoords must run after any
 * change to the elements. interpolate also keeps running sums in fields between calls, so one
 * object should drive one row sweep at a time.
 */
package app.vision;

import app.core.model.ResultParser;

public class ProjectivePoint {
	/**
	 * Starts as the identity: C and F, the x and y scales, are one, while the translation A, B,
	 * the cross terms D, E and the denominator terms G, H are zero.
	 */
	ProjectivePoint() {
		this.ptA.set(FieldElement.ZERO);
		this.ptB.set(FieldElement.ZERO);
		this.ptC.set(FieldElement.ONE);
		this.ptD.set(FieldElement.ZERO);
		this.ptE.set(FieldElement.ZERO);
		this.ptF.set(FieldElement.ONE);
		this.ptG.set(FieldElement.ZERO);
		this.ptH.set(FieldElement.ZERO);
	}

	/**
	 * Writes the source's values into this object's own FieldElement instances instead of sharing
	 * references, and also takes the cached long coefficients, so the copy can project at once
	 * without calling loadCoords.
	 */
	void copyFrom(ProjectivePoint pointx) {
		this.ptA.set(pointx.ptA);
		this.ptB.set(pointx.ptB);
		this.ptC.set(pointx.ptC);
		this.ptD.set(pointx.ptD);
		this.ptE.set(pointx.ptE);
		this.ptF.set(pointx.ptF);
		this.ptG.set(pointx.ptG);
		this.ptH.set(pointx.ptH);

		this.coefI = pointx.coefI;
		this.coefJ = pointx.coefJ;
		this.coefK = pointx.coefK;
		this.coefL = pointx.coefL;
		this.coefM = pointx.coefM;
		this.coefN = pointx.coefN;
		this.coefO = pointx.coefO;
		this.coefP = pointx.coefP;
	}

	/**
	 * C to F are shifted right 8 bits here, G and H are shifted 16 bits where projectTo uses them,
	 * and A, B stay unshifted; projectTo and interpolate depend on these scales matching, so
	 * change them together.
	 */
	void loadCoords() {
		this.coefI = FieldElement.toLong(this.ptA);
		this.coefJ = FieldElement.toLong(this.ptB);
		this.coefK = FieldElement.toLong(this.ptC) >> 8;
		this.coefL = FieldElement.toLong(this.ptD) >> 8;
		this.coefM = FieldElement.toLong(this.ptE) >> 8;
		this.coefN = FieldElement.toLong(this.ptF) >> 8;
		this.coefO = FieldElement.toLong(this.ptG);
		this.coefP = FieldElement.toLong(this.ptH);
	}

	void projectTo(
		int relX, int relY, int[] coordOut) {
		// The constant 0x1000000 stands for the unit bottom-right entry. With G and H zero the
		// denominator is exactly 0x1000000, so each output is (coefI + coefK*relX + coefM*relY) /
		// 0x1000000, a plain affine map.
		int denominator = (int) (0x1000000L + ((this.coefO * relX + this.coefP * relY) >> 16));

		// Integer division truncates, so outputs are rounded toward zero, not to nearest.
		coordOut[0] = (int) ((this.coefI + this.coefK * relX + this.coefM * relY) / denominator);
		coordOut[1] = (int) ((this.coefJ + this.coefL * relX + this.coefN * relY) / denominator);
	}

	// Approximates a projected row by a quadratic through its start, end and midpoint.
	void interpolate(
		int startX, int endX, int midRel,
		int[] arrA, int[] arrB, int mode) {
		int passes = ProjectivePoint.passCount;

		// arrA and arrB need at least totalRange + 1 slots, and a totalRange of zero makes the
		// divisions in the loop throw ArithmeticException.
		int totalRange = endX - startX;

		// Mode 0 starts a row: it fixes the y part from midRel and precomputes the x products for
		// the start, end and centre columns. Any other mode reuses those x products and adds the y
		// coefficients shifted by 8 once more, which is the same as raising midRel by one row.
		if (mode == 0) {
			this.accX = this.coefI + this.coefM * (midRel << 8);
			this.accY = this.coefJ + this.coefN * (midRel << 8);
			this.accZ = this.coefP * (midRel << 8);
			this.termT = this.coefK * (startX << 8);
			this.termU = this.coefL * (startX << 8);
			this.termV = this.coefO * (startX << 8);
			this.termW = this.coefK * (endX << 8);
			this.termX = this.coefL * (endX << 8);
			this.termY = this.coefO * (endX << 8);
			// (startX + endX) << 7 is the centre column shifted left 8, so an odd sum keeps its
			// half. For startX 3 and endX 6 it gives 9 << 7 = 1152, which is 4.5 << 8.
			this.termZ = this.coefK * ((startX + endX) << 7);
			this.termA = this.coefL * ((startX + endX) << 7);
			this.termB = this.coefO * ((startX + endX) << 7);

			if (passes != 0) {
				this.accX += (this.coefM << 8);
				this.accY += (this.coefN << 8);
				this.accZ += (this.coefP << 8);
			}

		} else {
			this.accX += (this.coefM << 8);
			this.accY += (this.coefN << 8);
			this.accZ += (this.coefP << 8);
		}

		// Each projection follows projectTo's formula with the row and column parts summed
		// separately: V, T, U for the start column, Y, W, X for the end, and B, Z, A for the
		// centre.
		long divisor = 0x1000000L + ((this.accZ + this.termV) >> 16);
		int startProjX = (int) ((this.accX + this.termT) / divisor);
		int startProjY = (int) ((this.accY + this.termU) / divisor);

		divisor = 0x1000000L + ((this.accZ + this.termY) >> 16);
		int endProjX = (int) ((this.accX + this.termW) / divisor);
		int endProjY = (int) ((this.accY + this.termX) / divisor);

		divisor = 0x1000000L + ((this.accZ + this.termB) >> 16);
		int midProjX = (int) ((this.accX + this.termZ) / divisor);
		int midProjY = (int) ((this.accY + this.termA) / divisor);

		// halfD is half the end-to-end change, and curve is how far the true centre projection
		// sits from the centre of the straight chord; together they fix a quadratic through the
		// three projected points.
		int halfDx = (endProjX - startProjX) / 2;
		int curveX = endProjX - midProjX - halfDx;
		int halfDy = (endProjY - startProjY) / 2;
		int curveY = endProjY - midProjY - halfDy;

		// offset runs from -totalRange to +totalRange in steps of two, giving mid +
		// halfD*offset/totalRange + curve*offset²/totalRange². At offset totalRange this is
		// exactly curve + halfD + mid, the end projection, and at offset zero it is the centre.
		// For totalRange 4 the offsets are -4, -2, 0, 2, 4.
		for (int step = 0; step <= totalRange; step++) {
			int offset = (step << 1) - totalRange;
			int offsetSq = offset * offset;

			int valueX = ((curveX * offsetSq / totalRange + halfDx * offset) / totalRange) + midProjX;
			int valueY = ((curveY * offsetSq / totalRange + halfDy * offset) / totalRange) + midProjY;

			arrA[step] = valueX;
			arrB[step] = valueY;
			if (passes != 0) break;
		}
	}

	/**
	 * Replaces this matrix with inputPoint's matrix times this one, so a point is mapped first by
	 * this transform and then by inputPoint. Each f entry is one row of inputPoint times one
	 * column of this matrix.
	 */
	void stepState(ProjectivePoint inputPoint) {
		int passes = ProjectivePoint.passCount;

		FieldElement[] f = new FieldElement[11];
		// f2 is scratch reused for every entry below, and each multiplyInto overwrites a slot, so
		// each entry must run its multiplies, addTo and add in that order before the next entry
		// starts.
		FieldElement[] f2 = new FieldElement[3];

		int i = 0;
		do {
			f2[i] = new FieldElement();
			if (++i >= 3) break;
			if (passes != 0) break;
		} while (true);

		FieldElement.multiplyInto(inputPoint.ptC, this.ptA, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptE, this.ptB, f2[1]);
		FieldElement.addTo(f2[0], f2[1]);
		f[1] = FieldElement.add(f2[0], inputPoint.ptA);

		FieldElement.multiplyInto(inputPoint.ptD, this.ptA, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptF, this.ptB, f2[1]);
		FieldElement.addTo(f2[0], f2[1]);
		f[2] = FieldElement.add(f2[0], inputPoint.ptB);

		FieldElement.multiplyInto(inputPoint.ptC, this.ptC, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptE, this.ptD, f2[1]);
		FieldElement.multiplyInto(inputPoint.ptA, this.ptG, f2[2]);
		FieldElement.addTo(f2[0], f2[1]);
		f[3] = FieldElement.add(f2[0], f2[2]);

		FieldElement.multiplyInto(inputPoint.ptD, this.ptC, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptF, this.ptD, f2[1]);
		FieldElement.multiplyInto(inputPoint.ptB, this.ptG, f2[2]);
		FieldElement.addTo(f2[0], f2[1]);
		f[4] = FieldElement.add(f2[0], f2[2]);

		FieldElement.multiplyInto(inputPoint.ptC, this.ptE, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptE, this.ptF, f2[1]);
		FieldElement.multiplyInto(inputPoint.ptA, this.ptH, f2[2]);
		FieldElement.addTo(f2[0], f2[1]);
		f[5] = FieldElement.add(f2[0], f2[2]);

		FieldElement.multiplyInto(inputPoint.ptD, this.ptE, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptF, this.ptF, f2[1]);
		FieldElement.multiplyInto(inputPoint.ptB, this.ptH, f2[2]);
		FieldElement.addTo(f2[0], f2[1]);
		f[6] = FieldElement.add(f2[0], f2[2]);

		FieldElement.multiplyInto(inputPoint.ptG, this.ptC, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptH, this.ptD, f2[1]);
		FieldElement.addTo(f2[0], f2[1]);
		f[7] = FieldElement.add(f2[0], this.ptG);

		FieldElement.multiplyInto(inputPoint.ptG, this.ptE, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptH, this.ptF, f2[1]);
		FieldElement.addTo(f2[0], f2[1]);
		f[8] = FieldElement.add(f2[0], this.ptH);

		FieldElement.multiplyInto(inputPoint.ptG, this.ptA, f2[0]);
		FieldElement.multiplyInto(inputPoint.ptH, this.ptB, f2[1]);
		FieldElement.addTo(f2[0], f2[1]);
		// f[9] is the new bottom-right entry, inputPoint's bottom row times this matrix's last
		// column (A, B, 1).
		f[9] = FieldElement.add(f2[0], FieldElement.ONE);

		// Normalize so that the constant term of the denominator is one.
		FieldElement.divideInto(f[1], f[9], this.ptA);
		FieldElement.divideInto(f[2], f[9], this.ptB);
		FieldElement.divideInto(f[3], f[9], this.ptC);
		FieldElement.divideInto(f[4], f[9], this.ptD);
		FieldElement.divideInto(f[5], f[9], this.ptE);
		FieldElement.divideInto(f[6], f[9], this.ptF);
		FieldElement.divideInto(f[7], f[9], this.ptG);
		FieldElement.divideInto(f[8], f[9], this.ptH);

		if (ResultParser.toggle) {
			++ProjectivePoint.passCount;
		}
	}

	// Sets this to the inverse of inputPoint's transform, built from its cofactors.
	void computeDerived(ProjectivePoint inputPoint) {
		// Lays the elements out row by row as m1..m9 = [C, E, A; D, F, B; G, H, 1], the matrix
		// that projectTo applies to (x, y, 1).
		FieldElement m1 = inputPoint.ptC;
		FieldElement m2 = inputPoint.ptE;
		FieldElement m3 = inputPoint.ptA;
		FieldElement m4 = inputPoint.ptD;
		FieldElement m5 = inputPoint.ptF;
		FieldElement m6 = inputPoint.ptB;
		FieldElement m7 = inputPoint.ptG;
		FieldElement m8 = inputPoint.ptH;
		FieldElement m9 = FieldElement.ONE;

		// val1 to val9 are the cofactors with their sign flipped throughout, and dividing by val9
		// cancels that sign and scales the result so its bottom-right entry is one. For a pure
		// translation with A = 5 and B = 7, val9 = -1, val3 = 5 and val6 = 7, so the new A is -5,
		// the new B is -7, and the translation is undone.
		FieldElement val1 = FieldElement.subtract(
			FieldElement.multiply(m6, m8),
			FieldElement.multiply(m5, m9));
		FieldElement val2 = FieldElement.subtract(
			FieldElement.multiply(m2, m9),
			FieldElement.multiply(m3, m8));
		FieldElement val3 = FieldElement.subtract(
			FieldElement.multiply(m3, m5),
			FieldElement.multiply(m2, m6));
		FieldElement val4 = FieldElement.subtract(
			FieldElement.multiply(m4, m9),
			FieldElement.multiply(m6, m7));
		FieldElement val5 = FieldElement.subtract(
			FieldElement.multiply(m3, m7),
			FieldElement.multiply(m1, m9));
		FieldElement val6 = FieldElement.subtract(
			FieldElement.multiply(m1, m6),
			FieldElement.multiply(m3, m4));
		FieldElement val7 = FieldElement.subtract(
			FieldElement.multiply(m5, m7),
			FieldElement.multiply(m4, m8));
		FieldElement val8 = FieldElement.subtract(
			FieldElement.multiply(m1, m8),
			FieldElement.multiply(m2, m7));
		// val9 is zero when C*F equals E*D, and the result is then not a valid inverse.
		FieldElement val9 = FieldElement.subtract(
			FieldElement.multiply(m4, m2),
			FieldElement.multiply(m1, m5));

		this.ptA.set(FieldElement.divide(val3, val9));
		this.ptB.set(FieldElement.divide(val6, val9));
		this.ptC.set(FieldElement.divide(val1, val9));
		this.ptD.set(FieldElement.divide(val4, val9));
		this.ptE.set(FieldElement.divide(val2, val9));
		this.ptF.set(FieldElement.divide(val5, val9));
		this.ptG.set(FieldElement.divide(val7, val9));
		this.ptH.set(FieldElement.divide(val8, val9));
	}

	/**
	 * Multiplies the four linear entries C, D, E and F in place by fieldElem; A, B, G and H keep
	 * their values.
	 */
	void setAllTo(FieldElement fieldElem) {
		FieldElement.multiplyBy(this.ptC, fieldElem);
		FieldElement.multiplyBy(this.ptD, fieldElem);
		FieldElement.multiplyBy(this.ptE, fieldElem);
		FieldElement.multiplyBy(this.ptF, fieldElem);
	}

	// Builds the transform from four corner points, each given as an (x, y) pair.
	void combineStep(
		FieldElement[] f0, FieldElement[] f1,
		FieldElement[] f2, FieldElement[] f3) {
		FieldElement p0x = f0[0];
		FieldElement p0y = f0[1];
		FieldElement p1x = f1[0];
		FieldElement p1y = f1[1];
		FieldElement p2x = f2[0];
		FieldElement p2y = f2[1];
		FieldElement p3x = f3[0];
		FieldElement p3y = f3[1];

		// The origin maps to the first corner, so the translation is that point.
		this.ptA.set(p0x);
		this.ptB.set(p0y);

		// t1 is the cross product of p2 - p3 and p1 - p3. It is zero when p1, p2 and p3 lie on one
		// line, and G and H are then undefined.
		FieldElement t1 = FieldElement.subtract(
			FieldElement.multiply(
				FieldElement.subtract(p3y, p2y), FieldElement.subtract(p1x, p3x)),
			FieldElement.multiply(
				FieldElement.subtract(p2x, p3x), FieldElement.subtract(p3y, p1y)));

		FieldElement t2 = FieldElement.subtract(
			FieldElement.multiply(
				FieldElement.add(
					FieldElement.subtract(p1y, p3y), FieldElement.subtract(p2y, p0y)),
				FieldElement.subtract(p1x, p3x)),
			FieldElement.multiply(
				FieldElement.add(
					FieldElement.subtract(FieldElement.subtract(p0x, p1x), p2x), p3x),
				FieldElement.subtract(p3y, p1y)));

		FieldElement t3 = FieldElement.subtract(
			FieldElement.multiply(
				FieldElement.subtract(p3y, p2y),
				FieldElement.add(
					FieldElement.subtract(FieldElement.subtract(p0x, p1x), p2x), p3x)),
			FieldElement.multiply(
				FieldElement.subtract(p2x, p3x),
				FieldElement.add(
					FieldElement.subtract(p1y, p3y), FieldElement.subtract(p2y, p0y))));

		// G and H must be set first because D, C, E and F are built from them.
		this.ptH.set(FieldElement.divide(t3, t1));
		this.ptG.set(FieldElement.divide(t2, t1));
		this.ptF.set(
			FieldElement.subtract(
				FieldElement.multiply(this.ptH, p1y),
				FieldElement.subtract(p0y, p1y)));
		this.ptD.set(
			FieldElement.subtract(
				FieldElement.multiply(this.ptG, p2y),
				FieldElement.subtract(p0y, p2y)));
		this.ptE.set(
			FieldElement.add(
				FieldElement.multiply(this.ptH, p3x),
				FieldElement.subtract(
					FieldElement.multiply(
						this.ptG,
						FieldElement.subtract(p3x, p2x)),
					FieldElement.subtract(p2x, p3x))));
		this.ptC.set(
			FieldElement.subtract(
				FieldElement.multiply(this.ptG, p2x),
				FieldElement.subtract(p0x, p2x)));
	}

	/**
	 * Loads an affine transform in the order A, B, C, D, E, F. Clearing G and H makes the
	 * denominator the constant one, so projections stay linear.
	 */
	void setFromArray(FieldElement[] values) {
		this.ptA.set(values[0]);
		this.ptB.set(values[1]);
		this.ptC.set(values[2]);
		this.ptD.set(values[3]);
		this.ptE.set(values[4]);
		this.ptF.set(values[5]);
		this.ptG.set(FieldElement.ZERO);
		this.ptH.set(FieldElement.ZERO);
	}

	/**
	 * Matrix entries: A and B translate, C and D multiply x, E and F multiply y, and G, H form the
	 * denominator 1 + G*x + H*y.
	 */
	FieldElement ptA = new FieldElement();
	FieldElement ptB = new FieldElement();
	FieldElement ptC = new FieldElement();
	FieldElement ptD = new FieldElement();
	FieldElement ptE = new FieldElement();
	FieldElement ptF = new FieldElement();
	FieldElement ptG = new FieldElement();
	FieldElement ptH = new FieldElement();

	long coefI;
	long coefJ;
	long coefK;
	long coefL;
	long coefM;
	long coefN;
	long coefO;
	long coefP;

	/**
	 * The row part of the two numerators and of the denominator, kept between interpolate calls so
	 * a later call can move down one row.
	 */
	long accX;
	long accY;
	long accZ;

	/**
	 * Column parts: T, U, V at startX, W, X, Y at endX, and Z, A, B at the centre column. Only
	 * mode 0 sets them.
	 */
	long termT;
	long termU;
	long termV;
	long termW;
	long termX;
	long termY;
	long termZ;
	long termA;
	long termB;

	public static int passCount;
}
