/*
 * Setup step reached from 2a with a Step argument when publishing failed. The retry button
 * finishes when there is no current master, calls createIdentity when the master is already
 * published, and otherwise calls publishFile. The local button sets setupUseLocal and shows the
 * start screen. onResume moves on to ActivitySetup4 once the master has a credential.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.os.Bundle;
import android.view.View;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

public class ActivitySetup3a
	extends ActivitySetupCreate
{

	private void showPublishError() {
		publishErrorView.setVisibility(View.VISIBLE);
		}

	@Override
	protected void updateTitle() {
		setTitle(R.string.ksu_title3a);
	}

    private View publishErrorView;

	@Override
	protected void onPublishFailed()
	{
		showPublishError();
		}

	@Override
	public void onBackPressed() {
		// Back asks for a restart instead of returning to the previous setup screen.
		requestRestart();
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_new_3a_local);

		View btn1_b = findViewById(R.id.ksu_again);
		View btn1_c = findViewById(R.id.ksu_local);

		publishErrorView = findViewById(R.id.ksu_publishError);

		// A Step argument, passed by 2a's onPublishFailed, shows the error view at once.
		Step hook = getCallArgument(Step.class);
		if (hook != null) {
			showPublishError();
			}
		else {
			publishErrorView.setVisibility(View.GONE);
			}

		btn1_b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ParoleActivity.currentMaster == null) {
					finish();
					}
				else if (ParoleActivity.currentMaster.operations.isPublished()) {
					createIdentity();
					}
				else {
					publishFile();
					}
				}
			});
		btn1_c.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With setupUseLocal true, nextSetupStep returns 3 instead of 2 when setup is
				// neither outdated nor done and a file is set.
				ParoleSettings.instance.setupUseLocal.setValue(true);

				new DeferredAction() {
					@Override
					protected void execute(Navigator activity)
					{
						activity.showStart();
						}
					};
				}
			});

		}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
			}
		SyncVault entity = ParoleActivity.currentMaster;
		if (entity == null) {
			return;
			}
		// This activity is finished right after step 4 is started.
		if (entity.operations.hasCredential()) {
			startCall(ActivitySetup4.class, null);
			finish();
			}
		}

	}
