package app.watchdog;

/**
 * Fragebogen mit den Antworten des Benutzers, dem aktuellen Fortschritt und
 * der Auswertung für die Parteien.
 */
public final class Questionnaire
{
	/**
	 * Aktuelle Position im Fragebogen.
	 */
	private int position;

	/**
	 * Antworten auf den Fragebogen.<br />
	 * -2: noch nicht beantwortet, 2: übersprungen, sonst -1, 0 oder 1.
	 */
	private int[] answers = null;

	/**
	 * Die Anzahl von aufeinanderfolgenden identischen Antworten.
	 */
	private int streak = 0;

	/**
	 * Markierung je These, ob sie doppelt gewichtet wird.<br />
	 * 
	 * true ------> These zählt doppelt<br />
	 * false ------> These zählt einfach.
	 */
	private boolean[] skipped = null;

	/**
	 * Flag für ungültiges Resultat aufgrund zu vieler übersprungener Thesen.
	 */
	private boolean tooManySkips = false;

	/**
	 * Flag für ungültiges Resultat aufgrund einseitiger Antworten.
	 */
	private boolean unbalanced = false;

	// Konstante für die Validierung
	/**
	 * Maximale Anzahl übersprungener Thesen, bei der noch ausgewertet wird.
	 */
	private int maxSkipped = 19;

	/**
	 * Maximale Anzahl aufeinanderfolgender identischer Antworten.
	 */
	private int streakLimit = 9;

	/**
	 * Maximale Anzahl gleicher Antworten (Zustimmung, Ablehnung oder neutral).
	 */
	private int balanceLimit = 26;

	/**
	 * Texte der Thesen.
	 */
	private String[] thesisTexts;

	// Parties
	/**
	 * Array von Parteien, die am Fragebogen beteiligt sind.
	 */
	private Party[] parties = Resources.PARTIES;

	private Party[] rankedParties;

	private Party resultParty;

	/**
	 * Konstruktor.
	 */
	public Questionnaire()
	{
		// Thesentexte
		thesisTexts = Resources.THESES;
		// Must come after thesisTexts is assigned, because reset sizes both arrays from it.
		reset();
	}

	/**
	 * Alle Zustände des Fragebogens auf Anfangswerte zurücksetzen.
	 */
	private void reset()
	{
		position = 0;

		// Antworten: noch nicht beantwortet
		answers = new int[thesisTexts.length];
		for (int i = 0; i < answers.length; i++)
			answers[i] = -2;

		// Gewichtungen
		skipped = new boolean[thesisTexts.length];
		for (int i = 0; i < skipped.length; i++)
			skipped[i] = false;

		// computeScores only ever sets these flags, so without this a new round would inherit an
		// invalid result.
		tooManySkips = false;
		unbalanced = false;
		streak = 0;
	}

	/**
	 * Liefert den Thesentext bei diesem index.
	 * 
	 * @param index
	 *            index der abgerufenen These
	 * @return abgerufene These
	 */
	public final String getThesisText(int index)
	{
		return thesisTexts[index];
	}

	/**
	 * Liefert die Anzahl der Thesen.
	 * 
	 * @return die Anzahl der Thesen
	 */
	public final int getThesisCount()
	{
		return thesisTexts.length;
	}

	/**
	 * Antwort zu diesem index setzen.
	 * 
	 * @param index
	 *            index der These, zu der eine Antwort gegeben wird
	 * @param answer
	 *            Antwort auf diese These
	 */
	public final void setAnswer(int index, int answer)
	{
		// The streak compares with the stored answer at index - 1, whatever order answers arrive
		// in; a skip (2) extends it like any other value.
		answers[index] = answer;

		if (index > 0)
		{
			// Gleiche Antwort wie bei der vorherigen These verlängert die Serie

			if (answers[index] == answers[index - 1])
				streak += 1;
			else
				streak = 1;
		}
		else
			// Die erste These beginnt eine neue Serie
			streak = 1;
	}

	/**
	 * Liefert die Antwort zu der These index.
	 * 
	 * @param index
	 *            index der These, deren Antwort abgerufen wird
	 * @return Antwort zu dieser These
	 */
	public final int getAnswer(int index)
	{
		return answers[index];
	}

	/**
	 * Setzt die aktuelle Position auf position.
	 * 
	 * @param position
	 *            aktuelle Position im Fragebogen
	 */
	public final void setPosition(int position)
	{
		this.position = position;
	}

