package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;

/**
 * Result handler that applies a generated password state to the fields view.
 */
class GeneratorTask extends ParoleActivity.ResultHandler<ActivityPasswordGenerator.GeneratorState>
{
	final ActivityClassic activity;

	GeneratorTask(ActivityClassic activity, int key)
	{
		// Registers under the given key with the activity.
		activity.super(key);
		this.activity = activity;
	}
	
	@Override
    protected boolean onResult(ActivityPasswordGenerator.GeneratorState state)
	{
		activity.fieldsView.applyGenerated(state);
		return true;
	}

	@Override
    protected ActivityPasswordGenerator.GeneratorState createResult()
	{
		return new ActivityPasswordGenerator.GeneratorState();
	}
}
