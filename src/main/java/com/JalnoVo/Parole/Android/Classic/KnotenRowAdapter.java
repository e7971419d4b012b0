package com.JalnoVo.Parole.Android.Classic;

import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.Knoten;

/** Shows the nodes of a list (tree, search, history, related) in rows of one layout. */
public class KnotenRowAdapter extends LazyListAdapter<Knoten, KnotenView> {
   private final int layoutId;
   private BaseListView list;

   public KnotenRowAdapter(int layoutId)
   {this.layoutId = layoutId;}

   /** Shows what the given list holds. */
   public void setSource(BaseListView list)
   {
      this.list = list;
      setSource(list == null ? null : list.getItems());
   }

   /** The list whose nodes are shown (a search matches its rows against it). */
   public BaseListView getBaseListView()
   {return list;}

   @Override
   protected void bind(KnotenView view, Knoten knoten)
   {view.setKnoten(knoten);}

   @Override
   protected Knoten getItem(KnotenView view)
   {return view.getKnoten();}

   @Override
   protected int getLayoutId(Knoten knoten)
   {return layoutId;}
}
