/*
 * Holds a static 4-by-6 grid of cached forward and backward ProjectivePoint pairs, shared by every
 * instance and allocated by the first constructor, which must run before any static method.
 * resetRow seeds a column's state and clears its cached flags. updateNode builds a node on first
 * use, and the load and transform methods call it first unless they return early at node (0,0).
 * Only scratch is per instance; it carries a point from transformPoint to inverseTransform.
 */
package app.vision;

public class TransformTable {
    static boolean initPending = true;
    static int[][] flags;
    static ProjectivePoint[][] forwardTables;
    static ProjectivePoint[][] backwardTables;
    static ProjectivePoint[] rowStates;
    static boolean tablesReady = true;
    static int[] powers = new int[12];
    int[] scratch;
    
    TransformTable() {
    	boolean m_continue = ProjectivePoint.passCount != 0;
    	
        if(initPending) {
        	initPending = false;
            rowStates = new ProjectivePoint[4];
            flags = new int[4][6];
            forwardTables = new ProjectivePoint[4][6];
            backwardTables = new ProjectivePoint[4][6];
            for(int i = 0;i < 4;i++) {
                rowStates[i] = new ProjectivePoint();
                for(int j = 0;j < 6;j++) {
                    forwardTables[i][j] = new ProjectivePoint();
                    backwardTables[i][j] = new ProjectivePoint();
                    if(m_continue) break;
                }

                if(m_continue) break;
            }

            powers = new int[12];
        }
        scratch = new int[2];
    }

    static void loadColumn(int column, ProjectivePoint projectivepoint) {
        projectivepoint.copyFrom(forwardTables[column][0]);
    }

    /**
     * i is the column index that updateNode uses. i == 0 clears the flags of every column, while
     * any other i clears only its own, so the affected nodes are rebuilt from the new state on
     * next use.
     */
    static void resetRow(int i, ProjectivePoint projectivepoint) {
    	boolean m_continue = ProjectivePoint.passCount != 0;
    	
        rowStates[i].copyFrom(projectivepoint);
        if(i == 0) {
            for(int j = 0; j < 4;j++) {
                for(int k = 0; k < 6;k++) {
                    flags[j][k] = 0;
                    if(m_continue) break;
                }

                if(m_continue) break;
            }

        } else {

            for(int l = 0;l < 6;l++) {
                flags[i][l] = 0;
                if(m_continue) break;
            }

        }
    }

    // Lazily computes the forward and backward tables for one node
    static void updateNode(int column, int row) {
    	boolean m_continue = ProjectivePoint.passCount != 0;
    	
        if(flags[column][row] == 0) {
            flags[column][row] = 1;
            forwardTables[column][row].copyFrom(rowStates[column]);
            if(row > 0) {
                ProjectivePoint projectivepoint = new ProjectivePoint();
                FieldElement afieldelement[] = new FieldElement[6];
                for(int i = 0;i < 6;i++) {
                    afieldelement[i] = new FieldElement();
                    if(m_continue) break;
                }

                // Row r uses j = 2^r. For row 2, j = 4, giving of(3, -8) at slots 0 and 1, of(1,
                // 4) at slots 2 and 5, and unit at slots 3 and 4.
                int j = pow2(row);
                afieldelement[0] = FieldElement.of((long)(j - 1), -2 * j);
                afieldelement[1].set(afieldelement[0]);
                afieldelement[2] = FieldElement.of(1L, j);
                afieldelement[5].set(afieldelement[2]);
                afieldelement[3].set(FieldElement.unit);
                afieldelement[4].set(afieldelement[3]);
                projectivepoint.setFromArray(afieldelement);
                forwardTables[column][row].stepState(projectivepoint);
            }

            forwardTables[column][row].loadCoords();
            // The backward table is derived from the finished forward one, so it must come after
            // loadCoords above.
            backwardTables[column][row].computeDerived(forwardTables[column][row]);
            backwardTables[column][row].loadCoords();
        }
    }

    static int pow2(int power) {
    	boolean m_continue = ProjectivePoint.passCount != 0;
    	
        // tablesReady being true means powers is not filled yet. The first call writes 2^0 through
        // 2^11 and clears the flag, so power must lie in 0..11.
        if(tablesReady) {
            powers[0] = 1;
            for(int i = 1;i < 12;i++) {
                powers[i] = powers[i - 1] << 1;
                if(m_continue) break;
            }

            tablesReady = false;
        }
        return powers[power];
    }

    /**
     * Node (0,0) acts as the identity and puts (i, j) straight into scratch. Any other node
     * projects the point through its backward table into scratch, ready for inverseTransform on
     * the same instance.
     */
    void transformPoint(int row, int column, int i, int j) {
    	boolean m_continue = ProjectivePoint.passCount != 0;
    	
        if(row == 0 && column == 0) {
            scratch[0] = i;
            scratch[1] = j;
            if(!m_continue) return;
        }
        updateNode(column, row);
        backwardTables[column][row].projectTo(i, j, scratch);
    }

    /**
     * The input is whatever transformPoint last left in scratch on this instance.
     */
    void inverseTransform(int row, int column, int out[]) {
    	boolean m_continue = ProjectivePoint.passCount != 0;
    	
        if(row == 0 && column == 0) {
            out[0] = scratch[0];
            out[1] = scratch[1];
            if(!m_continue) return;
        }
        updateNode(column, row);
        forwardTables[column][row].projectTo(scratch[0], scratch[1], out);
    }

    // Same as inverseTransform, rounded from 8-bit fixed point
    void transformScaled(int row, int column, int out[]) {
        int tmp[] = new int[2];
        inverseTransform(row, column, tmp);
        // + binds tighter than >>, so 640 becomes (640 + 128) >> 8 = 3, rounding 2.5 up.
        out[0] = tmp[0] + 128 >> 8;
        out[1] = tmp[1] + 128 >> 8;
    }

    static void loadForward(int row, int column, ProjectivePoint projectivepoint) {
        updateNode(column, row);
        projectivepoint.copyFrom(forwardTables[column][row]);
    }

    static void loadBackward(int row, int column, ProjectivePoint projectivepoint) {
        updateNode(column, row);
        projectivepoint.copyFrom(backwardTables[column][row]);
    }
}
