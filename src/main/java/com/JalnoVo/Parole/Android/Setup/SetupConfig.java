/*
 * Holds the app's setup options as public mutable fields plus an ordered list of setup steps. The
 * static initializer builds a default object, and the constructor stores each new object in the
 * static instance field, so any later construction, such as a subclass, replaces the current one.
 * Steps added through addStep run in insertion order when runSteps is called with a Context.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.content.Context;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.CardFactory;

import java.util.ArrayList;

/** An extensible object that describes the Parole setup */
public class SetupConfig {
	public interface SetupStep { public void run(Context context); }
	private ArrayList<SetupStep> steps = new ArrayList<SetupStep>();
	
	public static SetupConfig instance;

	/* Creating the default instance registers it as the current one. */
	static {
		new SetupConfig();
	}
	
	public Class<?> firstActivity=ActivitySetup1.class;

	public boolean showWelcome=true;
	public boolean showTips=true;
	public Class<?> skipActivity=null;
	
	public util.func.ListFlusher<ParoleActivity.Navigator> resultHandler=null;
	
	public String dataFolder="Data";
	public String backupName=null;
	public int minApiLevel=19;

	public int maxRetries=10;
	public boolean debugMode=false;
	public boolean keepData=false;
	public boolean showPrivacy=true;
	public boolean showLicense=true;
	public boolean restoreOnStart=false;
	public boolean allowBackup=true;
	public boolean autoSync=true;
	public boolean showHelp=true;
	public boolean simplified=false;
	public boolean mailDisabled=false;

	public Class<?> tourActivity=ActivityTourKeypa.class;
	
	public SetupConfig() {
		instance=this;
	}
	
	protected void addStep(SetupStep step) {
		// Null steps are dropped here, so runSteps never has to check for them.
		if (step!=null)
			steps.add(step);
	}

	public void runSteps(Context context) {
		for (SetupStep step : steps)
			step.run(context);
	}
	
	public void applySettings(CardFactory factory) {
		factory.prepare();
		// Commit is called right after prepare on the same factory.
		factory.commit();
	}
}
