package app.watchdog;

/**
 * Repräsentiert eine Partei und ihre gegebenen Antworten.
 */
public final class Party
{
	/**
	 * Namen der Partei
	 */
	String name;
	
	/**
	 * Die gegebenen Antworten.<br />
	 * answers[index der These] ist die Antwort der Partei auf diese These.
	 */
	int[] answers;
	
	/**
	 * Set by computeScores to maxScore minus the weighted distance, so a higher value means
	 * closer.
	 */
	int score; // Punktwert
	
	public Party(String name, int[] answers)
	{
		this.name = name;
		this.answers = answers;
	}
}
