/*
 * Runnable that writes a time text into the timer view through timerFormat, and into its content
 * description through timerBlindFormat unless blindMode is on.
 */
package com.oblenex.sapper;

final class DescriptionUpdater implements Runnable
{
	final GameActivity activity;
	private final String text;

	DescriptionUpdater(GameActivity act, String t)
	{
		activity = act;
		text = t;
	}

	@Override
	public final void run()
	{
		// Show the time text in the timer view
		if (!((AnalyticsApplication)activity.getApplication()).getGameSettings().blindMode)
			activity.timerView.setContentDescription(String.format(activity.timerBlindFormat, text));
		activity.timerView.setText(String.format(activity.timerFormat, text));
	}
}
