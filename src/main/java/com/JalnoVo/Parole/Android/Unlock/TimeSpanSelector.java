/*
 * Links a ValueSelector to the stored lock time. The selector works in steps of a UnitConverter,
 * while the setting holds the amount, which the class comment gives as seconds. The constructor
 * converts the stored amount to a step, the hint converts each step back to text with a unit, and
 * saveValue stores the amount for the current step. bindActualValue adds a live display of the
 * time an AutoLock has left.
 */
package com.JalnoVo.Parole.Android.Unlock;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.TimeUnits;
import com.JalnoVo.Video.R;

import util.core.tools.UnitConverter;

/**
 * binds a value selector to a time span setting, stored in seconds.
 * The hint shows the value with a fitting time unit.
 */
public class TimeSpanSelector {

    private ValueSelector selector;
    private UnitConverter units;

    public TimeSpanSelector(ValueSelector input) {
        selector = input;
        units = new UnitConverter(TimeUnits.SCALE, selector.getContext().getResources().getStringArray(R.array.unitsZeit));

        selector.setHintProvider(new ValueSelector.HintFormatter() {
            @Override
            public String format(float value) {
                return units.forStep(value).toString();
            }
        });

        float setting = ParoleSettings.instance.paroleTime.getValue();
        // Zero or a negative stored value falls back to ParoleSettings.defaultParoleTime.
        if ( setting<=0 )
            setting = ParoleSettings.defaultParoleTime;
        setting = units.forAmount(setting).step;
        selector.setValue(setting);
    }

    public int getValueMillis() {
        // An amount of 90 gives 90000. Amounts above about 2147484 saturate at Integer.MAX_VALUE,
        // because Java clamps float-to-int casts.
        return (int)(units.forStep(selector.getValue()).amount*1000f);
    }

    public float getValue() {
        return units.forStep(selector.getValue()).amount;
    }

    public void bindActualValue(final AutoLock source) {
        // Without an AutoLock the live value is set once to 0 and no provider is installed.
        if ( source==null ) {
            selector.setIstValue(0f);
            return;
        }

        selector.setIstValueProvider(new ValueSelector.IstProvider() {
            @Override
            public ValueSelector.IstSample getSample() {
                // Integer division drops the fraction before the cast, so 2500 ms left counts as
                // 2.
                float remaining = (float)(source.getRemainingMillis()/1000L);
                if ( remaining<=0 )
                    return new ValueSelector.IstSample(0,0,false);
                UnitConverter.Conversion c = units.forAmount(remaining);
                // Positive steps are shown directly. When forAmount yields step 0 or less,
                // refineStep gives a finer position, which is clamped at 0 and flagged true in the
                // sample.
                if ( c.step>0 )
                    return new ValueSelector.IstSample(c.step, 1000, false);
                float ist = units.refineStep(c.step);
                if ( ist<0 )
                    ist = 0f;
                return new ValueSelector.IstSample(ist, ist>0 ? 150: 0, true);
            }
        });
    }



    public void saveValue() {
        // Stores the amount rather than the step, which is why the constructor converts back with
        // forAmount.
        UnitConverter.Conversion now = units.forStep(selector.getValue());
        ParoleSettings.instance.paroleTime.setValue(now.amount);
    }

    public void setSelectorVisibility(int visibility) {
        selector.setVisibility(visibility);
    }
}