	/**
	 * Liefert die aktuelle Position im Fragebogen.
	 * 
	 * @return die aktuelle Position im Fragebogen
	 */
	public final int getPosition()
	{
		return position;
	}

	/**
	 * Rückt die aktuelle Position im Fragebogen um eins vor.
	 */
	public final void advance()
	{
		position++;
	}

	/**
	 * Setzt die aktuelle Position im Fragebogen um eins zurück.
	 */
	public final void retreat()
	{
		position--;
	}

	/**
	 * Löscht alle Markierungen für doppelte Gewichtung.
	 */
	public final void clearSkipped()
	{
		for (int i = 0; i < thesisTexts.length; i++)
			skipped[i] = false;
	}

	/**
	 * Setzt Streak (die Anzahl aufeinanderfolgender gleicher Antworten) auf 0.
	 */
	public final void resetStreak()
	{
		streak = 0;
	}

	/**
	 * Liefert true, wenn es zu viele aufeinanderfolgende identische Antworten
	 * gibt.
	 * 
	 * @return true, wenn es zu viele aufeinanderfolgende identische Antworten gibt
	 */
	public final boolean isStreakExceeded()
	{
		// With streakLimit 9 this is true from a streak of 10 on.
		return (streak > streakLimit);
	}

	/**
	 * Liefert true, wenn zu viele Thesen übersprungen wurden.
	 * 
	 * @return the value of tooManySkips
	 */
	public final boolean isTooManySkips()
	{
		return tooManySkips;
	}

	/**
	 * @return the value of unbalanced
	 */
	public final boolean isUnbalanced()
	{
		return unbalanced;
	}

	/**
	 * Markiert, ob die These bei diesem index doppelt gewichtet wird.
	 * 
	 * @param index
	 *            index der These
	 * @param skipped
	 *            true, falls die These doppelt zählt
	 */
	public final void setSkipped(int index, boolean skipped)
	{
		this.skipped[index] = skipped;
	}

	/**
	 * Liefert true, falls die These doppelt gewichtet wird.
	 * 
	 * @param index
	 *            index der These
	 * @return true, falls die These doppelt zählt
	 */
	public final boolean isSkipped(int index)
	{
		return skipped[index];
	}

	/**
	 * Prüft, ob das Ergebnis gültig ist, und berechnet die Punktwerte der
	 * Parteien.
	 * 
	 * @throws Exception
	 *             falls eine These noch nicht beantwortet ist
	 */
	public final void computeScores() throws Exception
	{
		// Zu viele übersprungene Thesen
		int numSkippedQuestionnaire = 0;
		// With maxSkipped 19, twenty skips set tooManySkips and return before the balance check
		// and before scoring.
		for (int i = 0; i < answers.length; i++)
			if (answers[i] == 2)
				numSkippedQuestionnaire += 1;

		if (numSkippedQuestionnaire > maxSkipped)
		{
			tooManySkips = true;
			return;
		}

		// Einseitiges Antwortmuster
		int numNegations = 0;
		int numAffirmations = 0;
		int numNeutrals = 0;
		// Unanswered (-2) and skipped (2) entries count toward none of the three totals.
		for (int i = 0; i < answers.length; i++)
		{
			if (answers[i] == 1)
				numAffirmations += 1;
			if (answers[i] == -1)
				numNegations += 1;
			if (answers[i] == 0)
				numNeutrals += 1;
		}

		// More than 26 equal answers of one kind mark the result unbalanced and stop before
		// scoring.
		if (numAffirmations > balanceLimit || numNegations > balanceLimit
				|| numNeutrals > balanceLimit)
		{
			unbalanced = true;
			return;
		}

		// Punktwerte berechnen

		int maxScore = getMaxScore();

		// The copy shares its Party objects with the stored ranking, so scores written here are
		// seen by later getRankedParties calls.
		Party[] currentParty = getRankedParties();

		for (int i = 0; i < currentParty.length; i++)
		{
			Party party = currentParty[i];

			int score = 0;
			for (int j = 0; j < thesisTexts.length; j++)
			{
				int answer;
				// Any unanswered thesis throws while the first party is scored, so no score is
				// written; skipped theses add nothing.
				if (answers[j] == -2)
					throw new Exception();
				else if (answers[j] == 2)
					continue;
				else
					answer = answers[j];

				// E.g. user 1 against party -1 gives 2, or 4 when the thesis is marked for double
				// weight.
				int diff = Math.abs(answer - party.answers[j]);
				if (skipped[j])
					diff <<= 1;

				score += diff;
			}
			
			// Higher is closer: with maxScore 58 and a distance of 10 the party gets 48.
			party.score = maxScore - score;
		}
	}

