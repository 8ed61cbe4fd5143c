/*
 * Shows a two-button choice dialog whose message and button labels come from string resource ids,
 * and reports the pressed button to an OptionDialogListener. createInstance stores the three ids
 * in the arguments bundle. onCreateView resolves them with getString and wires the buttons. Each
 * button dismisses the dialog before calling its listener method. With no listener set, the button
 * instead records the choice and the three texts in Crashlytics.
 */
package com.jaltatec.cardstorage.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.crashlytics.android.Crashlytics;
import com.jaltatec.cardstorage.R;

public class SelectOptionDialog extends SherlockDialogFragment {

    public static final String tag = SelectOptionDialog.class.getSimpleName();

    private static final String ATTR_MESSAGE = "message";
    private static final String ATTR_OPTION_ONE_TITLE = "option_one";
    private static final String ATTR_OPTION_TWO_TITLE = "option_two";

    /**
     * Not stored in the arguments bundle; it is set only through setOptionDialogListener and may
     * be null, which both click handlers check.
     */
    private OptionDialogListener optionDialogListener;

    /**
     * Each argument must be a valid string resource id, since onCreateView passes each one to
     * getString. An instance made without this factory has no arguments bundle to read.
     */
    public static SelectOptionDialog createInstance(int message, int optionOneTitle, int optionTwoTitle){
        Bundle bundle = new Bundle();
        bundle.putInt(ATTR_MESSAGE, message);
        bundle.putInt(ATTR_OPTION_ONE_TITLE, optionOneTitle);
        bundle.putInt(ATTR_OPTION_TWO_TITLE, optionTwoTitle);

        SelectOptionDialog dialog = new SelectOptionDialog();
        dialog.setArguments(bundle);

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle arguments = getArguments();
        final String message = getString(arguments.getInt(ATTR_MESSAGE));
        final String optionOne = getString(arguments.getInt(ATTR_OPTION_ONE_TITLE));
        final String optionTwo = getString(arguments.getInt(ATTR_OPTION_TWO_TITLE));

        // Inflated without a parent, so the layout parameters on the XML root are not applied; the
        // dialog window hosts the returned view.
        View view = inflater.inflate(R.layout.select_action_dialog, null);

        TextView lblMessage = (TextView) view.findViewById(R.id.lblSelectActionDialogText);
        lblMessage.setText(message);

        Button btnOptionOne = (Button) view.findViewById(R.id.btnSelectActionOptionOne);
        btnOptionOne.setText(optionOne);
        btnOptionOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed whether or not a listener exists.
                dismiss();
                if (optionDialogListener != null) {
                    optionDialogListener.optionOneSelected();
                } else {
                    // The keys record which option was pressed plus the resolved texts, so a press
                    // with no listener can be traced to the dialog that showed it.
                    Crashlytics.setString("option selected", "one");
                    Crashlytics.setString("dialog message", message);
                    Crashlytics.setString("option one", optionOne);
                    Crashlytics.setString("option two", optionTwo);
                    Crashlytics.log("SelectOptionDialog error");
                }
            }
        });

        Button btnOptionTwo = (Button) view.findViewById(R.id.btnSelectActionOptionTwo);
        btnOptionTwo.setText(optionTwo);
        btnOptionTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (optionDialogListener != null) {
                    optionDialogListener.optionTwoSelected();
                } else {
                    Crashlytics.setString("option selected", "two");
                    Crashlytics.setString("dialog message", message);
                    Crashlytics.setString("option one", optionOne);
                    Crashlytics.setString("option two", optionTwo);
                    Crashlytics.log("SelectOptionDialog error");
                }
            }
        });



        return view;
    }

    public void setOptionDialogListener(OptionDialogListener optionDialogListener) {
        this.optionDialogListener = optionDialogListener;
    }

    /**
     * Gets one call per button press: optionOneSelected for the first button and optionTwoSelected
     * for the second.
     */
    public interface OptionDialogListener {
        public void optionOneSelected();
        public void optionTwoSelected();
    }
}
