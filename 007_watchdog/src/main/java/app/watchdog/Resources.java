/*
 * German texts and fixed data of the questionnaire: command labels, screen titles, tickers,
 * messages, the 30 theses and ten invented parties with their positions on each thesis. The driver
 * test finds screens by these titles, fires commands by these labels and compares alert texts with
 * these messages, so changing a string changes what those tests wait for. Some texts appear twice
 * under different names, as command label and as choice entry.
 */
package app.watchdog;

/**
 * Texte und Daten des Fragebogens. Die Thesen und Parteien sind erfunden.
 */
final class Resources
{
	// Befehle
	static final String proceedLabel = "Start";
	static final String quitLabel = "Beenden";
	static final String infoLabel = "Info";
	static final String backLabel = "Zurück";
	static final String resetLabel = "Neustart";
	static final String okLabel = "OK";
	static final String selectLabel = "Auswählen";
	static final String clearLabel = "Löschen";
	static final String partyLabel = "Parteien";
	static final String skipLabel = "Überspringen";
	/**
	 * Has the same text as SECOND_CHOICE_LABEL.
	 */
	static final String continueLabel = "Thesen gewichten";
	/**
	 * Also the title of the multiple-choice party list, which the driver test waits for by this
	 * text.
	 */
	static final String selectPartiesLabel = "Parteien wählen";

	// Titel
	static final String appTitle = "Wahlcheck";
	static final String choiceTitle = "Wie weiter?";
	/**
	 * Title of the alert that shows the stored answer of a thesis after Back, its text quoted as
	 * in 'stimme nicht zu'.
	 */
	static final String answerTitle = "Ihre Antwort";

	// Laufschriften
	static final String introTicker = "Finden Sie heraus, welche Partei Ihnen am nächsten steht.";
	static final String opinionTicker = "Wählen Sie Ihre Meinung zur These.";
	static final String choiceTicker = "Alle Thesen beantwortet.";
	static final String weightingTicker = "Wichtige Thesen zählen doppelt.";
	/**
	 * The bounds 1 and 8 match the check behind invalidSelectionText: selecting none or nine
	 * parties yields that message and no ranking.
	 */
	static final String selectPartiesTicker = "Wählen Sie 1 bis 8 Parteien.";
	static final String resultsTicker = "Übereinstimmung mit den gewählten Parteien.";

	// Meldungen
	static final String introText = "Beantworten Sie jede These mit 'stimme zu', 'neutral' oder 'stimme nicht zu'. "
			+ "Danach wählen Sie Parteien und sehen, wie weit sie mit Ihnen übereinstimmen.";
	static final String infoText = "Ein Fragebogen zur Wahl. Alle Thesen und Parteien sind erfunden.";
	static final String firstThesisText = "Sie sind bereits bei der ersten These.";
	static final String invalidSelectionText = "Bitte wählen Sie mindestens 1 und höchstens 8 Parteien.";
	/**
	 * Shown when the session reports a streak; answering thesis 1 differently and the next ten all
	 * alike already counts as one.
	 */
	static final String streakText = "Sie haben viele Thesen gleich beantwortet. Lesen Sie jede These genau.";
	static final String warningText = "Das Ergebnis ist keine Wahlempfehlung.";
	static final String farewellText = "Auf Wiedersehen!";
	/**
	 * Answer text for a thesis weighted once; the back alert on the weighting screen quotes these
	 * two texts.
	 */
	static final String answeredText = "einfach gewichtet";
	static final String skippedText = "doppelt gewichtet";
	/**
	 * These three texts name a position; -1 is shown as disagreeText, as in the party list's alert
	 * for Beta on thesis 1.
	 */
	static final String agreeText = "stimme zu";
	static final String neutralText = "neutral";
	static final String disagreeText = "stimme nicht zu";

	// Auswahl nach der letzten These
	static final String FIRST_CHOICE_LABEL = "Parteien wählen";
	/**
	 * Entry at index 1 of the choice shown after the last thesis; ticking it leads to the
	 * weighting form, index 0 to the party selection.
	 */
	static final String SECOND_CHOICE_LABEL = "Thesen gewichten";

