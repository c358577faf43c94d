/*
 * Edits PNG output options and returns them as the activity result. The options are read into a
 * FormatSettings from the launching intent's extras. onCreate fills the bpp, compression and
 * quantization spinners and the dithering and alpha check boxes from settings.options rows 0 to 4.
 * The bpp spinner's listener enables quantization, dithering and alpha only for the indexed and
 * mono depths. Convert writes every control back into the same rows, packs them into a result
 * intent tagged "PNG" and finishes; back finishes without setting a result.
 */
package com.drarivio.ebookconverter.imageconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.drarivio.imageconverter.R;

import settings.FormatSettings;

public class png extends Activity
{
	Button convertButton;
	Button backButton;
	/**
	 * bppLabels and bppValues are paired by index. quantLabels has no value array because its
	 * value is computed from the position.
	 */
	public String[] bppLabels;
	public String[] bppValues;
	public String[] compressionLabels;
	public String[] compressionValues;
	public String[] quantLabels;
	FormatSettings settings = null;
	
	/**
	 * Checks the alpha box only when options[4][1] is exactly "yes".
	 */
	public void updateAlphaCheckBox()
	{
		CheckBox alphaCheckBox = (CheckBox) findViewById(R.id.CheckBox_alpha);
		
		if(settings.options[4][1].equals("yes"))
			alphaCheckBox.setChecked(true);
		else
			alphaCheckBox.setChecked(false);
	}
	
