/*
 * Inflates konto_guthaben_view into a parent for one Tag2 balance and fills it once from the
 * balance and its product: name, volume, dedication, modified and start dates, usage and expiry.
 * The start time decides whether the balance counts as started. Together with the product's days
 * and volume, it decides whether the balance is used up, which sets the background drawable level.
 * A RelativeTimeFormatter bound to the modified-date view rewrites that date through
 * updateModifiedDate and also formats the start and expiry dates.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.hydrate.Timestamp;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Parole.Tag2;
import com.JalnoVo.Video.R;
import util.core.FileSizeFormatter;
import util.core.StringUtils;

/**
 * Zeigt ein Guthaben an, eingepackt in einem {@link Tag2}-Objekt.
 * 
 * @see Tag2
 */
public class BalanceView {
    public final Tag2 account;
    private View      rootView;
    private TextView  modifiedDateView;
    private RelativeTimeFormatter dateFormatter;

    /**
     * With a null balance nothing is inflated and rootView stays null; otherwise the parent's
     * context is cast to Activity directly, so it has to be one.
     */
    public BalanceView(Tag2 balance, ViewGroup parent) {
        account = balance;
        if (balance == null) return;
        final Activity activity = (Activity) parent.getContext();
        if (activity == null) return;
        
        final LayoutInflater inflater = activity.getLayoutInflater();
        rootView = inflater.inflate(R.layout.konto_guthaben_view, parent, false);
        parent.addView(rootView);

        final Tag2.Product product  = balance.getProduct();
        
        final TextView volumenView  = (TextView)rootView.findViewById(R.id.kg_volumen);
        final TextView widmungView  = (TextView)rootView.findViewById(R.id.kg_widmung);
        final TextView infoView     = (TextView)rootView.findViewById(R.id.kg_widmungLabel);
        // Without a product the volume shows "?" and the dedication value is hidden.
        if (product == null) {
            volumenView.setText("?");
            widmungView.setVisibility(View.GONE);
        } else {
            // An empty product name leaves the layout's default text in place.
            if (!StringUtils.isEmpty(product.name)) {
                final TextView pnameView  = (TextView)rootView.findViewById(R.id.kg_produktName);
                pnameView.setText(product.name);
            }
            volumenView.setText(FileSizeFormatter.format(product.volume));
            // An empty dedication hides both the value and its label.
            if (!StringUtils.isEmpty(product.dedication)) {
                widmungView.setText(product.dedication);
            } else {
                widmungView.setVisibility(View.GONE);
                infoView.setVisibility(View.GONE);
            }
        }

        modifiedDateView = (TextView)rootView.findViewById(R.id.kg_modiDatum);
        // onUpdate rewrites the modified date; the same formatter formats the start and expiry
        // dates once.
        dateFormatter    = new RelativeTimeFormatter(modifiedDateView, 33) {
            @Override
            protected void onUpdate() {
                updateModifiedDate();
            }
        };
        updateModifiedDate();

        // LABEL_MOD_DATUM entsprechend anpassen
        final TextView startdatumView = (TextView)rootView.findViewById(R.id.kg_started);
        final TextView labelView      = (TextView)rootView.findViewById(R.id.kg_modiDatumLabel);
        // Started means a non-null, non-zero start time; only then is the start date filled and
        // the label switched to kg_modiDatumLabelActiv.
        boolean on = !Timestamp.isNullOrZero(balance.getStartTime());
        if (on) {
            startdatumView.setText(dateFormatter.format(balance.getStartTime().getMillis()));
            labelView.setText(R.string.kg_modiDatumLabelActiv);
        }
        
        final TextView verbrauchView  = (TextView)rootView.findViewById(R.id.kg_verbrauch);
        final TextView vLabelView     = (TextView)rootView.findViewById(R.id.kg_verbrauchLabel);
        long verbrauch = balance.getUsage();
        boolean isEmpty = false;
        Timestamp expiredTime = null;
        // Example: with 30 days the expiry is the start plus 2,592,000,000 ms, and if that lies
        // before now the balance counts as empty.
        if (on && product != null && product.days>0) {
            // Laufzeit in Tagen -> Millisekunden
            expiredTime = balance.getStartTime().plusMillis(product.days*86400000L);
            if (expiredTime.isBefore(Timestamp.now())) {
                isEmpty = true;
            }
        }
        // The volume check only runs if the balance has not already expired; a volume of 0 or less
        // never marks it empty. Volume 100 with usage 150 marks it empty.
        if (!isEmpty && product != null) {
            isEmpty = product.volume>0 && verbrauch>product.volume;
        }
        // Hintergrund-Level: 0 = verbraucht oder abgelaufen, 1 = in Gebrauch, 2 = unbenutzt
        if (verbrauch>0 || on) {
            // Shown when there is usage or the balance started; e.g. usage 150 over volume 100
            // gives level 0, and neither usage nor start gives level 2 with the usage row hidden.
            verbrauchView.setText(FileSizeFormatter.format(verbrauch));
            rootView.getBackground().setLevel(isEmpty ? 0 : 1);
        } else {
            verbrauchView.setVisibility(View.GONE);
            vLabelView.setVisibility(View.GONE);
            rootView.getBackground().setLevel(2);
        }
        
        final TextView expiresView  = (TextView)rootView.findViewById(R.id.kg_expires);
        // An expiry exists only for a started balance whose product has days above 0; otherwise
        // the expiry row is hidden.
        if (expiredTime != null) {
            expiresView.setText(dateFormatter.format(expiredTime.getMillis()));
        } else {
            final TextView labelView2 = (TextView)rootView.findViewById(R.id.kg_expiresLabel);
            labelView2.setVisibility(View.GONE);
            expiresView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Uses the balance field, so it needs a non-null balance; a null or zero modified time shows
     * "-".
     */
    private void updateModifiedDate() {
        if (Timestamp.isNullOrZero(account.getModifiedTime())) {
            modifiedDateView.setText("-");
        } else {
            modifiedDateView.setText(dateFormatter.format(account.getModifiedTime().getMillis()));
        }
    }
}
