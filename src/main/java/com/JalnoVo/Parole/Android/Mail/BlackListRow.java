/*
 * Click handler for the black-list row: a click unchecks a checked row, or checks it and unchecks
 * the grey and white rows.
 */
package com.JalnoVo.Parole.Android.Mail;

class BlackListRow extends MailIdentityInfoView.ListRow {
   private final MailIdentityInfoView view;

   @Override
   protected void onRowClick() {
      if(view.blackListRow.isChecked()) {
         view.blackListRow.setValue(false);
      } else {
         view.blackListRow.setValue(true);
         view.greyListRow.setValue(false);
         view.whiteListRow.setValue(false);
      }

   }

   BlackListRow(MailIdentityInfoView view, int buttonId, int labelId, int rowId, int settingId) {
      view.super(buttonId, labelId, rowId, settingId);
      this.view = view;
   }
}
