/*
 * Builds the conversion options screen and hands its option views to the shared ConverterApp,
 * taken from the application context. onCreateView picks the layout from the static converter
 * type. "ebook" gets target-device and output-format spinners. "vector" and "image" get a format
 * spinner. Any other type, or none, hides the format spinner, and a non-null type also sets a
 * fixed output format. Spinner choices are written back to the app as they change, and a saved
 * format or target is preselected when the list holds it. The convert button is enabled only while
 * the app's URI list is non-empty, and the buy button is hidden for pro users and refreshed on
 * each "fragmentmain" broadcast.
 */
package com.drarivio.ebookconverter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarivio.imageconverter.R;

public class ConvertFragment extends Fragment {
    private ConverterApp converterApp;
    /**
     * Items of the format spinner now shown. The spinner listener indexes this array by position,
     * so it is replaced whenever a new adapter is built in onCreateView.
     */
    private String[] formatNames;
    /**
     * Set only for the "ebook" type, in the same order as the target spinner's adapter.
     */
    private String[] targetNames;
    /**
     * Assigned in onCreateView. updateBuyButton and setConvertToLayoutVisible read it, so they
     * need a created view.
     */
    private View rootView;
    private Button convertButton;
    private Button resizeButton;
    private Button configureImageButton;
    private CheckBox pageRangeCheck;
    /**
     * Built in onCreate and unregistered in onDestroy on the same activity.
     */
    private BroadcastReceiver refreshReceiver;

    private void setConvertToLayoutVisible(boolean visible) {
        LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.LayoutConvertTo);
        // GONE rather than INVISIBLE, so a hidden row takes no space in the layout.
        linearLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on each resume because the URI list can change while the fragment is off
        // screen: an empty list disables converting, any entry enables it.
        this.convertButton.setEnabled(this.converterApp.getUriList().size() > 0);
        // updateBuyButton dereferences rootView, so it runs only once the view and the app are
        // both set.
        if (this.rootView != null && this.converterApp != null) {
            updateBuyButton();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.convertButton.setEnabled(this.converterApp.getUriList().size() > 0);
    }

    public void updateBuyButton() {
        Button btn = (Button) rootView.findViewById(R.id.buy);
        // A pro user gets GONE and any other user VISIBLE. The null check lets a layout without a
        // buy view pass.
        int vis = (ConverterApp.isPro()) ? View.GONE : View.VISIBLE;
        if (btn != null) btn.setVisibility(vis);
    }

    public void setConvertEnabled(boolean enabled) {
        // The null check lets callers use this before onCreateView has bound the button.
        if (convertButton != null) convertButton.setEnabled(enabled);
    }

    /**
     * Null until onCreateView has run.
     */
    public Button getResizeButton() { return resizeButton; }
    public ConvertFragment asFragment() { return this; }

    public void setConverterApp(ConverterApp app) {
        this.converterApp = app;
    }