	/**
	 * Liefert den maximal erreichbaren Punktwert.
	 */
	public final int getMaxScore()
	{
		// E.g. 30 theses, 4 skipped, 3 answered ones doubled: (30 - 4) * 2 + 3 * 2 = 58.
		// Unanswered theses count as answered here.
		int maximumScore = thesisTexts.length;

		// Übersprungene Thesen zählen nicht
		int numSkipped = 0;
		for (int i = 0; i < answers.length; i++)
			if (answers[i] == 2)
				numSkipped++;
		maximumScore -= numSkipped;

		// Jede These bringt höchstens 2 Punkte
		maximumScore <<= 1;

		// Doppelt gewichtete, nicht übersprungene Thesen bringen 2 Punkte mehr
		int addedScore = 0;
		for (int i = 0; i < skipped.length; i++)
			if (skipped[i] && answers[i] != 2)
				addedScore += 1;

		return maximumScore + (addedScore << 1);
	}

	/**
	 * Erstellt eine String-Präsentation des Punktwerts in Prozent des maximalen
	 * Punktwerts, gerundet auf eine Nachkommastelle.
	 * 
	 * @param score
	 *            - Punktwert der Partei
	 * @param maxScore
	 *            - maximaler Punktwert
	 * @return String-Präsentation des Prozentwerts
	 */
	public final String formatPercent(int score, int maxScore)
	{
		// Festkommarechnung mit 4 Nachkommastellen
		for (int i = 0; i < 4; i++)
			score *= 10;
		// score * 10^6 / maxScore is the percentage with four implied decimals, truncated; e.g. 1
		// of 58 gives 17241. A score above 2147 overflows int, and maxScore 0 throws
		// ArithmeticException.
		int appruint = 100 * score / maxScore;

		StringBuffer str = new StringBuffer();
		str.append(Integer.toString(appruint));
		// führende Nullen, damit vor dem Punkt mindestens eine Stelle bleibt
		while (str.length() < 5)
			str.insert(0, '0');
		// Places the point before the last four digits: 17241 becomes 1.7241, and 0, padded to
		// 00000, becomes 0.0000.
		str.insert(str.length() - 4, ".");
		// Keeps two decimals; the second only serves as the rounding digit, so 1.72 turns into
		// 1.7.
		str.delete(str.length() - 4 + 2, str.length());

		return (roundDecimal(str.toString(), 1));
	}

