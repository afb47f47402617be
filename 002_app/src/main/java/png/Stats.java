/*
 * Holder for three public integer fields with no behaviour.
 */
package png;

public class Stats {
    public int first, second, third;
}