    /**
     * converterApp is taken from getActivity().getApplicationContext() only if setConverterApp has not
     * already supplied one.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (converterApp == null && getActivity() != null) {
            converterApp = (ConverterApp) getActivity().getApplicationContext();
        }
        // The receiver only refreshes the buy button's visibility.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (converterApp != null) {
                    updateBuyButton();
                }
            }
        };
        if (getActivity() != null) {
            // Registered on the hosting activity and filtered on the action "fragmentmain". It is
            // skipped while the fragment has no activity.
            getActivity().registerReceiver(refreshReceiver, new IntentFilter("fragmentmain"));
        }
    }

    /** Pairs with the registration in onCreate, so the receiver does not outlive this fragment. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Replaces any app given through setConverterApp, so the views below always bind to what
        // getActivity().getApplicationContext() returns.
        converterApp = (ConverterApp)getActivity().getApplicationContext();
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = layoutInflater.inflate(R.layout.fragment_main, viewGroup, false);
        configureImageButton = (Button)rootView.findViewById(R.id.configureImage);
        resizeButton = (Button)rootView.findViewById(R.id.configureResize);
        pageRangeCheck = (CheckBox) rootView.findViewById(R.id.CheckPageRange);
        // The page-range field is enabled only if the box is already checked at inflation.
        // Otherwise it keeps the state set in the layout.
        if (pageRangeCheck.isChecked()) {
            rootView.findViewById(R.id.TextPageRange).setEnabled(true);
        }
        convertButton = (Button)rootView.findViewById(R.id.convert);
        // Same rule as onStart and onResume: at least one URI enables the button.
        if (converterApp.getUriList().size() > 0) {
            convertButton.setEnabled(true);
        } else {
            convertButton.setEnabled(false);
        }
        Spinner formatSpinner = (Spinner)rootView.findViewById(R.id.spinner_format);

        // Hand the option views over to the app
        converterApp.setConfigureImageButton((Button) rootView.findViewById(R.id.configureImage));
        // The app's configure buttons are the same views as configureImageButton and
        // resizeButton. Every view is looked up again on each inflation, so the app holds the
        // latest ones.
        converterApp.setConfigureResizeButton((Button) rootView.findViewById(R.id.configureResize));
        converterApp.setResizeCheckBox((CheckBox) rootView.findViewById(R.id.en_rz));
        converterApp.setPageRangeCheckBox((CheckBox) rootView.findViewById(R.id.CheckPageRange));
        converterApp.setPageRangeEditText((EditText) rootView.findViewById(R.id.TextPageRange));
        converterApp.setPageRangeLayout((LinearLayout) rootView.findViewById(R.id.LayoutPageRange));
        converterApp.setResizeLayout((LinearLayout) rootView.findViewById(R.id.LayoutResize));
        converterApp.setAuthorLayout((LinearLayout) rootView.findViewById(R.id.LayoutEbookAuthor));
        converterApp.setTitleLayout((LinearLayout) rootView.findViewById(R.id.LayoutEbookTitle));
        converterApp.setTargetLayout((LinearLayout) rootView.findViewById(R.id.LayoutEbookTarget));
        converterApp.setCoverLayout((LinearLayout) rootView.findViewById(R.id.LayoutCover));
        converterApp.setAuthorEditText((EditText) rootView.findViewById(R.id.TextEbookAuthor));
        converterApp.setTitleEditText((EditText) rootView.findViewById(R.id.TextEbookTitle));
        converterApp.setCoverCheckBox((CheckBox) rootView.findViewById(R.id.en_cover));

        // Made visible up front so the three spinner branches need not do it. Only the final else
        // branch hides it again.
        formatSpinner.setVisibility(View.VISIBLE);

        if(ConverterApp.getConverterType() !=null && ConverterApp.getConverterType().equals("ebook")) {
            Button targetBtn = (Button)rootView.findViewById(R.id.settings);
            targetBtn.setVisibility(View.VISIBLE);
            Spinner targetSpinner = (Spinner)rootView.findViewById(R.id.target_format);
            // Position 0, "default", is what the spinner shows when no saved target matches.
            targetNames = new String[] {"default","Apple iPad", "Apple iPad 3","Cybook 3","Cybook Opus", "Ectaco jetBook", "Galaxy", "Generic e-ink", "Generic HD e-ink", "Generic large e-ink", "Hanlin V3", "Hanlin V5", "iLiad", "IrexDR800", "IrexDR1000", "jetBook", "Kobo", "Mobipocket", "MS Reader", "Nook", "Nook Color", "Nook HD Plus", "Pocketbook 900", "Pocketbook Pro 912", "Sony", "Sony 300", "Sony 900", "Sony Landscape", "Sony T3", "Tablet"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, targetNames);
            targetSpinner.setAdapter(adapter);
            // An empty or null saved target skips preselection. getPosition matches by equals, so
            // the name must match exactly. For example, "Kobo" gives position 16, while a name not
            // in the array gives -1 and is ignored.
            if (converterApp.getTargetFormat() != null && converterApp.getTargetFormat().length() > 0) {
                int pos = adapter.getPosition(converterApp.getTargetFormat());
                if (pos >= 0) targetSpinner.setSelection(pos);
            }
            targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // position indexes targetNames directly, so the adapter and this array must
                    // hold the same items in the same order.
                    converterApp.setTargetFormat(targetNames[position]);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

            // eBook output format spinner
            formatNames = new String[]{"MOBI", "PDF", "EPUB", "FB2","DOCX", "AZW3", "TXT","LRF","SNB","RB","PDB","OEB", "LIT"};
            ArrayAdapter<String> fmtAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, formatNames);
            formatSpinner.setAdapter(fmtAdapter);
            // No length check is needed here: an unknown or empty name just yields -1 and leaves
            // the default selection.
            if (converterApp.getOutputFormat() != null) {
                int pos = fmtAdapter.getPosition(converterApp.getOutputFormat());
                if (pos >= 0) formatSpinner.setSelection(pos);
            }
            // The ebook and vector types show the extra option controls, and the image type hides
            // them.
            converterApp.setControlsVisible(true);
            setConvertToLayoutVisible(true);
        }
        else if (ConverterApp.getConverterType() !=null && ConverterApp.getConverterType().equals("vector")) {
            formatNames = new String[]{"AI", "SVG","CGM","WMF", "SK","SK1","PDF","PS", "PLT"};
            ArrayAdapter<String> fmtAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, formatNames);
            formatSpinner.setAdapter(fmtAdapter);
            if (converterApp.getOutputFormat() != null) {
                int pos = fmtAdapter.getPosition(converterApp.getOutputFormat());
                if (pos >= 0) formatSpinner.setSelection(pos);
            }
            converterApp.setControlsVisible(true);
            setConvertToLayoutVisible(true);
        }
        else if(ConverterApp.getConverterType() !=null && ConverterApp.getConverterType().equals("image")) {
            // The image list comes from the toggle controller, so the format listener indexes that
            // array.
            formatNames = converterApp.getToggleController().getFormats();
            ArrayAdapter<String> fmtAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, formatNames);
            formatSpinner.setAdapter(fmtAdapter);
            if (converterApp.getOutputFormat() != null) {
                int pos = fmtAdapter.getPosition(converterApp.getOutputFormat());
                if (pos >= 0) formatSpinner.setSelection(pos);
            }
            converterApp.setControlsVisible(false);
            setConvertToLayoutVisible(true);
        }
        else
        {
            if(ConverterApp.getConverterType() !=null) {
                String type = ConverterApp.getConverterType();
                // "doc", "rtf" and "txt" are passed on as the output format unchanged. Any other
                // non-null type falls back to "pdf".
                switch (type) {
                    case "doc":
                        converterApp.changeOutputFormat("doc");
                        break;
                    case "rtf":
                        converterApp.changeOutputFormat("rtf");
                        break;
                    case "txt":
                        converterApp.changeOutputFormat("txt");
                        break;
                    default:
                        converterApp.changeOutputFormat("pdf");
                        break;
                }
            }
            converterApp.setControlsVisible(true);
            // Hides the format spinner, its label and the convert-to row together, since this type
            // has one fixed output.
            formatSpinner.setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.textView1)).setVisibility(View.GONE);
            setConvertToLayoutVisible(false);
        }
        // Attached in every branch. Each selection sends the item at that position, for example
        // position 1 of the vector list sends "SVG".
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                converterApp.changeOutputFormat(formatNames[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        return rootView;
    }
}
