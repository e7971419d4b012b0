/*
 * Receives password generator results registered under a request code and writes them into the
 * owner's field view; createArgs supplies a fresh GeneratorResult instance for the base handler.
 */
package com.JalnoVo.Parole.Android.Modern;

import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;
import com.JalnoVo.Parole.Android.ParoleActivity;

class EasyKnotenPasswordKeyTask extends ParoleActivity.ResultHandler<ActivityPasswordGenerator.GeneratorResult> {
	final ActivityEasyKnoten owner;

	EasyKnotenPasswordKeyTask(ActivityEasyKnoten knoten, int paramInt) {
		// Qualified super call: ResultHandler is an inner class of ParoleActivity, so the owning
		// activity becomes its enclosing instance.
		knoten.super(paramInt);
		this.owner = knoten;
	}
	
	@Override
	protected ActivityPasswordGenerator.GeneratorResult createArgs() {
		return new ActivityPasswordGenerator.GeneratorResult();
	}
	
	@Override
	protected boolean handle(ActivityPasswordGenerator.GeneratorResult paramGeneratorResult) {
		this.owner.knotenFelder.setPasswordGeneratorInfo(paramGeneratorResult);
		return true;
	}
}
