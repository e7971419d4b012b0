/*
 * Click handler for the white-list row: a click unchecks a checked row, or checks it and unchecks
 * the grey and black rows.
 */
package com.JalnoVo.Parole.Android.Mail;

class WhiteListRow extends MailIdentityInfoView.ListRow {
   private final MailIdentityInfoView view;

   @Override
   protected void onRowClick() {
      if(view.whiteListRow.isChecked()) {
         view.whiteListRow.setValue(false);
      } else {
         view.whiteListRow.setValue(true);
         view.greyListRow.setValue(false);
         view.blackListRow.setValue(false);
      }

   }

   WhiteListRow(MailIdentityInfoView view, int buttonId, int labelId, int rowId, int settingId) {
      view.super(buttonId, labelId, rowId, settingId);
      this.view = view;
   }
}
