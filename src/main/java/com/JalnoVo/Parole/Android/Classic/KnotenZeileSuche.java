/*
 * Shows a Knoten as a row in the search results. refresh always updates the status indicator, even
 * without a Knoten, and updates the other parts only when a Knoten is present. A strike line marks
 * a Knoten that the current SearchSession does not accept. Tapping a Knoten that closesOnTap
 * dispatches actionClose instead of the normal tap. Clicking the status indicator opens the
 * header's context menu, built from knoten_menu_suche with delete, admin-link and duplicate
 * entries added.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.KnotenStatusIndicator;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.SearchSession;
import com.JalnoVo.Video.R;

/** Zeile im Suchraum. */
public class KnotenZeileSuche extends KnotenView
{
   /**
    * Looked up on the first strike-line update and reused afterwards without being looked up
    * again.
    */
   private BaseListView matcher;

   public KnotenZeileSuche(Context context)
   {this(context, null);}

   public KnotenZeileSuche(Context context, AttributeSet attrs)
   {super(context, attrs);}
   
   @Override
   public void refresh()
   {
      getKnoten();
      KnotenStatusIndicator indicator = statusIndicator;
      if (indicator != null)
         indicator.setKnoten(knoten);
      if (knoten == null) // Indicator bleibt
         return;
      updateIcon();
      updateKnotenArt();
      updateHeader();
      updatePath();
      syncListSelected();
      updateStatus();
      updateStrikeLine();
      updateAdminLink();
   }

   private void updateStrikeLine()
   {
      if (matcher == null)
         matcher = getAbgleicher();
      // The strike line is shown only when the matcher is a SearchSession that rejects this
      // Knoten. Without a SearchSession it stays hidden.
      boolean hide = !(matcher instanceof SearchSession) ||
               ((SearchSession)matcher).accepts(knoten);
      // GONE rather than INVISIBLE, so a hidden line takes no layout space.
      strikeLineView.setVisibility(hide ? GONE : VISIBLE);
   }

   @Override
   protected void onMenuItemsAdded(KnotenMenu menu)
   {
      menu.addDelete();
      menu.addAdminLink();
      menu.addDuplicate();
      super.onMenuItemsAdded(menu);
   }


   @Override
   public void onTap()
   {
      if (knoten != null && knoten.closesOnTap())
         Channels.actionClose.dispatch(this, null);
      else
         super.onTap();
   }

   @Override
   protected void onFinishInflate()
   {
      super.onFinishInflate();
      // Only rows whose layout has a status indicator get the click handler.
      if (statusIndicator != null)
      {
         statusIndicator.setOnClickListener(
               new View.OnClickListener()
               {
                  @Override
                  public void onClick(View view)
                  {
                     KnotenZeileSuche.this.headerText.showContextMenu();
                  }
               });
      }
      setupContextMenu(R.menu.knoten_menu_suche);
   }
}
