/*
 * Fragment showing a Knoten's attachments in a GridPanel through KnotenAttachedList. Both the
 * attach button and the empty placeholder open ActivityAttach for the bound Knoten. bindObject
 * uses the adapter and views that onCreateView creates, so it must come after it; it updates the
 * WriteGuard, the adapter and the visibility, in that order. The guard's callback switches the
 * adapter to read-only and hides the attach button. An optional Checkable mirrors whether any
 * attachments exist.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.GridPanel;
import com.JalnoVo.Parole.Android.Attach.ActivityAttach;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

/** View attachments of a Knot, and offer a UI to edit them. */
public class KnotenAttachedView extends Fragment {
  private Knoten attachedObject;
  private Checkable checkbox;
  private KnotenAttachedList attachAdapter;
  private View rootView;
  private GridPanel attachList;
  private BarButton attachButton;
  private View noAttachmentView;

  /**
   * The callback dereferences attachAdapter and attachButton, which are assigned only in
   * onCreateView.
   */
  private WriteGuard lockState = new WriteGuard(false) {

    @Override
        public void onWritableChanged(boolean readOnly) {
      attachAdapter.setReadOnly(readOnly);
      attachButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.knoten_attached_view, container, false);
    attachButton = (BarButton) rootView.findViewById(R.id.kav_btnAttach);
    attachButton.setOnClickListener(new View.OnClickListener() {
      @Override
            public void onClick(View v) {
        openAttachments();
      }
    });
    attachList = (GridPanel) rootView.findViewById(R.id.kav_attachList);
    attachAdapter = new KnotenAttachedList(attachList, inflater);

    noAttachmentView = rootView.findViewById(R.id.kav_noAttachment);
    // The placeholder stays hidden until updateVisibility decides, which first happens in
    // bindObject.
    noAttachmentView.setVisibility(View.GONE);
    noAttachmentView.setOnClickListener(new View.OnClickListener() {
      @Override
            public void onClick(View v) {
        openAttachments();
      }
    });

    return rootView;
  }

  private void updateVisibility() {
    // The placeholder shows only for an empty list while the guard is not enabled. For example, an
    // empty list with the guard enabled gives GONE.
    noAttachmentView.setVisibility(attachAdapter.isEmpty() && !lockState.enabled ? View.VISIBLE : View.GONE);
    if (checkbox != null) {
      checkbox.setChecked(!attachAdapter.isEmpty());
    }
  }

  /** request "view for attachments" */
  private void openAttachments() {
    // Does nothing until bindObject has supplied a Knoten.
    if (attachedObject == null) {
      return;
    }
    ParoleActivity.startCall(attachButton.getContext(), ActivityAttach.class,
            attachedObject);
  }

  public void bindObject(Knoten knoten) {
    attachedObject = knoten;
    // The guard is updated before updateVisibility, because that method reads lockState.enabled.
    lockState.updateFrom(knoten);
    attachAdapter.setKnoten(knoten);
    updateVisibility();
  }

  /** Reloads the attachment thumbnails and syncs the UI. */
  public void refresh() {
    // The thumbnails are reloaded before the visibility is recomputed, so the empty check sees the
    // current data.
    attachAdapter.refreshThumbs();
    updateVisibility();
  }

  public void setCheckbox(Checkable checkbox) {
    this.checkbox = checkbox;
  }
}
