/*
 * Builds the result screen for an evaluated Questionnaire: the constructor stores it and at once
 * calls showResult, which reads the flags and scores that computeScores left behind. If too many
 * theses were skipped or the answers are one-sided, one fixed message is appended. Otherwise the
 * parties are ranked by score and listed with their percentage of the maximum score.
 */
package app.watchdog;

import javax.microedition.lcdui.Form;

/**
 * Benutzer-Interface für die Präsentation des Ergebnisses nach der Auswertung.
 */
public final class ResultForm extends Form
{
	private Questionnaire questionnaire;

	/**
	 * Konstruktor.
	 * 
	 * @param questionnaire
	 *            der ausgewertete Fragebogen
	 */
	public ResultForm(Questionnaire questionnaire)
	{
		super("");

		this.questionnaire = questionnaire;
		showResult();
	}

	private void showResult()
	{
		if (questionnaire.isTooManySkips())
			append("Sie haben bei zu vielen Thesen mit 'These überspringen' gestimmt."
					+ " Der Wahl-O-Mat kann daher kein Gesamtergebnis berechnen,"
					+ " also nicht angeben, welche Partei Ihnen auf der Grundlage"
					+ " der ausgewählten Thesen am nächsten steht.");
		else if (questionnaire.isUnbalanced())
			append("Der Wahl-O-Mat kann auf der Grundlage Ihres Antwortmusters"
					+ " kein individuelles und zuverlässiges Ergebnis berechnen.");
		else
		{
			// Nach Punktwert absteigend sortieren (Bubble Sort)
			Party[] rankedParties = questionnaire.getRankedParties();
			// Bubble sort: passes repeat until one makes no swap, and equal scores keep their
			// order because only a strictly lower score is swapped. Example: scores 3,5,4 become
			// 5,3,4 and then 5,4,3 in the first pass; the second pass swaps nothing and ends the
			// loop.
			boolean sorted;
			do
			{
				sorted = true;
				// ein Durchlauf
				for (int i = 0; i < rankedParties.length - 1; i++)
				{
					Party p1 = rankedParties[i], p2 = rankedParties[i + 1];
					if (p1.score < p2.score)
					{
						rankedParties[i] = p2;
						rankedParties[i + 1] = p1;
						sorted = false;
					}
				}
			} while (!sorted);

			// The same maximum is the denominator for every party's percentage.
			int maxScore = questionnaire.getMaxScore();
			append("Ihr Wahl-O-Mat Ergebnis:" + "\n\n");
			for (int i = 0; i < rankedParties.length; i++)
				append(rankedParties[i].name
						+ ": "
						+ questionnaire.formatPercent(rankedParties[i].score,
								maxScore) + " % " + "\n\n");
		}
	}
}
