/*
 * Receives password generator results under an int key and passes them to the fields view.
 * createArgs supplies a fresh GeneratorResult, and handle hands the returned state to
 * setPasswordGeneratorInfo and reports it handled.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;

class GeneratorTask extends ParoleActivity.ResultHandler<ActivityPasswordGenerator.GeneratorResult>
{
	final ActivityClassic activity;

	GeneratorTask(ActivityClassic activity, int key)
	{
		// ResultHandler is an inner class of ParoleActivity, so the activity is the enclosing
		// instance.
		activity.super(key);
		this.activity = activity;
	}
	
	@Override
    protected boolean handle(ActivityPasswordGenerator.GeneratorResult state)
	{
		activity.fieldsView.setPasswordGeneratorInfo(state);
		return true;
	}

	@Override
    protected ActivityPasswordGenerator.GeneratorResult createArgs()
	{
		return new ActivityPasswordGenerator.GeneratorResult();
	}
}
