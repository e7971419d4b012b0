/*
 * Asks for a name to request a token for the current master. The field is prefilled from the
 * registry, and create is enabled once AddressFormat.format gives at least 5 characters.
 * requestToken runs TokenCreator inside a ReportTask and stores the result in tokenResult.
 * handleResult then either moves to ActivitySetup4 or shows the returned tags as radio-button
 * suggestions, and the checked suggestion is sent as the title of the next request.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.ui.poster.ReportTask;
import com.JalnoVo.Parole.AddressFormat;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.MessageHandler.SessionInfo;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

public class ActivitySetup3b
	extends ActivitySetupCreate
{

	/**
	 * Starts as the call argument and is replaced by each request. A non-null name ends this step;
	 * otherwise its tags become suggestions.
	 */
	private SessionInfo tokenResult;
	private EditText tokenInput;
	private RadioGroup suggestionGroup;
	private Button createButton;
	private ArrayList<RadioButton> suggestionButtons;

	/**
	 * Returns the text of the first checked suggestion, or null when there are no suggestions or
	 * none is checked.
	 */
	private String getSelectedSuggestion() {
		if (suggestionButtons == null) {
			return null;
			}
		for (RadioButton item : suggestionButtons) {
			if (! item.isChecked()) {
				continue;
				}
			return item.getText().toString();
			}
		return null;
		}

	private void loadSuggestions() {

		// The old buttons are removed first. With no result or no tags the method returns without
		// touching the create button.
		suggestionGroup.removeAllViews();
		suggestionButtons = null;

		SessionInfo result = tokenResult;
		if (result == null) {
			return;
			}
		String[] tags = result.tags;
		if (tags == null || tags.length < 1) {
			return;
			}

		suggestionButtons = new ArrayList();

		for (int i = 0; i < tags.length; i++) {
			RadioButton btn = new RadioButton(this);
			// Ids start at 1000 and only the first button is checked, so tags ["a", "b"] give ids
			// 1000 and 1001 with "a" selected.
			btn.setId(i + 1000);
			btn.setText(tags[i]);
			if (i < 1) {
				btn.setChecked(true);
				}
			suggestionGroup.addView(btn);
			suggestionButtons.add(btn);
			}

		createButton.setEnabled(true);
		}

    @Override
    protected void updateTitle() {
        setTitle(R.string.ksu_title3b);
    }

    @Override
    public void onBackPressed() {
        // Back skips this step and goes straight to ActivitySetup4.
        startCall(ActivitySetup4.class, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_new_3b);

        tokenResult = getCallArgument(SessionInfo.class);
        tokenInput = (EditText) findViewById(R.id.acmi_token);
        suggestionGroup = (RadioGroup) findViewById(R.id.acmi_vorschlag);
        createButton = (Button) findViewById(R.id.acmi_btnCreate);

		FileRegistry fileFinder = FileRegistry.getInstance(this);
		// When the registry has an entry for the current master, its name prefills the field, and
		// create needs a formatted token of at least 5 characters.
		FileItem fileInfo = fileFinder.addFor(ParoleActivity.currentMaster);
		if (fileInfo != null) {
			String master = fileInfo.getName();
			tokenInput.setText(master);

			String token = AddressFormat.format(master, false);
			createButton.setEnabled(token != null && token.length() >= 5);
			}
		else {
			createButton.setEnabled(false);
			}

        tokenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            @Override
            public void afterTextChanged(Editable s) {
                String master = s.toString();
				// clear suggestions on update
				if (suggestionButtons != null) {
					// Unchecking keeps a suggestion picked for the old text from being sent as the
					// title with the new text.
					suggestionGroup.clearCheck();
					}

				String token = AddressFormat.format(master, false);
				createButton.setEnabled(token.length() >= 5);
				}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
        	});

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the typed text as the master and the checked suggestion, possibly null, as
				// the title.
				requestToken(tokenInput.getText().toString(), getSelectedSuggestion());
				}
			});

		loadSuggestions();
        }

	protected void requestToken(final String master, final String title) {

		new ReportTask(menuHelper, R.string.acmi_task_token) {

			private void handleResult() {
				// Both dismiss paths end here. A result with a name finishes and opens step 4; a
				// result without one reloads the suggestions.
				if (tokenResult == null) {
					return;
					}
				if (tokenResult.name != null) {
					finish();
					startCall(ActivitySetup4.class, null);
					}
				else {
					loadSuggestions();
					}
				}

			@Override
			protected void onDetailsToggled(boolean keepDialog) {
				handleResult();
				}
			@Override
			protected void onAutoDismiss() {
				handleResult();
				}

			@Override
			protected void doWork() {

				VaultItem list = ParoleActivity.currentMaster.getActiveList();
				// Without an active list, tokenResult keeps its earlier value, and handleResult
				// acts on that.
				if (list == null) {
					return;
					}

				TokenCreator mgr = new TokenCreator(list);

				tokenResult = mgr.create(master, title);
				}
			}.start();
		}

	}