	/**
	 * Each entry is compared with options[0][1] as it is added; the last match wins, and with no
	 * match "64" at index 0 stays selected.
	 */
	public void setupBppSpinner()
	{
		bppLabels = new String[7];
		bppValues = new String[7];
		int selectedIndex = 0;
		
		int i = 0;
		bppLabels[i] = "64 (True color, RGBA)";
		bppValues[i] = "64"; 
		if(settings.options[0][1].equals(bppValues[i]))
			selectedIndex = i;
		i++;

		bppLabels[i] = "48 (True color, RGB)";
		bppValues[i] = "48";
		if(settings.options[0][1].equals(bppValues[i]))
			selectedIndex = i;
		i++;
		
		bppLabels[i] = "32 (True color, RGBA, transparent)";
		bppValues[i] = "32";
		if(settings.options[0][1].equals(bppValues[i]))
			selectedIndex = i;
		i++;
		
		bppLabels[i] = "24 (True color, RGB)";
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
		
		// The listener tests the chosen label against the three palette labels, so those strings
		// must stay in step with the entries above. It only enables or disables controls; their
		// values are still saved either way.
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
		    {
		    	Spinner s = (Spinner) findViewById(R.id.spinner_quant);
		    	CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_dithering);
				CheckBox alphaCheckBox = (CheckBox) findViewById(R.id.CheckBox_alpha);
		    	
				// Quantization, dithering and alpha apply only to the palette-based depths
				if(bppLabels[position] == "8 (Indexed)" || bppLabels[position] == "4 (Indexed)" || bppLabels[position] == "1 (Mono)")
				{
					s.setEnabled(true);
					checkBox.setEnabled(true);
					alphaCheckBox.setEnabled(true);
				}
				else
				{
					s.setEnabled(false);
					checkBox.setEnabled(false);
					alphaCheckBox.setEnabled(false);
				}
		    }	
		    
		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) 
		    {	
		    }
		});
	}
	
	/**
	 * Offers levels 0 to 9 as both label and value, so the position equals the level; a stored "6"
	 * selects index 6, and with no match index 0 is used.
	 */
	public void setupCompressionSpinner()
	{
		int i = 0;
		int selectedItemIndex = 0;
		
		compressionLabels = new String[10];
		compressionValues = new String[10];
		
		for(i=0; i< 10; i++)
		{
			compressionLabels[i] = Integer.toString(i);
			compressionValues[i] = Integer.toString(i);
			
			if(settings.options[1][1].equals(compressionValues[i]))
				selectedItemIndex = i;
		}
		
		Spinner s = (Spinner) findViewById(R.id.spinner_compression);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, compressionLabels);
		s.setAdapter(spinnerArrayAdapter);
		s.setSelection(selectedItemIndex);
	}
	
	/**
	 * Dithering is checked only for an exact "yes" in options[3][1].
	 */
	public void updateDitheringCheckBox()
	{
		CheckBox ditheringCheckBox = (CheckBox) findViewById(R.id.checkBox_dithering);

		if(settings.options[3][1].equals("yes"))
			ditheringCheckBox.setChecked(true);
		else
			ditheringCheckBox.setChecked(false);
	}
	
	/**
	 * Labels run from "8" down to "0", so the position is 8 minus the level: a stored "8" selects
	 * index 0 and "3" selects index 5. options[2][1] must hold integer text or parseInt throws.
	 */
	public void setupQuantSpinner()
	{
		int i = 0;
		int selectedItemIndex = 0;
		
		quantLabels = new String[9];
		quantLabels[i] = "8";
		i++;
		quantLabels[i] = "7";
		i++;
		quantLabels[i] = "6";
		i++;
		quantLabels[i] = "5";
		i++;
		quantLabels[i] = "4";
		i++;
		quantLabels[i] = "3";
		i++;
		quantLabels[i] = "2";
		i++;
		quantLabels[i] = "1";
		i++;
		quantLabels[i] = "0";
				
		selectedItemIndex = 8 - Integer.parseInt(settings.options[2][1]);
		
		Spinner s = (Spinner) findViewById(R.id.spinner_quant);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, quantLabels);
		s.setAdapter(spinnerArrayAdapter);
		s.setSelection(selectedItemIndex);
	}
	
	/**
	 * Every value is read from the controls, even when the bpp choice has disabled quantization,
	 * dithering and alpha.
	 */
	public void saveSettings()
	{
		Spinner s = (Spinner) findViewById(R.id.spinner_bpp);
		int selectedItemIndex = s.getSelectedItemPosition();
		settings.options[0][1] = bppValues[selectedItemIndex];
		
		s = (Spinner) findViewById(R.id.spinner_compression);
		selectedItemIndex = s.getSelectedItemPosition();
		settings.options[1][1] = compressionValues[selectedItemIndex];
		
		s = (Spinner) findViewById(R.id.spinner_quant);
		// Inverts the reversed labels: position 3, which shows "5", saves "5". The clamp keeps the
		// stored level at 0 or above.
		selectedItemIndex = 8 - s.getSelectedItemPosition();
		if(selectedItemIndex < 0) 
			selectedItemIndex = 0;
		settings.options[2][1] = Integer.toString(selectedItemIndex);
		
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_dithering);
		if(checkBox.isChecked())
			settings.options[3][1] = "yes";
		else
			settings.options[3][1] = "no";
		
		checkBox = (CheckBox) findViewById(R.id.CheckBox_alpha);
		if(checkBox.isChecked())
			settings.options[4][1] = "yes";
		else
			settings.options[4][1] = "no";
		
		// writeExtras fills the new intent under the "PNG" tag, and RESULT_OK with finish()
		// returns it.
		Intent resultIntent = new Intent();
		settings.writeExtras(resultIntent,"PNG");
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Settings are read first because every setup step below compares against them, and
        // setContentView must come before the findViewById lookups.
        settings = new FormatSettings();
		
		Bundle extras = getIntent().getExtras();    
		settings.readExtras(extras);
        
        setContentView(R.layout.png);
        
        convertButton = (Button) findViewById(R.id.convert);
        backButton = (Button) findViewById(R.id.back);
                
        // Nothing in onCreate sets the enabled state of the quantization spinner or the check
        // boxes; only the bpp listener does.
        setupBppSpinner();
        
        setupCompressionSpinner();
        
        setupQuantSpinner();
        
        updateDitheringCheckBox();
 
        updateAlphaCheckBox();
        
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
	 * onStart and onStop only defer to Activity.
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
