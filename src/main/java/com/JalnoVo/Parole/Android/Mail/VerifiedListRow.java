/*
 * Click handler for the verified row: a click flips the row's setting, flushes the identity's tag
 * list and redraws the icons.
 */
package com.JalnoVo.Parole.Android.Mail;

class VerifiedListRow extends MailIdentityInfoView.ListRow {
   private final MailIdentityInfoView view;

   @Override
   protected void onRowClick() {
      view.verifiedListRow.setValue(!view.verifiedListRow.isChecked());
      view.identity.getTagList().flush();
      view.iconsView.updateIcons();
   }

   VerifiedListRow(MailIdentityInfoView view, int buttonId, int labelId, int rowId, int settingId) {
      view.super(buttonId, labelId, rowId, settingId);
      this.view = view;
   }
}
