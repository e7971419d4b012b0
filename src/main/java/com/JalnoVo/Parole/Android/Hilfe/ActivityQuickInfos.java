/*
 * Browses the quick info data through three chained spinners: activity, then status, then block.
 * Picking a block loads that block's quick info URL from syncRunner into the WebView. Each
 * selection handler refills the next list, selects its first entry and calls the next handler
 * directly, so one change cascades down to the page. The data is the shared
 * QuickInfoPage.quickInfos loader, which loadResources fills from the external "res" folder in
 * onCreate and again from the reload button, followed by refreshLists.
 */
package com.JalnoVo.Parole.Android.Hilfe;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.JalnoVo.MiniWeb.ResourceSource;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class ActivityQuickInfos extends ParoleActivity
{
	private Spinner						activitySpinner;
	private Spinner						statusSpinner;
	private Spinner						blockSpinner;

	private WebView						webView;

	/**
	 * Each adapter wraps the matching name list below, so every change to a list must be followed
	 * by notifyDataSetChanged on its adapter.
	 */
	ArrayAdapter<String>				activityAdapter;
	ArrayAdapter<String>				statusAdapter;
	ArrayAdapter<String>				blockAdapter;

	ArrayList<String>					activityNames;
	ArrayList<String>					statusNames;
	ArrayList<String>					blockNames;

	/**
	 * Reference to QuickInfoPage.quickInfos, taken once in onCreate.
	 */
	private QuickInfoLoader	quickInfoLoader;

	/**
	 * Clears all three lists and lists only activities that have at least one block. It then
	 * selects the first activity, which refills the status and block lists through
	 * onActivitySelected.
	 */
	private void refreshLists()
	{
		this.activityNames.clear();
		this.statusNames.clear();
		this.blockNames.clear();

		for (QuickInfoLoader.ActivityStatuses activity : quickInfoLoader.getActivities())
		{
			// For example, an activity whose countBlocks() returns 0 is left out and cannot be
			// selected.
			if (activity.countBlocks() < 1)
				continue;
			activityNames.add(activity.name);
		}
		activityAdapter.notifyDataSetChanged();
		statusAdapter.notifyDataSetChanged();
		blockAdapter.notifyDataSetChanged();

		if (activityNames.size() > 0)
		{
			activitySpinner.setSelection(0);
			// Called directly as well because setSelection on an unchanged position may not fire
			// the listener, which fills the status list.
			onActivitySelected(0);
		}
	}

	/**
	 * itemNr is an index into activityNames, and the activity is found again by that name.
	 */
	private void onActivitySelected(int itemNr)
	{
		QuickInfoLoader.ActivityStatuses activity = quickInfoLoader.getActivity(activityNames.get(itemNr));
		if (activity == null)
			return;

		this.statusNames.clear();
		for (QuickInfoLoader.Status status : activity.getStatuses())
			statusNames.add(status.name);
		statusAdapter.notifyDataSetChanged();

		// With no statuses, the block list keeps its previous entries.
		if (activity.getStatuses().size() > 0)
		{
			statusSpinner.setSelection(0);
			onStatusSelected(0);
		}
	}

	private void onStatusSelected(int itemNr)
	{
		// The activity comes from the spinner's current position rather than a parameter, so
		// activitySpinner must already point at the right entry.
		QuickInfoLoader.ActivityStatuses activity = quickInfoLoader.getActivity(activityNames.get(activitySpinner.getSelectedItemPosition()));
		if (activity == null)
			return;
		QuickInfoLoader.Status status = activity.getStatus(itemNr);
		if (status == null)
			return;

		blockNames.clear();
		for (String blockId : status.getBlockIds())
			blockNames.add(blockId);
		blockAdapter.notifyDataSetChanged();

		if (blockNames.size() > 0)
		{
			blockSpinner.setSelection(0);
			onBlockSelected(0);
		}
	}

	private void onBlockSelected(int itemNr)
	{
		// Guards against positions outside the current list, for example after the lists were
		// cleared.
		if (itemNr < 0 || itemNr >= blockNames.size())
			return;
		QuickInfoLoader.Block block = quickInfoLoader.getBlock(blockNames.get(itemNr));
		if (block == null)
			return;

		// syncRunner turns the block into the URL that the WebView loads.
		webView.loadUrl(syncRunner.getQuickInfoUrl(block));
	}

	/**
	 * Quietly does nothing when there is no external directory. IOException and SAXException go to
	 * the callers, which show the message in a toast.
	 */
	protected void loadResources() throws IOException, SAXException
	{
		File extStorageRoot = AppConfig.getExternalDir();
		if (extStorageRoot == null)
			return;
		QuickInfoPage.loadFromResources(new ResourceSource("res",extStorageRoot.getAbsolutePath(),this));
		// The toast appears only after loading succeeds.
		Toast.makeText(this,"geladen",Toast.LENGTH_SHORT).show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_infos);
		quickInfoLoader = QuickInfoPage.quickInfos;
		// The return value is discarded; the call comes before syncRunner is first used.
		getNotifier();
		syncRunner.ensureStarted();

		webView = (WebView) findViewById(R.id.html);
		webView.getSettings().setJavaScriptEnabled(true);
		Button btn = (Button) findViewById(R.id.aqi_reload);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The same load-then-refresh pair as in onCreate; any exception shows its message
				// as a long toast.
				try
				{
					loadResources();
					refreshLists();
				}
				catch (Exception ex)
				{
					Toast.makeText(ActivityQuickInfos.this,ex.getMessage(),Toast.LENGTH_LONG).show();
				}
			}
		});

		activitySpinner = (Spinner) findViewById(R.id.aqi_activity);
		statusSpinner = (Spinner) findViewById(R.id.aqi_status);
		blockSpinner = (Spinner) findViewById(R.id.aqi_block);

		activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
			{
				onActivitySelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
			{
				onStatusSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
			{
				onBlockSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// The listeners above are registered before the lists and adapters exist; they act only
		// once setAdapter gives the spinners items.
		activityNames = new ArrayList<String>();
		statusNames = new ArrayList<String>();
		blockNames = new ArrayList<String>();

		activityAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,activityNames);
		statusAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,statusNames);
		blockAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,blockNames);

		activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		blockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		activitySpinner.setAdapter(activityAdapter);
		statusSpinner.setAdapter(statusAdapter);
		blockSpinner.setAdapter(blockAdapter);

		// The initial load runs after all adapters are attached, because refreshLists notifies
		// them and selects entries.
		try
		{
			loadResources();
			refreshLists();
		}
		catch (Exception ex)
		{
			Toast.makeText(ActivityQuickInfos.this,ex.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
}
