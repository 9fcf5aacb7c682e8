/*
 * A preference that lets the user pick a float between a minimum and a maximum with a seek bar,
 * and saves each change. Constructors that receive attributes set the layout and read the bounds
 * from XML, and onSetInitialValue loads any saved value. onBindView then moves that value into the
 * seek bar's zero-based range, and onProgressChanged maps progress back and saves it. getSummary
 * inserts the saved value into the summary text.
 */
package com.obsarex.nature;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarPreferencePeriod extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";
	private static final String PREFERENCE_NS="http://schemas.android.com/apk/res/com.obsarex.nature";
	private static final String ATTR_DEFAULT_VALUE = "defaultValue";
	private static final String MYNS = "myns";

	private static final String ATTR_MIN_VALUE = "minValue3";
	private static final String ATTR_MAX_VALUE = "maxValue3";
	/**
	 * Static, so every instance shares this one value, and so does other code that reads it.
	 */
	public static float mCurrentValue;

	/** max default value */
	private static final float DEFAULT_MAX_VALUE = 40;
	private static final float DEFAULT_CURRENT_VALUE = 20;
	private static final float DEFAULT_MIN_VALUE = 10;

	/** max supported value */
	private float mMaxValue     = DEFAULT_MAX_VALUE;
	private final float mDefaultValue = DEFAULT_CURRENT_VALUE;
	private float mMinValue     = DEFAULT_MIN_VALUE;
	private SeekBar mSeekBar;
	private TextView mValueText;

	/**
	 * Skips initPreference, so the bounds stay at 10 and 40 and no custom layout is set.
	 */
	public SeekBarPreferencePeriod(Context context) {
		super(context);
	}

	public SeekBarPreferencePeriod(Context context, AttributeSet attrs) {
		super(context, attrs); 
		initPreference(context, attrs);
	}

	public SeekBarPreferencePeriod(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		initPreference(context, attrs);
	}

	private void initPreference(Context context, AttributeSet attrs) {
		setLayoutResource(R.layout.dialog_slider);
		setValuesFromXml(attrs);
		// The default until onSetInitialValue finds a saved value.
		mCurrentValue = mDefaultValue;
	}
	
	private void setValuesFromXml(AttributeSet attrs) {
        mMaxValue = attrs.getAttributeFloatValue(ANDROID_NS, "max", DEFAULT_MAX_VALUE);
        // The minimum is read from the app's namespace and falls back to 10 when absent.
        mMinValue = attrs.getAttributeFloatValue(PREFERENCE_NS, "min", DEFAULT_MIN_VALUE);
    }
	
	/**
	 * Returns the raw attribute text, or defaultValue when the attribute is absent.
	 */
	private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue) {
        String value = attrs.getAttributeValue(namespace, name);
        if (value == null)
            value = defaultValue;

        return value;
    }

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When nothing is restored, the default of 20 set in initPreference stays.
		if (restorePersistedValue)
			mCurrentValue = getPersistedFloat(mDefaultValue);
	}

	@Override 
	public void onBindView(View view) {
		// set min value
		TextView minValueText = view.findViewById(R.id.min_value);
        minValueText.setText("Low");

        // set max value
        TextView maxValueText = view.findViewById(R.id.max_value);
        maxValueText.setText("High");

        // setup Seek bar
        mSeekBar = view.findViewById(R.id.seek_bar);
        // The seek bar counts from zero, so its max is the span: with bounds 10 and 40 it is 30.
        // Fractional parts are truncated by the cast.
        mSeekBar.setMax((int) (mMaxValue-mMinValue));
        // A current value of 20 with minimum 10 gives progress 10.
        mSeekBar.setProgress((int) (mCurrentValue-mMinValue));
        mSeekBar.setOnSeekBarChangeListener(this);
	}


	@Override
	public CharSequence getSummary() {
        // The summary is used as a format string, so a pattern like %.0f shows the saved value,
        // for example 20.
        String summaryString = super.getSummary().toString();
        float value = getPersistedFloat(mDefaultValue);
        summaryString = String.format(summaryString, value );
        
        return summaryString;
    }

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		
		// Maps progress back to the real value by adding the minimum, so progress 0 is mMinValue.
		mCurrentValue = value + mMinValue;
		// Saves on every progress step, including while dragging, so no save is needed when
		// tracking stops.
		persistFloat(mCurrentValue);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {} 
}
