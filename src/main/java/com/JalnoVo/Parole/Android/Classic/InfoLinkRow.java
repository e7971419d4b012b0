/*
 * Link row shown for credentials only: a picked node is stored with Credential.setInfoRef, while
 * the linked node displayed is read from the credential's getParent.
 */
package com.JalnoVo.Parole.Android.Classic;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;

    class InfoLinkRow extends KnotenPropertyControl.LinkRow {
        final KnotenPropertyControl control;

        InfoLinkRow(KnotenPropertyControl control, int labelRes, int zeileId, int labelId, int propId) {
            // The qualified super call binds this row to the control whose root view holds its
            // label and prop views.
            control.super(labelRes, zeileId, labelId, propId);
            this.control = control;
        }

        @Override
        public void setLinked(Knoten parent, Knoten linked) {
            // Any owner that is not a credential ignores both picks and removals.
            if (parent instanceof Credential) {
                ((Credential)parent).setInfoRef(linked);
            }
        }

        @Override
        public Knoten getLinked(Knoten parent) {
            if (parent instanceof Credential) {
                return ((Credential) parent).getParent();
            }
            return null;
        }

        @Override
        public boolean isApplicable() {
            return control.knoten instanceof Credential;
        }
    }
