/*
 * Link row that connects a credential with a shared label to another credential. It reads the link
 * through Credential.getLinked and writes it through Credential.setLinked, and isApplicable keeps
 * the row hidden for every other node.
 */
package com.JalnoVo.Parole.Android.Classic;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;

        class IdentityLinkRow extends KnotenPropertyControl.LinkRow {
            final KnotenPropertyControl control;

            IdentityLinkRow(KnotenPropertyControl control, int labelRes, int zeileId, int labelId, int propId) {
                // LinkRow is an inner class of KnotenPropertyControl, so the qualified super call
                // supplies the enclosing control whose root view the row's views are looked up in.
                control.super(labelRes, zeileId, labelId, propId);
                this.control = control;
            }

            @Override
            public void setLinked(Knoten parent, Knoten linked) {
                // A write happens only when both nodes are credentials and the owner has a shared
                // label. A null linked value from the remove action is not a Credential, so
                // removal changes nothing here.
                if (parent instanceof Credential && linked instanceof Credential) {
                    Credential credential = (Credential) parent;
                    if (credential.hasSharedLabel()) {
                        credential.setLinked((Credential) linked);
                    }
                }
            }

            @Override
            public Knoten getLinked(Knoten parent) {
                if (parent instanceof Credential) {
                    return ((Credential)parent).getLinked();
                }
                return null;
            }

            @Override
            public boolean isApplicable() {
                return control.knoten instanceof Credential && ((Credential)control.knoten).hasSharedLabel();
            }
        }
