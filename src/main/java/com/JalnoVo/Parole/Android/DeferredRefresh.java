/*
 * A Runnable posted by CloneItem that refreshes the owning activity's fields view when it runs.
 */
package com.JalnoVo.Parole.Android;

class DeferredRefresh implements Runnable
{
	final CloneItem owner;

	DeferredRefresh(CloneItem owner)
	{
		this.owner = owner;
	}

	@Override
    public void run()
	{
		owner.activity.fieldsView.refresh();
	}

}
