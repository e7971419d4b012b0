/*
 * Link row for a node's type: it displays the node resolved from getTypeRef, and for group nodes
 * only it stores a picked or removed link with setGroupRef.
 */
package com.JalnoVo.Parole.Android.Classic;

import app.hydrate.ObjectDomain;

import com.JalnoVo.Parole.GroupNode;
import com.JalnoVo.Parole.Knoten;

        class TypeLinkRow extends KnotenPropertyControl.LinkRow {
            final KnotenPropertyControl control;

            TypeLinkRow(KnotenPropertyControl control, int labelRes, int zeileId, int labelId, int propId) {
                // The qualified super call binds the row to the control whose root view holds its
                // views.
                control.super(labelRes, zeileId, labelId, propId);
                this.control = control;
            }

            @Override
            public void setLinked(Knoten parent, Knoten linked) {
                // Nodes that are not GroupNode ignore picks and removals.
                if (parent instanceof GroupNode) {
                    ((GroupNode)parent).setGroupRef(linked);
                }
            }

            @Override
            public Knoten getLinked(Knoten parent) {
                return ObjectDomain.resolve(parent.getTypeRef());
            }

            @Override
            public boolean isApplicable() {
                return control.knoten instanceof GroupNode;
            }
        }
