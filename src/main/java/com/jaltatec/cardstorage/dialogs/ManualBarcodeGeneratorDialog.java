/*
 * Lets the user type a barcode value, renders it in the formats BarcodeHelper generates, and hands
 * the one they tap back to the card-creation fragment. A tap on Generate hides the keyboard, turns
 * off list selection, shows a progress dialog and asks BarcodeHelper for barcodes. The listener
 * then fills the list and turns selection back on. Picking an item closes the dialog and passes
 * that barcode on. The views and the progress dialog are built in onCreateView and used by both
 * listeners, so they must exist before either runs.
 */
package com.jaltatec.cardstorage.dialogs;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.adapters.BarcodeExampleAdapter;
import com.jaltatec.cardstorage.fragments.CreateCardFragment;
import com.jaltatec.cardstorage.util.Barcode;
import com.jaltatec.cardstorage.util.BarcodeHelper;

import java.util.Collections;
import java.util.List;

public class ManualBarcodeGeneratorDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public static final String tag = ManualBarcodeGeneratorDialog.class.getSimpleName();

    private EditText mBarcodeNumber;

    private ListView mBarcodeExamplesList;

    private ProgressDialog mProgressDialog;

    private TextView mTextSelectBarcodeHint;
    private TextView mTextCreateBarcodeHint;

    /**
     * Must be set via setCreateCardFragment before the user taps Generate or picks an item; both
     * paths dereference it without a null check.
     */
    private CreateCardFragment mCreateCardFragment;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The no-title feature is requested on the dialog's window while building the view,
        // because window features have to be requested before content is attached.
        final Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.barcode_dialog_background));

        final View view = inflater.inflate(R.layout.manual_barcode_creation_fragment, container, false);

        mBarcodeNumber = (EditText) view.findViewById(R.id.txtBarcodeNumber);
        mBarcodeExamplesList = (ListView) view.findViewById(R.id.listBarcodeExamples);
        mTextSelectBarcodeHint = (TextView) view.findViewById(R.id.lblSelectAppropriateBarcodeHint);
        mTextCreateBarcodeHint = (TextView) view.findViewById(R.id.lblCreateBarcodeHint);

        // A new progress dialog is made each time the view is built; it is shown on each Generate
        // tap and dismissed when the listener delivers results.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getString(R.string.progress_generating));

        final Button btnGenerateBarcode = (Button) view.findViewById(R.id.btnGenerateBarcode);
        btnGenerateBarcode.setOnClickListener(clickListener);

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clicks arrive on the UI thread, so runOnUiThread runs this body at once.
                        // The value is trimmed, so leading and trailing spaces never reach the
                        // generator.
                        final String barcodeValue = mBarcodeNumber.getText().toString().trim();

                        mCreateCardFragment.closeSoftPanel(mBarcodeNumber);

                        // Item clicks stay off until new results arrive, so a row from an earlier
                        // list can't be picked while generation runs.
                        mBarcodeExamplesList.setOnItemClickListener(null);

                        mProgressDialog.show();
                        BarcodeHelper.generateAllSupportedBarcodes(barcodeValue, getResources().getDisplayMetrics(), barcodeListener);
                    }
                });
            }
        }
    };

    /**
     * The UI work is posted to the UI thread, so it runs there whichever thread calls back. With
     * no activity attached, nothing is updated.
     */
    private BarcodeHelper.BarcodeListener barcodeListener = new BarcodeHelper.BarcodeListener() {
        @Override
        public void onBarcodeCreated(final List<Barcode> barcodes) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        // Once a list exists, the create prompt is swapped for the select prompt.
                        mTextSelectBarcodeHint.setVisibility(View.VISIBLE);
                        mTextCreateBarcodeHint.setVisibility(View.GONE);
                        mBarcodeExamplesList.setAdapter(new BarcodeExampleAdapter(barcodes));
                        mBarcodeExamplesList.setOnItemClickListener(ManualBarcodeGeneratorDialog.this);
                    }
                });
            }
        }
    };

    /**
     * Dismisses first, then reads the tapped Barcode from the adapter and wraps it in a singleton
     * list, since the fragment's onBarcodeCreated takes a list.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();

        final Barcode barcode = (Barcode) parent.getItemAtPosition(position);
        mCreateCardFragment.onBarcodeCreated(Collections.singletonList(barcode));
    }

    public void setCreateCardFragment(CreateCardFragment createCardFragment) {
        this.mCreateCardFragment = createCardFragment;
    }
}
