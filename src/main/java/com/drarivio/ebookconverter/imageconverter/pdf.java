/*
 * Lets the user pick PDF output options and returns them as the activity result. onCreate reads a
 * FormatSettings from the launching intent's extras. It then fills three spinners and the PDF/A
 * check box from settings.options rows 0 to 3. Convert writes the chosen values back into those
 * same rows, packs them into a result intent tagged "PDF" and finishes; back finishes without
 * setting a result.
 */
package com.drarivio.ebookconverter.imageconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.drarivio.imageconverter.R;

import settings.FormatSettings;

public class pdf extends Activity
{
	Button convertButton;
	Button backButton;
	CheckBox pdfaCheckBox;
	/**
	 * Each Labels array is shown in a spinner and the Values entry at the same index is what gets
	 * stored; saveSettings relies on that pairing.
	 */
	public String[] bppLabels;
	public String[] bppValues;
	public String[] compressionLabels;
	public String[] compressionValues;
	public String[] multipageLabels;
	public String[] multipageValues;
	FormatSettings settings = null;
	
	/**
	 * Builds the four bpp entries and compares each value with settings.options[0][1] as it is
	 * added. The last match wins, and with no match the first entry, "24", stays selected.
	 */
	public void setupBppSpinner()
	{
		bppLabels = new String[4];
		bppValues = new String[4];
		int selectedIndex = 0;
		
		int i = 0;
		bppLabels[i] = "24 (True color, YCbCrK)";
		bppValues[i] = "24"; 
		if(settings.options[0][1].equals(bppValues[i]))
			selectedIndex = i;
		i++;

		bppLabels[i] = "8 (Indexed)";
		bppValues[i] = "8";
		if(settings.options[0][1].equals(bppValues[i]))
			selectedIndex = i;
		i++;
		
		bppLabels[i] = "4 (Indexed)";
		bppValues[i] = "4";
		if(settings.options[0][1].equals(bppValues[i]))
			selectedIndex = i;
		i++;
		
		bppLabels[i] = "1 (Mono)";
		bppValues[i] = "1";
		if(settings.options[0][1].equals(bppValues[i]))
			selectedIndex = i;
		i++;

		Spinner s = (Spinner) findViewById(R.id.spinner_bpp);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bppLabels);
		s.setAdapter(spinnerArrayAdapter);
		s.setSelection(selectedIndex);
	}
	
	/**
	 * Labels differ from the stored values here: "Flat" saves as "FLAT" and "Fax" as "CCITT_Fax".
	 * To be preselected, options[1][1] must equal a value string, not a label; with no match index
	 * 0 (LZW) is used.
	 */
	public void setupCompressionSpinner()
	{
		int i = 0;
		int selectedItemIndex = 0;
		
		compressionLabels = new String[3];
		compressionValues = new String[3];
		
		compressionLabels[i] = "LZW";
		compressionValues[i] = "LZW";
		if(settings.options[1][1].equals(compressionValues[i]))
			selectedItemIndex = i;
		i++;
		
		compressionLabels[i] = "Flat";
		compressionValues[i] = "FLAT";
		if(settings.options[1][1].equals(compressionValues[i]))
			selectedItemIndex = i;
		i++;
		
		compressionLabels[i] = "Fax";
		compressionValues[i] = "CCITT_Fax";
		if(settings.options[1][1].equals(compressionValues[i]))
			selectedItemIndex = i;
		i++;
				
		Spinner s = (Spinner) findViewById(R.id.spinner_compression);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, compressionLabels);
		s.setAdapter(spinnerArrayAdapter);
		s.setSelection(selectedItemIndex);
	}
	
	/**
	 * The labels come from string resources, while the stored values in options[2][1] are the
	 * fixed strings "separate_pages" or "as_is". Index 0 is the default when nothing matches.
	 */
	public void setupMultipageSpinner()
	{
		multipageLabels = new String[2];
		multipageValues = new String[2];
		int selectedIndex = 0;
		
		int i = 0;
		multipageLabels[i] = getString(R.string.save_as_separate_pages);
		multipageValues[i] = "separate_pages"; 
		if(settings.options[2][1].equals(multipageValues[i]))
			selectedIndex = i;
		i++;

		multipageLabels[i] = getString(R.string.save_file_as_is_);
		multipageValues[i] = "as_is";
		if(settings.options[2][1].equals(multipageValues[i]))
			selectedIndex = i;
		i++;
		
		Spinner s = (Spinner) findViewById(R.id.spinner_multipage);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, multipageLabels);
		s.setAdapter(spinnerArrayAdapter);
		s.setSelection(selectedIndex);
	}
	
	/**
	 * Positions from the three spinners index into the value arrays built at setup. None of these
	 * adapters is replaced after onCreate, so the positions stay within those arrays.
	 */
	public void saveSettings()
	{
		Spinner s = (Spinner) findViewById(R.id.spinner_bpp);
		int selectedItemIndex = s.getSelectedItemPosition();
		settings.options[0][1] = bppValues[selectedItemIndex];
		
		s = (Spinner) findViewById(R.id.spinner_compression);
		selectedItemIndex = s.getSelectedItemPosition();
		settings.options[1][1] = compressionValues[selectedItemIndex];
		
		s = (Spinner) findViewById(R.id.spinner_multipage);
		selectedItemIndex = s.getSelectedItemPosition();
		settings.options[2][1] = multipageValues[selectedItemIndex];
		
		// PDF/A is stored as the text "yes" or "no" in options[3][1].
		if(pdfaCheckBox.isChecked())
			settings.options[3][1] = "yes";
		else
			settings.options[3][1] = "no";
		
		// writeExtras fills this new intent under the "PDF" tag, and RESULT_OK then finish() hand
		// it back.
		Intent resultIntent = new Intent();
		settings.writeExtras(resultIntent,"PDF");
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The settings must be read before the setup calls, which all compare against
        // settings.options.
        settings = new FormatSettings();
		
		Bundle extras = getIntent().getExtras();   
		settings.readExtras(extras);
        
        setContentView(R.layout.pdf);
        
        convertButton = (Button) findViewById(R.id.convert);
        backButton = (Button) findViewById(R.id.back);
        
        // The setup methods need setContentView done first, since they look up their spinners by
        // id.
        setupBppSpinner();
        
        setupCompressionSpinner();

        setupMultipageSpinner();
        
        pdfaCheckBox = (CheckBox) findViewById(R.id.checkBox_PDFA);
        // Any value other than exactly "yes" leaves the box unchecked.
        if(settings.options[3][1].equals("yes"))
        	pdfaCheckBox.setChecked(true);
        else
        	pdfaCheckBox.setChecked(false);
        
        backButton.setOnClickListener(new View.OnClickListener() 
        {
        	   public void onClick(View v) 
        	   {
        		   finish();
        	   }
        });
        
        convertButton.setOnClickListener(new View.OnClickListener()
        {
        	   public void onClick(View v) 
        	   {
        		   saveSettings();
        	   }
        });
    }
	
	/**
	 * onStart and onStop only call the Activity versions.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{	
		super.onStop();
	}
}