	/**
	 * Thesis i is shown on the opinion form titled "i+1 von 30"; its text is the form's only
	 * StringItem text.
	 */
	static final String[] THESES = {
			"Die Stadt soll mehr Radwege bauen.",
			"Busse und Bahnen sollen nachts öfter fahren.",
			"Öffentliche Bibliotheken sollen auch sonntags öffnen.",
			"Neue Wohngebiete sollen Vorrang vor Gewerbeflächen haben.",
			"Schulen sollen ein tägliches warmes Mittagessen anbieten.",
			"Parkgebühren in der Innenstadt sollen steigen.",
			"Die Stadt soll mehr Bäume pflanzen.",
			"Vereine sollen Sporthallen kostenlos nutzen dürfen.",
			"Der Marktplatz soll autofrei werden.",
			"Die Verwaltung soll Anträge online annehmen.",
			"Straßenlaternen sollen nachts gedimmt werden.",
			"Die Stadt soll ein eigenes Freibad betreiben.",
			"Neue Dächer sollen begrünt werden.",
			"Kitas sollen länger geöffnet haben.",
			"Die Gewerbesteuer soll sinken.",
			"Auf allen Wohnstraßen soll Tempo 30 gelten.",
			"Die Stadt soll mehr Sozialwohnungen bauen.",
			"Jugendliche sollen im Stadtrat mitreden dürfen.",
			"Der Wochenmarkt soll auch abends stattfinden.",
			"Die Stadt soll weniger Geld für Feste ausgeben.",
			"Öffentliche Toiletten sollen kostenlos sein.",
			"Die Stadt soll Solaranlagen auf Schulen bauen.",
			"Hunde sollen in Parks an die Leine.",
			"Das Theater soll mehr Zuschuss bekommen.",
			"Die Müllabfuhr soll öfter kommen.",
			"Neue Radständer sollen überdacht sein.",
			"Die Stadt soll freies Internet auf Plätzen anbieten.",
			"Das Rathaus soll samstags öffnen.",
			"Spielplätze sollen neu gestaltet werden.",
			"Die Stadt soll Schulden schneller abbauen."
	};

	/**
	 * Index i of each array holds the party's position on THESES[i], as -1, 0 or 1; the driver
	 * test copies these arrays as answers, so a party answering exactly like Gamma scores 100.0 %
	 * against Gamma. The list order sets the indexes used when parties are ticked in the selection
	 * list.
	 */
	static final Party[] PARTIES = {
			new Party("Alpha", new int[] { 1, 1, 0, -1, 1, 1, 1, 0, 1, 1, -1, 0, 1, 1, -1, 1, 1, 1, 0, -1, 1, 1, 0, 1, -1, 1, 1, 0, 1, -1 }),
			new Party("Beta", new int[] { -1, 0, 1, 1, 0, -1, 0, 1, -1, 1, 1, 1, -1, 0, 1, -1, 0, -1, 1, 1, 0, -1, 1, -1, 1, 0, -1, 1, 0, 1 }),
			new Party("Gamma", new int[] { 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }),
			new Party("Delta", new int[] { 0, -1, -1, 1, -1, 0, -1, -1, 0, 1, 1, -1, 0, -1, 1, 0, -1, -1, 1, 1, -1, 0, 1, 0, 1, -1, 0, 1, -1, 1 }),
			new Party("Epsilon", new int[] { 1, 1, 1, 1, 1, -1, 1, 1, -1, 1, 0, 1, 1, 1, 0, -1, 1, 0, 1, 0, 1, 1, -1, 1, 1, 1, 1, 1, 1, 0 }),
			new Party("Zeta", new int[] { -1, -1, 0, 0, -1, -1, 0, 0, -1, 0, 1, -1, -1, 0, 1, -1, -1, -1, 0, 1, -1, -1, 1, -1, 0, -1, -1, 0, -1, 1 }),
			new Party("Eta", new int[] { 0, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 1, 0 }),
			new Party("Theta", new int[] { 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1, -1 }),
			new Party("Iota", new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 }),
			new Party("Kappa", new int[] { -1, 1, -1, 1, 0, 1, -1, 1, 0, 0, -1, 1, -1, 1, 0, 1, -1, 1, 0, 0, -1, 1, -1, 1, 0, 1, -1, 1, 0, 0 })
	};
}
