/**
 * Singly linked node pairing a table cell with a from/to range; ec is not stored.
 */
final class ListEntry {

public TableCell value;
public int from, to;

public ListEntry next;

public ListEntry(TableLayout ec, TableCell obj, int f, int t,
		ListEntry n) {
	this.value = obj;
	this.from = f;
	this.to = t;
	this.next = n;
}

}
