/*
 * Shows a Knoten's attachments as thumbnail views inside a GridPanel, skipping the first `offset`
 * attachments. setKnoten, setVisible and refreshThumbs recompute the shown count.
 * computeShownCount creates a ThumbLoader, which hides the views for the current attachments and
 * then binds one attachment per posted UI step, so thumbs appear gradually. pendingLoader holds
 * the current loader; each recount clears or replaces it, and an older loader stops at its next
 * run. Whenever the panel resizes its cells, the new size is stored in ParoleSettings.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.JalnoVo.Android.Widget.GridPanel;
import com.JalnoVo.Parole.Android.Attach.AnhangThumb;
import com.JalnoVo.Parole.Android.Attach.AttachedPair;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

public class KnotenAttachedList
{
   /**
    * Number of attachments past offset at the last refresh, or 0 when hidden or when no Knoten is
    * set. setReadOnly uses it to bound how many thumbs it updates.
    */
   private int shownCount;
   private Knoten knoten; // Cache
   private GridPanel panel; // Layouter/Wrapper
   private LayoutInflater inflater; // Für Items
   private boolean visible = true;
   private boolean readOnly = false; // Aktuell einige GUI-Aktionen verboten
   /**
    * Leading attachments that are not shown; attachment i is bound to child i - offset.
    */
   private final int offset;
   /**
    * The only loader allowed to continue; a loader whose run() finds another value here returns
    * without binding.
    */
   private ThumbLoader pendingLoader;

   public KnotenAttachedList(
         GridPanel panel,
         LayoutInflater inflater)
   {
      this(panel, inflater, 0);
   }

   public KnotenAttachedList(
         GridPanel list,
         LayoutInflater inflater,
         int offset)
   {
      this.offset = offset;
      if (list == null) throw new NullPointerException();
      if (inflater == null) throw new NullPointerException();
      panel = list;
      this.inflater = inflater;
      // Read before the resizer is installed; only a positive stored size is applied through
      // zoomTo below.
      int prefThumbHeight = ParoleSettings.instance.anhangThumbSize.getValue();
      // Each cell size change is written back to the settings, so the next list starts at that
      // size.
      panel.setCellResizer(panel.new
            FixedResizer(40.0f, 200.0f, true)
      {
         @Override
         public void onCellSizeChanged(int size)
         {ParoleSettings.instance.anhangThumbSize.setValue(size);}
      });
      if (prefThumbHeight > 0)
         panel.zoomTo(prefThumbHeight);
   }

   private int computeShownCount()
   {
      // Cleared first, so a running loader also stops when this method returns 0 below.
      pendingLoader = null;
      if (knoten == null || !visible)
         return 0;
      Knoten.AttachmentList list = knoten.getAttachments();
      if (list == null)
         return 0;
      // Der Loader meldet sich selbst an und lädt die Thumbs schrittweise
      new ThumbLoader();
      // Example: with 5 attachments and offset 2, 3 thumbs are shown; with offset 7, max() keeps
      // the result at 0.
      return Math.max(0, list.size() - offset);
   }

   /**
    * True only for a visible list with a Knoten whose attachment count past offset differs from
    * shownCount. This lets setKnoten refresh the same Knoten after attachments were added or
    * removed.
    */
   private boolean needsRecount()
   {
      if (!visible || knoten == null)
         return false;
      Knoten.AttachmentList list = knoten.getAttachments();
      int size = list == null ? 0 : list.size();
      return shownCount != Math.max(0, size - offset);
   }

   public void refreshThumbs()
   {
      shownCount = computeShownCount();
      // Überzählige Items ausblenden
      for (int i = shownCount; i < panel.getChildCount(); i++)
         bindThumb(null, i);
   }

   public void setKnoten(Knoten item)
   {
      // Identity comparison; passing the same Knoten again refreshes only when needsRecount
      // reports a changed count.
      boolean changed = knoten != item;
      knoten = item;
      if (changed || needsRecount())
         refreshThumbs();
   }


   public void setVisible(boolean visible)
   {
      if (this.visible == visible)
         return;
      this.visible = visible;
      // Refreshing while hidden makes computeShownCount return 0, which hides every child and
      // cancels the loader.
      refreshThumbs();
      // INVISIBLE rather than GONE keeps the panel's space in the layout.
      panel.setVisibility(this.visible ? View.VISIBLE : View.INVISIBLE);
   }

   /**
    * Binds an attachment to child thumbIndex and inflates anhang_thumb views until that index
    * exists. A null attachment hides the view with GONE and never inflates, so hiding cannot
    * create views. Children that are not AnhangThumb are left unchanged.
    */
   private void bindThumb(Knoten.Attachment attachment, int thumbIndex)
   {
   // Platz anschaffen
   while (thumbIndex >= panel.getChildCount())
   {
      if (attachment == null)
         return;
      // With panel as root, inflate attaches the new view as its last child, so each pass grows
      // the child count by one.
      inflater.inflate(R.layout.anhang_thumb, panel);
   }
   View view = panel.getChildAt(thumbIndex);
   if (!(view instanceof AnhangThumb))
      return;
   AnhangThumb anhangThumb = (AnhangThumb) view;
      // The pair is set even for a null attachment, replacing any earlier binding of this view.
      anhangThumb.setAttached(new AttachedPair(knoten, attachment));
      anhangThumb.setVisibility(attachment == null ? View.GONE : View.VISIBLE);
      anhangThumb.setReadOnly(readOnly);
   }

   /**
    * False when no Knoten is set. Only a Knoten with zero attachments is reported empty,
    * regardless of offset.
    */
   public boolean isEmpty()
   {return knoten != null && knoten.getAttachments().size() < 1;}

   /** Setzt den Schreibschutz für die angezeigten Thumbs. */
   public void setReadOnly(boolean readOnly)
   {
      if (this.readOnly == readOnly)
         return;
      this.readOnly = readOnly;
      if (knoten == null || !visible)
         return;
      // Counts only AnhangThumb children and stops after shownCount of them. Hidden surplus thumbs
      // keep their old flag, and bindThumb applies the current one when they are bound again.
      int found = 0;
      for (int i = 0; found < shownCount && i < panel.getChildCount(); i++)
      {
         View view = panel.getChildAt(i);
         if (view instanceof AnhangThumb)
         {
            ((AnhangThumb)view).setReadOnly(readOnly);
            ++found;
         }
      }
   }

   /**
    * Binds attachments from offset onward, one per posted step. Each step lets the UI draw between
    * thumbs and reposts until the list is exhausted.
    */
   private class ThumbLoader implements Runnable
   {
      private int nextIndex;

      public ThumbLoader()
      {
         nextIndex = offset;
         // Nur der aktuelle loader läuft noch
         pendingLoader = null;
         Knoten.AttachmentList list = knoten.getAttachments();
         if (list == null)
            return;
         // Nicht angezeigte Views ausblenden
         for (int i=offset; i<list.size(); i++)
            bindThumb(null, i-offset);
         // With no attachment past offset, nothing is posted and pendingLoader stays null.
         if (list.size() - offset < 1)
            return;
         pendingLoader = this;
         panel.post(this);
      }

      @Override
      public void run()
      {
         if (pendingLoader != this)
            return; // Abgelöst
         if (knoten == null)
            return; // Kein Knoten mehr gesetzt
         Knoten.AttachmentList list = knoten.getAttachments();
         if (list == null)
            return;
         // Guards against the list having shrunk between posts.
         if (nextIndex >= list.size())
            return;
         try
         {
            bindThumb(list.get(nextIndex), nextIndex - offset);
            nextIndex++;
         }
         catch (OutOfMemoryError x) // Notlösung
         {
            Log.e("KnotenAttachedList", "load thumb", x);
            System.gc();
            panel.postDelayed(this, 100);
            return;
         }
         // Etappen-Resultat zeigen und Nachfolger anstossen
         if (nextIndex < list.size())
            panel.post(this); // Nächster Thumb
      }
   }
}
