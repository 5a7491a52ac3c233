/*
 * Runs the second sign-up step. It gathers gender, handedness, unit system, birthday, height and
 * weight into an Account created in onAttach, and passes that Account to the host once birthday,
 * height and weight are all set. The radio groups write into the Account through one shared
 * listener, and the birthday comes from a single DatePickerDialog built in onCreateView. Height
 * and weight share one NumberPicker whose user changes are parked in mNumberTmpStorage until a
 * dialog's OK handler converts and stores them. Height and weight are stored in centimetres and
 * kilograms; in imperial mode the last inches and pounds are kept apart for display and as picker
 * start values, and changing units clears both.
 */
package com.lanralio.freebee.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.dao.Account;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SignUpStage2Fragment extends Fragment {

    private OnFragmentInteractionListener mActivityCallback;

    /**
     * Locale short-date formatter built in onCreateView, used to label the birthday button.
     */
    private DateTimeFormatter mDateFormatter;

    private String mHeightTitle;

    private String mWeightTitle;

    private Account mNewAccount;

    /**
     * Seeded to 1 January 1990 as the dialog's first date, reset from the saved birthday each time
     * the picker opens, and reused by mBirthdayPickerCallback to build the chosen Date.
     */
    private Calendar mCalendar = Calendar.getInstance();

    private DatePickerDialog mBirthdayPickerDialog;

    /**
     * One inflated layout serves as content for height and weight dialogs, and
     * propertyFieldsOnClick replaces it when it still has a parent from an earlier dialog.
     */
    private View mNumberPickerLayout;

    private NumberPicker mNumberPickerView;

    /**
     * Holds the picker's start value, then each value the user scrolls to; the OK handlers read
     * it, so confirming without scrolling stores the start value. It must be preset because
     * NumberPicker.setValue does not notify the change listener.
     */
    private int mNumberTmpStorage = 0;

    /**
     * This and the next field record the kilogram weight and centimetre height last opened or
     * confirmed; both are zeroed on a unit change.
     */
    private int mNumberTmpStorageW = 0;

    private int mNumberTmpStorageH = 0;

    /**
     * True means centimetres and kilograms; set by the unit radio group and read for picker
     * ranges, labels and conversion.
     */
    private boolean isKG = true;

    /**
     * Labels for 48 to 91 inches at index inches minus 48, filled in onCreateView; the length 44
     * is exactly that range.
     */
    private String[] displayInches = new String[44];

    /**
     * Last confirmed height in inches and the imperial picker's start value; 67 shows as 5'7 and
     * is restored on every unit change.
     */
    private int heightInches = 67;

    /**
     * Last confirmed weight in pounds, used the same way; it starts at 133 and is reset to 133.
     */
    private int weightPounds = 133;

    public static SignUpStage2Fragment newInstance() {
        return new SignUpStage2Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_up_stage2, container, false);
        // Must come before the listener setup below, since the view fields are null until
        // injected.
        ButterKnife.inject(this, rootView);

        // radio buttons initializing;
        SegButtonsOnCheckedChanged radioGrpOnChecked = new SegButtonsOnCheckedChanged();
        // One listener serves all three groups and dispatches on the group id.
        mSegButGender.setOnCheckedChangeListener(radioGrpOnChecked);
        mSegButHand.setOnCheckedChangeListener(radioGrpOnChecked);
        mSegButUnit.setOnCheckedChangeListener(radioGrpOnChecked);

        // properties button initializing;
        Locale curLocale = getResources().getConfiguration().locale;
        mDateFormatter = DateTimeFormat.shortDate().withLocale(curLocale);
        mHeightTitle = getString(R.string.height);
        mWeightTitle = getString(R.string.weight);

        // initialize datepicker;
        mCalendar.set(1990, 0, 1);
        // The 0 passed above is January, as Calendar months start at zero, so the dialog opens on
        // 1 January 1990.
        mBirthdayPickerDialog = new DatePickerDialog(
                getActivity(), mBirthdayPickerCallback,
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH)
        );
        // Selectable birthdays run from 1 January 1930 to the moment this view is created.
        mBirthdayPickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        Calendar earliestBirthday = Calendar.getInstance();
        earliestBirthday.set(1930, 0, 1);
        mBirthdayPickerDialog.getDatePicker().setMinDate(earliestBirthday.getTime().getTime());

        // initialize string array feet;
        int startInch = 48;
        int endInch = 91;
        // Fills indices 0 to 43 as feet, apostrophe, inches: 67 gives 67 / 12 = 5 and 67 % 12 = 7,
        // so 5'7. Inches are not padded, so 60 gives 5'0.
        for (int i = startInch; i <= endInch; i++) {
            displayInches[i - startInch] = i / 12  + "'" + i % 12;
        }

        // initialize number picker;
        initNumberPickerView();

        // initialize man & left options;
        mNewAccount.setIsMale(true);
        // With its neighbours this sets male, left-handed and metric units. The radio listener
        // fires only on later changes, so these hold until the user picks otherwise, and a
        // recreated view sets them again.
        mNewAccount.setIsRightHandedness(false);
        mNewAccount.setLengthUnit(Common.AccountTableDefault.UNIT_METER);
        mNewAccount.setWeightUnit(Common.AccountTableDefault.UNIT_KG);

        // Return the View so that it can be inflated
        return rootView;
    }



    @OnClick(R.id.but_moving)
    public void movingNextOnClick() {
        // Gender, handedness and units always hold values from onCreateView, so only these three
        // fields can still be unset; the null OK listener just dismisses the notice.
        if (mNewAccount.getWeight() == null ||
            mNewAccount.getHeight() == null ||
            mNewAccount.getBirthday() == null) {

            new AlertDialog.Builder(getActivity())
                    .setTitle(getText(R.string.notice))
                    .setMessage(R.string.needed_data)
                    .setPositiveButton(getText(R.string.confirm), null)
                    .show();
        } else {
            mActivityCallback.onStageTwoFinish(mNewAccount);
        }
    }

    private void initNumberPickerView() {
        // A null parent leaves the layout free to become a dialog's content; the listener copies
        // each change the user makes into mNumberTmpStorage.
        mNumberPickerLayout = getActivity().getLayoutInflater().inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker) mNumberPickerLayout.findViewById(R.id.view_number_picker);
        mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                mNumberTmpStorage = newVal;
            }
        });
    }

    @OnClick({R.id.but_picker_date_of_birth, R.id.but_picker_height, R.id.but_picker_weight})
    protected void propertyFieldsOnClick(View butView) {
        switch (butView.getId()) {

            case R.id.but_picker_date_of_birth:
                // Reopening shows the saved birthday; before one is chosen, mCalendar keeps its
                // last date, starting at 1 January 1990.
                if (mNewAccount.getBirthday() != null) mCalendar.setTime(mNewAccount.getBirthday());
                mBirthdayPickerDialog.updateDate(
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH)
                );
                mBirthdayPickerDialog.show();
                break;

            case R.id.but_picker_height:
                int defaultHeight = 170; // cm;
                int heightPicked; // cm;
                int maxHeight = 230; // cm;
                int minHeight = 120; // cm;

                // A missing or negative height starts the picker at 170 cm.
                if (mNewAccount.getHeight() == null || mNewAccount.getHeight() < 0) {
                    mNumberTmpStorage = defaultHeight;
                } else {
                    mNumberTmpStorage = mNewAccount.getHeight();
                }
                heightPicked = mNumberTmpStorage;
                mNumberTmpStorageH = heightPicked;
                // A content view stays attached to its earlier dialog after dismissal, and a view
                // with a parent cannot be added to another, so a fresh layout and picker are
                // inflated then.
                if (mNumberPickerLayout == null ||
                        mNumberPickerView == null ||
                        mNumberPickerLayout.getParent() != null) {
                    initNumberPickerView();
                }
                // Imperial mode switches to the 48 to 91 inch range and starts from heightInches,
                // overriding the centimetre start value.
                if (!isKG) {
                    maxHeight = 91; // inch;
                    minHeight = 48;
                    mNumberTmpStorage = heightInches;
                    mNumberPickerView.setDisplayedValues(displayInches);
                } else {
                    // Clearing the labels matters for a reused picker: with range 120 to 230 it
                    // would index the 44 inch labels by value minus minimum, up to 110.
                    mNumberPickerView.setDisplayedValues(null);
                }
                // The range is set before the value because NumberPicker clamps the value to its
                // current bounds.
                mNumberPickerView.setMinValue(minHeight);
                mNumberPickerView.setMaxValue(maxHeight);
                if (!isKG) {
                    mNumberPickerView.setValue(heightInches);
                } else {
                    mNumberPickerView.setValue(heightPicked);
                }

                new AlertDialog.Builder(getActivity())
                        .setView(mNumberPickerLayout)
                        .setTitle(mHeightTitle)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Example: 67 in × 2.54 = 170.18, truncated to 170 cm. Over 48 to
                                // 91 inches the results run 121 to 231, so only 91 is clamped, to
                                // 230.
                                int res = mNumberTmpStorage;
                                if (!isKG) {
                                    heightInches = res;
                                    res = (int) (res * 2.54f);
                                    if (res > 230) res = 230;
                                    else if (res < 120) res = 120;
                                }
                                mNewAccount.setHeight(res);
                                if (!isKG) {
                                    // The label comes from the inch table, so 67 uses index 19 and
                                    // shows 5'7; metric shows the centimetre number.
                                    mButHeight.setText(displayInches[heightInches - 48]);
                                } else {
                                    mButHeight.setText(mNumberTmpStorage + "");
                                }
                                mNumberTmpStorageH = res;
                            }
                        })
                        .setNegativeButton(R.string.cancel, mOnCancelListener)
                        .create().show();
                break;

            case R.id.but_picker_weight:
                int defaultWeight = 60; //kg
                int weightPicked; // kg;
                int maxWeight = 150; // kg;
                int minWeight = 20; // kg;

                if (mNewAccount.getWeight() == null || mNewAccount.getWeight() < 0) {
                    mNumberTmpStorage = defaultWeight;
                } else {
                    mNumberTmpStorage = mNewAccount.getWeight();
                }
                weightPicked = mNumberTmpStorage;
                mNumberTmpStorageW = weightPicked;
                if (mNumberPickerLayout == null ||
                        mNumberPickerView == null ||
                        mNumberPickerLayout.getParent() != null) {
                    initNumberPickerView();
                }
                // Imperial mode uses 44 to 333 lb as plain numbers, starting from weightPounds.
                if (!isKG) {
                    maxWeight = 333; // lbs;
                    minWeight = 44;
                    mNumberTmpStorage = weightPounds;
                }
                mNumberPickerView.setMinValue(minWeight);
                mNumberPickerView.setMaxValue(maxWeight);
                if (!isKG) {
                    mNumberPickerView.setValue(weightPounds);
                } else {
                    mNumberPickerView.setValue(weightPicked);
                }

                new AlertDialog.Builder(getActivity())
                        .setView(mNumberPickerLayout)
                        .setTitle(mWeightTitle)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int res = mNumberTmpStorage;
                                if (!isKG) { // lbs to kg;
                                    weightPounds = res;
                                    // Example: 133 lb × 0.45 = 59.85, truncated to 59 kg; 44 lb
                                    // gives 19 and is clamped to 20, while 333 lb gives 149 and
                                    // stays.
                                    res = (int) (res * 0.45);
                                    if (res > 150) res = 150;
                                    else if (res < 20) res = 20;
                                }
                                mNewAccount.setWeight(res);
                                if (!isKG) { // show lbs;
                                    // The button shows pounds while the Account keeps kilograms.
                                    mButWeight.setText(weightPounds + "");
                                } else {
                                    mButWeight.setText(res + "");
                                }
                                mNumberTmpStorageW = res;
                            }
                        })
                        .setNegativeButton(R.string.cancel, mOnCancelListener)
                        .create().show();
                break;
        }
    }

    /**
     * Shared by both number dialogs. Cancel leaves the Account untouched, and any value scrolled
     * into mNumberTmpStorage is replaced when a picker next opens.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * Switches first on the group id, then on the checked button id; any other id, such as the -1
     * a cleared group reports, changes nothing.
     */
    private class SegButtonsOnCheckedChanged implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (radioGroup.getId()) {

                case R.id.seg_button_gender:
                    switch (i) {
                        case R.id.but_male:
                            mNewAccount.setIsMale(true);
                            break;
                        case R.id.but_female:
                            mNewAccount.setIsMale(false);
                            break;
                    }
                    break;
                case R.id.seg_button_hand:
                    switch (i) {
                        case R.id.but_left:
                            mNewAccount.setIsRightHandedness(false);
                            break;
                        case R.id.but_right:
                            mNewAccount.setIsRightHandedness(true);
                            break;
                    }
                    break;
                case R.id.seg_button_unit:
                    switch (i) {
                        // Both unit choices clear height and weight from the Account, put the
                        // prompts back on the buttons and restore 67 inches and 133 pounds. A
                        // value picked in one system never carries into the other, and
                        // movingNextOnClick refuses until both are picked again.
                        case R.id.but_meter_kg:
                            isKG = true;
                            mButHeight.setText("");
                            mButWeight.setText("");
                            mButHeight.setText(R.string.how_tall);
                            mButWeight.setText(R.string.how_heavy);
                            mNewAccount.setHeight(null);
                            mNewAccount.setWeight(null);
                            weightPounds = 133;
                            heightInches = 67;
                            mNumberTmpStorageH = mNumberTmpStorageW = mNumberTmpStorage = 0;
                            mNewAccount.setLengthUnit(Common.AccountTableDefault.UNIT_METER);
                            mNewAccount.setWeightUnit(Common.AccountTableDefault.UNIT_KG);
                            break;
                        case R.id.but_feet_lbs:
                            isKG = false;
                            mButHeight.setText(R.string.how_tall);
                            mButWeight.setText(R.string.how_heavy);
                            mNewAccount.setHeight(null);
                            mNewAccount.setWeight(null);
                            weightPounds = 133;
                            heightInches = 67;
                            mNumberTmpStorageH = mNumberTmpStorageW = mNumberTmpStorage = 0;
                            mNewAccount.setLengthUnit(Common.AccountTableDefault.UNIT_FEET);
                            mNewAccount.setWeightUnit(Common.AccountTableDefault.UNIT_LBS);
                            break;
                    }
                    break;
            }
        }
    }

    private final DatePickerDialog.OnDateSetListener mBirthdayPickerCallback
            = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // update birthday both data and UI;
            mCalendar.set(year, monthOfYear, dayOfMonth);
            // Setting year, month and day leaves the time fields alone, so the Date keeps the time
            // of day mCalendar had when created, not midnight.
            Date birthDate = mCalendar.getTime();
            mNewAccount.setBirthday(birthDate);
            mButBirthday.setText(mDateFormatter.print(birthDate.getTime()));
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host lacking the interface fails here with a message naming the activity.
            mActivityCallback = (OnFragmentInteractionListener) activity;
            mActivityCallback.getNewAccountId();
            mNewAccount = Common.AccountTableDefault.newInstance();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivityCallback = null;
    }

    @InjectView(R.id.seg_button_gender)
    RadioGroup mSegButGender;

    @InjectView(R.id.seg_button_hand)
    RadioGroup mSegButHand;

    @InjectView(R.id.seg_button_unit)
    RadioGroup mSegButUnit;

    @InjectView(R.id.but_picker_date_of_birth)
    Button mButBirthday;

    @InjectView(R.id.but_picker_height)
    TextView mButHeight;

    @InjectView(R.id.but_picker_weight)
    Button mButWeight;


    /**
     * Host contract: onStageTwoFinish receives the completed Account, and getNewAccountId is
     * called once during onAttach.
     */
    public interface OnFragmentInteractionListener {
        public void onStageTwoFinish(Account newAccount);
        public long getNewAccountId();
    }
}
