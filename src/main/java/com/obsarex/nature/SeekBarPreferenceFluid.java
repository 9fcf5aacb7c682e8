/*
 * Preference row with a seek bar labelled Weak to Strong. Bar progress p stands for the float p +
 * min. onBindView sets the bar from the current value, onProgressChanged maps progress back,
 * stores it and persists it, and getSummary formats the summary text with the persisted value.
 */
package com.obsarex.nature;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek-bar preference whose value sits in the static mCurrentValue; Background reads
 * SeekBarPreferencePeriod the same way. The value is saved as the bar moves and read back, or set
 * to the default 4, when the preference is built.
 */
public final class SeekBarPreferenceFluid extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";
    private static final String MYNS = "myns";
    private static final String ATTR_DEFAULT_VALUE= "defaultValue";
    private static final String ATTR_MAX_VALUE= "maxValue3";
    private static final String ATTR_MIN_VALUE= "minValue3";

    private static final String PREFERENCE_NS= "http://schemas.android.com/apk/res/com.obsarex.nature";

    private static final float DEFAULT_CURRENT_VALUE = 4;
    private static final float DEFAULT_MAX_VALUE = 5;
    private static final float DEFAULT_MIN_VALUE = 1;

    private SeekBar mSeekBar;
    private TextView mValueText;

    private final float mDefaultValue;
    private float mMaxValue;
    private float mMinValue;
    public static float mCurrentValue;

    public SeekBarPreferenceFluid(final Context context) {
        super(context);
        mDefaultValue = DEFAULT_CURRENT_VALUE;
        mMaxValue = DEFAULT_MAX_VALUE;
        mMinValue = DEFAULT_MIN_VALUE;
    }

    public SeekBarPreferenceFluid(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mDefaultValue = DEFAULT_CURRENT_VALUE;
        mMaxValue = DEFAULT_MAX_VALUE;
        mMinValue = DEFAULT_MIN_VALUE;
        initPreference(context, attrs);
    }

    public SeekBarPreferenceFluid(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mDefaultValue = DEFAULT_CURRENT_VALUE;
        mMaxValue = DEFAULT_MAX_VALUE;
        mMinValue = DEFAULT_MIN_VALUE;
        initPreference(context, attrs);
    }
    private void initPreference(Context context, final AttributeSet attrs) {
        setLayoutResource(R.layout.greendialog_slider);
        setValuesFromXml(attrs);
        // Every construction from XML resets the static to 4. onSetInitialValue then replaces it
        // with the persisted value when one is restored.
        mCurrentValue = mDefaultValue;
    }
    private void setValuesFromXml(AttributeSet attrs){
        // Max is read from the android namespace and min from the app's.
        mMaxValue = attrs.getAttributeFloatValue(ANDROID_NS, "max", DEFAULT_MAX_VALUE);
        mMinValue = attrs.getAttributeFloatValue(PREFERENCE_NS, "min", DEFAULT_MIN_VALUE);
    }
    private String getAttributeStringValue(final AttributeSet attrs, 
        final String namespace, final String name, final String defaultValue) {
        // Returns the attribute's raw string, or defaultValue when the attribute is absent.
        String value = attrs.getAttributeValue(namespace, name);
        if (value == null)
            value = defaultValue;
        return value;
    }
    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
        // When no persisted value is restored, mCurrentValue keeps the 4 set in initPreference.
        if (restorePersistedValue)
            mCurrentValue = getPersistedFloat(mDefaultValue);
    }

    @Override
    public void onBindView(View view)
    {
        ((TextView) view.findViewById(R.id.min_value)).setText("Weak");
        ((TextView) view.findViewById(R.id.max_value)).setText("Strong");

        mSeekBar = view.findViewById(R.id.seek_bar);
        // With min 1 and max 5, the bar runs 0..4, and a current value of 4 shows as progress 3. A
        // fractional span is truncated, so 5 − 1.5 gives 3.
        mSeekBar.setMax((int) (mMaxValue- mMinValue));
        mSeekBar.setProgress((int) (mCurrentValue - mMinValue));
        mSeekBar.setOnSeekBarChangeListener(this);
    }


   @Override
   public CharSequence getSummary() {
       String summary = super.getSummary().toString();
       float value = getPersistedFloat(DEFAULT_CURRENT_VALUE);
       // The summary text is used as a format string, so a placeholder such as %.0f shows the
       // persisted value, for example 4.
       return String.format(summary, value);
   }

    @Override
    public void onProgressChanged(final SeekBar seek, final int value, final boolean fromTouch) {
        // Progress 0 stores 1.0 and progress 4 stores 5.0 with the defaults. It is saved on each
        // change, including changes made in code, not only on release.
        mCurrentValue = value+ mMinValue;
        persistFloat(mCurrentValue);
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener. Since onProgressChanged already saves the
     * value, nothing happens when a drag starts or stops.
     */
    @Override
    public void onStartTrackingTouch(final SeekBar seek) {
    }
    @Override
    public void onStopTrackingTouch(final SeekBar seek) {
    }
}
