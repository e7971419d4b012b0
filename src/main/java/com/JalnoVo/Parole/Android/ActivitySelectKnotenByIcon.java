/*
 * Shows a grid of Knoten icons to pick one from, driven by the SelectionState passed as the call
 * argument. fillGrid runs on a worker thread and picks the cells by selection.mode; each cell is
 * built and added in a PendingPost tied to gridPanel. A cell shows either an existing Knoten or a
 * StatusInfo placeholder for a cipher option whose Knoten is not found. Tapping an icon resolves
 * it to a Knoten, stores it in selection.chosen and the call result, then finishes.
 */
package com.JalnoVo.Parole.Android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.ui.poster.PendingPost;

import com.JalnoVo.Android.Widget.GridPanel;
import com.JalnoVo.Parole.Android.Modern.KnotenInGridView;
import com.JalnoVo.Parole.Cipher;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

public class ActivitySelectKnotenByIcon extends ParoleActivity
{
	private LayoutInflater inflater;
	private GridPanel gridPanel;
	private SelectionState selection;

	/**
	 * mode decides which cells are shown, root is the node the caller starts from, and chosen
	 * receives the tapped node, or null when it cannot be resolved.
	 */
	public static class SelectionState
	{
		public int mode;
		public Knoten root;
		public Knoten chosen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectknotenbyicon);
		inflater = getLayoutInflater();
		gridPanel = (GridPanel) findViewById(R.id.aski_list);
		// A stored size of 0 or less leaves the resizer's own cell size; every resize is saved
		// back to iconGridSize.
		int size = ParoleSettings.instance.iconGridSize.getValue();

		//noinspection ConstantConditions
		gridPanel.setCellResizer(gridPanel.new FixedResizer(12, 100, true)
		{
			@Override
			public void onCellSizeChanged(int size)
			{
				ParoleSettings.instance.iconGridSize.setValue(size);
			}
		});
		if (size > 0)
		{
			gridPanel.zoomTo(size);
		}
		// Read before the thread starts, because fillGrid returns without adding cells when
		// selection is null.
		selection = (SelectionState) getCallArgument(SelectionState.class);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				fillGrid();
			}
		}).start();
	}

	private void addCell(final Knoten knoten, final KnotenInGridView.StatusInfo status)
	{

		new PendingPost(gridPanel)
		{
			@Override
			public void onRun()
			{
				final KnotenInGridView cell;

				cell = (KnotenInGridView) inflater.inflate(R.layout.knoteningridview, gridPanel, false);
				if (knoten != null)
					cell.setKnoten(knoten);
				else
					cell.setStatus(status);

				cell.getIcon().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (selection != null)
						{
							// resolveKnoten still sees the previous chosen value, since the
							// assignment happens after it returns.
							selection.chosen = resolveKnoten(cell);
							// The callers read the choice from their call's result.
							CallResult call = getCallResult();
							if (call != null)
								call.result = selection;
						}
						finish();
					}
				});
				gridPanel.addView(cell);
			}
		};
	}

	@SuppressWarnings("ConstantConditions")
	private void fillGrid()
	{
		if (selection == null)
		{
			return;
		}

		// Modes 1 and 3 call addExpandedCells with true and false, mode 2 the top-level cells; any
		// other mode leaves the grid empty.
		switch (selection.mode)
		{
			case 1:
				addExpandedCells(true);
				break;
			case 2:
				addTopLevelCells();
				break;
			case 3:
				addExpandedCells(false);
				break;
		}
	}

	private void addExpandedCells(boolean expanded)
	{
		Knoten root = currentMaster.getSlot(4);

		if (root == null)
		{
			return;
		}

		// A root outside the slot 4 tree, or any root when not expanded, first adds its siblings
		// (the children of its parent); a root without a parent adds nothing here.
		if (selection != null && selection.root != null)
		{
			if (!expanded || !selection.root.isChildOf(root))
			{
				Knoten back;

				if ((back = selection.root.getParent()) != null)
				{
					for (Knoten k : back.getChildren())
					{
						addCell(k, null);
					}
				}
			}
		}

		// Mode 3 ends after the siblings; only mode 1 goes on to grandchildren and placeholders.
		if (!expanded)
		{
			return;
		}

		for (Knoten k : root.getChildren())
		{
			for (Knoten j : k.getChildren())
			{
				addCell(j, null);
			}
		}

		CardFactory factory = new CardFactory(currentMaster);
		Cipher c = factory.getCipher();

		if (c != null && c.options != null)
		{
			for (Cipher.CipherOption co : c.options)
			{
				// Only options with at least two slots and no existing Knoten get placeholders,
				// one per slot index: an option with three slots yields cells with index 0, 1 and
				// 2.
				if (co == null || co.slots == null || co.slots.size() < 2)
				{
					continue;
				}

				if (factory.findKnoten(co, false) != null)
				{
					continue;
				}

				for (int i = 0; i < co.slots.size(); i++)
				{
					addCell(null, new KnotenInGridView.StatusInfo(co, i));
				}
			}
		}
	}

	private Knoten resolveKnoten(KnotenInGridView cell)
	{
		if (currentMaster == null || !currentMaster.isOpen())
		{
			return null;
		}

		Knoten knoten = cell.getKnoten();

		if (knoten != null)
		{
			return knoten;
		}
		// A placeholder resolves only while no earlier tap has set selection.chosen; otherwise
		// null is returned.
		if (selection.chosen != null)
		{
			return null;
		}

		KnotenInGridView.StatusInfo status = cell.getStatus();

		if (status == null)
		{
			return null;
		}
		if (status.section == null)
		{
			return null;
		}

		Knoten section = (new CardFactory(currentMaster)).findKnoten(status.section, true);

		if (section == null)
		{
			return null;
		}

		Knoten e0 = section.getParent();

		// Index -1 comes from top-level placeholders and returns the section's parent itself.
		if (status.index < 0)
		{
			return e0;
		}

		// With children whose icon ids are 5, 7 and 9 and index 2, a value of 9 returns the child
		// at 2, a value of 7 falls to the scan and returns the child at 1, and a value of 4
		// returns the first child.
		int value = status.getValue();

		// prefer the node at the remembered position, else the first one with the same icon
		if (status.index < e0.getChildren().size())
		{
			Knoten k = e0.getChildren().get(status.index);

			if (k != null && k.getIconId() == value)
			{
				return k;
			}
		}

		for (Knoten k : e0.getChildren())
		{
			if (k != null && k.getIconId() == value)
			{
				return k;
			}
		}

		return e0.getFirstChild();
	}

	private void addTopLevelCells()
	{
		Knoten root = currentMaster.getSlot(4);

		if (root == null)
		{
			return;
		}

		for (Knoten k : root.getChildren())
		{
			addCell(k, null);
		}

		CardFactory factory = new CardFactory(currentMaster);
		Cipher c = factory.getCipher();

		if (c != null && c.options != null)
		{
			for (Cipher.CipherOption co : c.options)
			{
				if (co == null || co.slots == null || co.slots.size() < 2)
				{
					continue;
				}

				if (factory.findKnoten(co, false) != null)
				{
					continue;
				}

				// Index -1 marks a top-level placeholder, which resolveKnoten turns into the
				// section's parent.
				addCell(null, new KnotenInGridView.StatusInfo(co, -1));
			}
		}
	}
}
