/*
 * Shows one role slot (KnotenRolle) as a row: a role-name header, a link icon, the Knoten info,
 * and an 'empty' text when the slot holds no Knoten. setKnotenInRolle is the entry point: it sets
 * the name, derives linkable from the provider's editability and hands the slot's Knoten to
 * setKnoten, which updates the empty text, icon level and header color. Every change goes through
 * replaceKnoten, which writes both the KnotenRolle and its provider slot and keeps the previous
 * Knoten so a long click on the icon can restore it. Picking a new Knoten runs asynchronously as a
 * PickTask.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.PickTask;
import com.JalnoVo.Parole.Android.Modern.KnotenZeileBase;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

/** Eine vordefinierte Zeile. Funktioniert wie eine KnotenZeile, mit zusätzlich:
 *  <ul>
 *  <li>Anzeige des Rollennamens
 *  <li>Rollen-Kontextmenü
 *  <li>Auswahl eines neuen Items über den Dialog (wenn die Rolle variabel ist)
 *  <li>Bei Rollen ohne Knoten: Klick auf 'leer' öffnet den Auswahl-Dialog
 *  </ul>
 * */
public class KnotenZeileRolle extends KnotenZeileBase
{
   /**
    * The normal header color, and the 'mist' variant used when there is no Knoten or the Knoten is
    * not regular.
    */
   private ColorStateList headerColor, mistHeaderColor;
   /**
    * 25 dp converted to pixels; caps the header height in onMeasure.
    */
   private  int maxNameHeight; // Maximale Höhe des Rollennamens
   private AutoSizeText rolleNameText, emptyText;
   private ImageFitView iconLink;
   private KnotenRolle knotenInRolle; // Verknüpfte Rolle für diesen Eintrag
   /**
    * Recomputed from provider.isEditable() in setKnotenInRolle and whenever a role menu is
    * created. It gates replacing, the chooser, the long click and the menu items.
    */
   protected boolean linkable; // Eintrag ist linkbar

   /**
    * When set, an icon click puts this Knoten into the slot, and iconLevel marks it with level 2;
    * when null, the icon opens the chooser.
    */
   Knoten iconKnoten;
   /**
    * Set by replaceKnoten; cleared after a restore or when a different role is assigned.
    */
   Knoten savedKnoten; // Vorheriger Knoten, für Restore per Long-Click
   boolean showIndex; // Index der Rolle im Namen anzeigen
   private View endLine;

   public KnotenZeileRolle(Context context)
   {this(context, null);}

   public KnotenZeileRolle(
         Context context,
         AttributeSet attrs)
   {super(context, attrs);}

