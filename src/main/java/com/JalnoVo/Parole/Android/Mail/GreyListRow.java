/*
 * Click handler for the grey-list row: a click only unchecks a checked row, and an unchecked row
 * is left as it is.
 */
package com.JalnoVo.Parole.Android.Mail;

class GreyListRow extends MailIdentityInfoView.ListRow {
   private final MailIdentityInfoView view;

   @Override
   protected void onRowClick() {
      if(view.greyListRow.isChecked()) {
         view.greyListRow.setValue(false);
      }

   }

   GreyListRow(MailIdentityInfoView view, int buttonId, int labelId, int rowId, int settingId) {
      view.super(buttonId, labelId, rowId, settingId);
      this.view = view;
   }
}
