/*
 * Holds an integer with shifted accessors and counts right shifts while it exceeds twice a bound:
 * value 100 with bound 10 gives 3 (50, 25, 12).
 */
package png;

public class BitScale {
    public int scale = 1;
    public int value = 0;

    public int getShifted(int counter){
        return this.value >> counter;
    }

    public void setShifted(int counter, int value){
        this.value = value << counter;
    }

    public int countHalvings(int anthr){
        int stop = PngFilter.stopFlag;
        int count = 0;

        int val = this.value;
        while (val > anthr << 1) {
            val >>= 1;
            count++;
            if (stop != 0)
                break;
        }
        return count;
    }
}