   @Override
   protected void onFinishInflate()
   {
      super.onFinishInflate();
      // In the layout editor, resource lookups, view lookups and listeners are skipped, so these
      // fields stay null there.
      if (isInEditMode())
         return;
      headerColor = getResources().getColorStateList(R.color.rolle_zeile_header_text);
      mistHeaderColor = getResources().getColorStateList(R.color.rolle_zeile_header_text_mist);
      rolleNameText = (AutoSizeText) findViewById(R.id.kzr_rolleName);
      emptyText = (AutoSizeText) findViewById(R.id.kzr_leer);
      endLine = findViewById(R.id.kzr_endstrich);
      iconLink = (ImageFitView) findViewById(R.id.kzr_iconLink);
      Resources res = getContext().getResources();
      float density = res.getDisplayMetrics().density;
      maxNameHeight = Math.round(25.0f * density);
      emptyText.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            showKnotenChooser();
         }
      });
      // Stays hidden until setKnoten receives null.
      emptyText.setVisibility(GONE);
      iconLink.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (iconKnoten == null)
               showKnotenChooser();
            else
               replaceKnoten(iconKnoten);
         }
      });
      // With no saved Knoten, a long click empties the slot. Otherwise it restores the saved
      // Knoten, and clearing savedKnoten afterwards makes the next long click unlink. Returning
      // false when not editable leaves the event unhandled.
      iconLink.setOnLongClickListener(new OnLongClickListener()
      {
         @Override
         public boolean onLongClick(View v)
         {
            if (!linkable || knotenInRolle == null)
               return false;
            if (savedKnoten == null)
               return unlinkKnoten();
            replaceKnoten(savedKnoten);
            savedKnoten = null;
            return true;
         }
      });
      addHeaderMenu();
   }

   /**
    * Attaches the same role menu to the Knoten header, the role name and the empty text. Without a
    * DialogManager in the context, no role menu is registered.
    */
   private void addHeaderMenu()
   {
      DialogManager dialogManager = DialogManager.fromContext(getContext());
      if (dialogManager == null)
         return;
      ContextMenuHelper knotenMenu = new RolleMenu(knotenInfo.getHeaderText());
      ContextMenuHelper rolleMenu = new RolleMenu(rolleNameText);
      ContextMenuHelper leerMenu = new RolleMenu(emptyText);

      dialogManager.registerContextMenu(knotenMenu);
      dialogManager.registerContextMenu(rolleMenu);
      dialogManager.registerContextMenu(leerMenu);
   }

   @Override
   protected void onLayout(
         boolean changed,
         int l,
         int t,
         int r,
         int b)
   {
      // Places the end line at the bottom, the role name across the top, the icon at the left
      // below the header, and knotenInfo to the right of the icon. All sizes come from onMeasure.
      int w = r - l, h = b - t;
      endLine.layout(0, h-endLine.getMeasuredHeight(), w, h);
      int usedH = h - endLine.getMeasuredHeight();
      int headerH = rolleNameText.getMeasuredHeight();
      rolleNameText.layout(0, 0, w, headerH);
      int iconW = iconLink.getMeasuredWidth();
      iconLink.layout(0, headerH, iconW, usedH);
      knotenInfo.layout(iconW, headerH, w, usedH);
      // If the empty text fits beside the icon at its measured width, it keeps that width.
      // Otherwise it is re-measured to exactly the remaining area. Example: w=300, iconW=48,
      // textW=280 gives 328 > 300, so the text gets 252.
      if (getKnoten() == null) // 'leer' anzeigen
      {
         int textW = emptyText.getMeasuredWidth();
         int textScale = iconW+textW;
         if (textScale <= w)
            emptyText.layout(iconW, headerH, textScale, usedH);
         else
         {
            int textWidthMs =
                  MeasureSpec.makeMeasureSpec(w-iconW, MeasureSpec.EXACTLY);
            int textHeightMs =
                  MeasureSpec.makeMeasureSpec(usedH-headerH, MeasureSpec.EXACTLY);
            emptyText.measure(textWidthMs, textHeightMs);
            emptyText.layout(iconW, headerH, w, usedH);
         }
      }
   }

   @Override
   protected void onMeasure(
         int widthMeasureSpec,
         int heightMeasureSpec)
   {
      // Sizes are taken from the specs regardless of their mode, so the row always claims the full
      // size offered.
      int h = MeasureSpec.getSize(heightMeasureSpec);
      int w = MeasureSpec.getSize(widthMeasureSpec);
      int fullWidthMs = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
      int atMostHeightMs =
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
      endLine.measure(fullWidthMs, atMostHeightMs);
      int usedH = h - endLine.getMeasuredHeight();
      // The header gets at most half of the height left above the end line, capped at
      // maxNameHeight. Example: h=100 with a 2-pixel end line gives usedH=98 and headerH=min(49,
      // maxNameHeight).
      int headerH = Math.min(usedH/2, maxNameHeight);
      int headerHMs = MeasureSpec.makeMeasureSpec(headerH, MeasureSpec.EXACTLY);
      rolleNameText.measure(fullWidthMs, headerHMs);
      int restH = usedH - headerH;
      int restHMs = MeasureSpec.makeMeasureSpec(restH, MeasureSpec.EXACTLY);
      // The icon may take up to the full width; knotenInfo gets exactly what remains.
      int iconWMs = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
      iconLink.measure(iconWMs, restHMs);
      int knotenW = w - iconLink.getMeasuredWidth();
      int knotenWMs = MeasureSpec.makeMeasureSpec(knotenW, MeasureSpec.EXACTLY);
      knotenInfo.measure(knotenWMs, restHMs);
      if (getKnoten() == null) // 'leer' anzeigen
      {
         // Measured only when no Knoten is shown, matching the check in onLayout.
         int textWMs = MeasureSpec.makeMeasureSpec(knotenW, MeasureSpec.AT_MOST);
         emptyText.measure(textWMs, restHMs);
      }
      setMeasuredDimension(w, h);
   }


   @Override
   public void setKnoten(Knoten knoten)
   {
      super.setKnoten(knoten);
      emptyText.setVisibility(knoten == null ?  VISIBLE : GONE);
      // Uses linkable as it stands, so callers must update it before calling this method.
      iconLink.setEnabled(linkable);
      // Level 0 means no Knoten, 2 means the Knoten equals iconKnoten, and 1 means any other
      // Knoten.
      iconLink.getDrawable().setLevel(iconLevel(knoten));
      knotenInfo.getHeaderText().setTextColor(getHeaderColor());
      requestLayout();
      invalidate();
   }

   /** Setzt den Kontext, der automatisch Verwaltung und Ersatz-Knoten liefert. */
   public void setKnotenInRolle(KnotenRolle rolle)
   {
      // A different role instance drops the saved Knoten, so a restore cannot write the old role's
      // Knoten into the new slot.
      if (knotenInRolle != rolle)
         savedKnoten = null;
      knotenInRolle = rolle;
      rolleNameText.setText(getRolleName());
      // Set before setKnoten below, which enables the icon from this flag.
      linkable = knotenInRolle != null && knotenInRolle.provider.isEditable();
      setKnoten(knotenInRolle != null ?  knotenInRolle.knoten : null);
   }

   public KnotenRolle getKnotenInRolle()
   {return knotenInRolle;}


   private int iconLevel(Knoten knoten)
   {
      if (knoten == null)
         return 0;
      if (knoten == iconKnoten)
         return 2;
      return 1;
   }

   private String getRolleName()
   {
      if (knotenInRolle == null)
         return null;
      String result = getResources().getString(knotenInRolle.nameRes);
      if (showIndex)
         result = result + " [" + knotenInRolle.index + "]";
      return result;
   }

   private ColorStateList getHeaderColor()
   {
      Knoten knoten = getKnoten();
      return (knoten==null || !getKnoten().isRegular()) ?
            mistHeaderColor :
            headerColor;
   }

   /** Erzeugt einen Auswahldialog, wenn die Rolle veränderlich ist.
    *  Im Erfolgsfall wird die Rolle aktualisiert.
    *  @return TRUE, wenn tatsächlich ein Dialog angefordert wurde. */
   private boolean showKnotenChooser()
   {
      // Returns false without a role or when the slot is not editable, so the menu item reports
      // the selection as unhandled.
      if (knotenInRolle == null || !linkable)
         return false;
      // The dispatch result is ignored; true only means the task was requested.
      Channels.onStartTask.dispatch(this, new KnotenLinkAction());
      return true;
   }

   /* Vorsicht: Dialog ist async */
   private class KnotenLinkAction extends PickTask
   {
      public KnotenLinkAction()
      {item = knotenInRolle.knoten;}

      @Override
      protected void onInit(boolean ok)
      {
         if (!ok)
            return;
         replaceKnoten(item);
      }

      @Override
      public String describe()
      {
         return rolleNameText.getText().toString();
      }
   }

   /**
    * canShow passes the current role as menu data and shows the menu only when a role is set.
    * onCreateContextMenu recomputes linkable, so item enabling reflects the provider's current
    * editability.
    */
   private class RolleMenu extends ContextMenuHelper
   {
      public RolleMenu(View view)
      {
         super(view, R.menu.knoten_menu_rolle);
         addListener(R.id.menuItemKnotenRolle_unlink,
               new MenuItemController()
               {
                  @Override
                  public boolean isItemEnabled(MenuItem item)
                  {
                     return linkable && getKnoten() != null;
                  }

                  @Override
                  public boolean onItemSelected(MenuItem item)
                  {
                     unlinkKnoten();
                     return true;
                  }
               });
         addListener(R.id.menuItemKnotenRolle_link,
               new MenuItemController()
               {
                  @Override
                  public boolean isItemEnabled(MenuItem item)
                  {
                     return linkable;
                  }

                  @Override
                  public boolean onItemSelected(MenuItem item)
                  {
                     return showKnotenChooser();
                  }
               });
         addListener(R.id.menuItemKnotenRolle_move,
               new MenuItemController()
               {
                  @Override
                  public boolean isItemEnabled(MenuItem item)
                  {
                     return linkable;
                  }

                  @Override
                  public boolean onItemSelected(MenuItem item)
                  {
                     LazyListView list = getListView();
                     return list != null && list.startMoveMode(KnotenZeileRolle.this);
                  }
               });
      }

      @Override
      protected boolean canShow(DialogManager.MenuContext target)
      {
         target.data = knotenInRolle;
         return knotenInRolle != null;
      }

      @Override
      protected void onCreateContextMenu(
            ContextMenu menu,
            DialogManager.MenuContext customInfo)
      {
         linkable = knotenInRolle != null && knotenInRolle.provider.isEditable();
      }
   }

   /**
    * Does nothing and returns false when the slot is not editable, there is no role, or the Knoten
    * is already the same instance. Otherwise it saves the old Knoten, updates the role object and
    * the provider slot at the role's index, then refreshes the row.
    */
   private boolean replaceKnoten(Knoten knoten)
   {
      if (!linkable || knotenInRolle == null)
         return false;
      if (knotenInRolle.knoten == knoten)
         return false;
      savedKnoten = knotenInRolle.knoten;
      knotenInRolle.knoten = knoten;
      knotenInRolle.provider.setSlot(knotenInRolle.index, knoten);
      setKnoten(knoten);
      return true;
   }

   /**
    * Replaces the slot's Knoten with null; returns false when the slot is already empty.
    */
   protected boolean unlinkKnoten()
   {return replaceKnoten(null);}

   @Override
   public void onTap()
   {
      // A second select on an already selected row sends the open action instead of selecting
      // again.
      if (knotenInfo.isSelected())
         Channels.onOpenKnoten.dispatch(knotenInfo, getKnoten());
      else
         super.onTap();
   }
}