	/**
	 * Rundet eine als String gegebene Dezimalzahl auf die angegebene Anzahl
	 * Nachkommastellen. Liefert "" bei ungültiger Eingabe.
	 */
	private String roundDecimal(String Dezimalzahl, int Dezimalstellen)
	{
		int integralPart; // ganzzahliger Teil
		String decimalPart; // Nachkommateil

		// In ganzzahligen Teil und Nachkommateil trennen

		int punktIndex = Dezimalzahl.indexOf(".");
		if (punktIndex == -1)
		{
			// Kein Punkt: ganze Zahl
			try
			{
				integralPart = Integer.parseInt(Dezimalzahl);
			}
			catch (NumberFormatException ex)
			{
				return "";
			}

			return (integralPart + "." + zeros(Dezimalstellen));
		}

		String vorKomma = Dezimalzahl.substring(0, punktIndex);
		String nachKomma = Dezimalzahl.substring(punktIndex + 1, Dezimalzahl.length());

		// Ganzzahligen Teil einlesen, leer gilt als 0

		try
		{
			integralPart = Integer.parseInt(vorKomma);
		}
		catch (NumberFormatException ex)
		{
			if (!vorKomma.equals(""))
				return "";
			integralPart = 0;
		}

		if (nachKomma.equals(""))
			return (integralPart + "." + zeros(Dezimalstellen));

		// No rounding is needed here; e.g. "3.5" with 2 places gives "3.50". The digits are parsed
		// only to reject non-numeric input.
		if (Dezimalstellen >= nachKomma.length())
		{
			// Nicht genug Nachkommastellen: mit Nullen auffüllen

			try
			{
				Integer.parseInt(nachKomma);
				return (vorKomma + "." + nachKomma + zeros(Dezimalstellen - nachKomma.length()));
			}
			catch (Exception e)
			{
				return "";
			}

		}

		// 1. Benötigte Nachkommastellen plus eine Rundungsstelle einlesen

		int[] singleDigits;
		// One digit past the requested places decides the rounding; e.g. "1.72" with one place
		// reads [7, 2].
		singleDigits = new int[Dezimalstellen + 1];

		try
		{
			for (int i = 0; i < singleDigits.length; i++)
			{
				char digit = nachKomma.charAt(i);
				if (!Character.isDigit(digit))
					return "";
				singleDigits[i] = Character.digit(digit, 10);
			}
		}
		catch (Exception ex)
		{
			return "";
		}

		// 2. Anhand der letzten Stelle runden

		if (singleDigits.length - 1 > 0)
		{
			if (singleDigits[singleDigits.length - 1] >= 5)
			{
				singleDigits[singleDigits.length - 1 - 1]++;
				singleDigits[singleDigits.length - 1] = 0;
			}
		}
		else
		{
			if (singleDigits[singleDigits.length - 1] >= 5)
			{
				singleDigits[singleDigits.length - 1] = 0;
				integralPart += 1;
			}
		}

		// 3. Überträge nach links weitergeben

		for (int i = singleDigits.length - 1; i >= 0; i--)
		{
			// Runs right to left, so a carry into i - 1 is seen next; e.g. "9.96" with one place
			// goes [9, 6], then [10, 0], then 10.0.
			if (singleDigits[i] == 10)
			{
				if (i == 0)
				{
					singleDigits[i] = 0;
					integralPart += 1;
				}
				else
				{
					singleDigits[i] = 0;
					singleDigits[i - 1]++;
				}
			}
		}

		// Ergebnis aus den gewünschten Nachkommastellen zusammensetzen

		String digits = "";
		for (int i = 0; i < Dezimalstellen; i++)
		{
			digits += singleDigits[i];
		}

		return (integralPart + "." + digits);
	}

	/**
	 * Liefert einen String aus num Nullen.
	 */
	private static String zeros(int num)
	{
		if (num == 0)
			return "";
		char digits[] = new char[num];
		for (int i = 0; i < num; i++)
			digits[i] = '0';
		return (new String(digits));
	}

	/**
	 * Liefert die Namen der Parteien.
	 * 
	 * @return die Namen der Parteien
	 */
	public final String[] getPartyNames()
	{
		String[] partyNames = new String[parties.length];
		for (int i = 0; i < partyNames.length; i++)
			partyNames[i] = parties[i].name;
		return partyNames;
	}

	/**
	 * Liefert eine Kopie des Arrays der Parteien für die Rangliste.
	 * 
	 * @return Kopie des Arrays der Parteien für die Rangliste
	 */
	public final Party[] getRankedParties()
	{
		// Null until setRankedParties has run. Only the array is copied: sorting it leaves the
		// stored order alone, but the Party objects are shared.
		Party[] rankedCopy = null;
		if (rankedParties != null)
		{
			rankedCopy = new Party[rankedParties.length];
			for (int i = 0; i < rankedCopy.length; i++)
				rankedCopy[i] = rankedParties[i];
		}

		return rankedCopy;
	}

	/**
	 * Setzt das Array der Parteien für die Rangliste.
	 * 
	 * @param r
	 *            das Array der Parteien
	 */
	public final void setRankedParties(Party[] r)
	{
		rankedParties = r;
	}

	/**
	 * Startet den Fragebogen neu.
	 */
	public final void restart()
	{
		position = 0;
		reset();
	}

	/**
	 * Setzt die Ergebnispartei.
	 */
	public final void setResultParty(Party p)
	{
		this.resultParty = p;
	}

	public final Party getResultParty()
	{
		return resultParty;
	}

	/**
	 * Sucht eine Partei anhand ihres Namens.
	 */
	public final Party findParty(String name)
	{
		Party choice = null;
		for (int i = 0; i < parties.length; i++)
			if (parties[i].name.equals(name))
			{
				choice = parties[i];
				break;
			}
		return choice;
	}
}
