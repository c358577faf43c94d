/*
 * Lets the user edit a target width, height, DPI and keep-proportion flag, prefilled from the
 * launching intent's extras, and returns them as the activity result. Values are passed on as the
 * raw text typed into the fields. Convert puts them under the same keys they were read from and
 * finishes with RESULT_OK; back finishes without setting a result.
 */
package com.drarivio.ebookconverter.imageconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.drarivio.imageconverter.R;

public class resize extends Activity
{
	Button convertButton;
	Button backButton;
	EditText widthEditText;
	EditText heightEditText;
	EditText dpiEditText;
	CheckBox proportionCheckBox;
	
	/**
	 * These hold the values first between reading the extras and filling the fields, and later
	 * between reading the fields and building the result.
	 */
	private String widthText;
	private String heightText;
	private String dpiText;
	private boolean keepProportion;
	
	private int selectedLang = -1;
	
	/**
	 * Reads each field exactly as entered, with no parsing or checks, so empty or non-numeric text
	 * is passed on as it stands. The keys, including "Heigth", match the ones onCreate reads.
	 */
	public void saveAndFinish()
	{
		widthText = widthEditText.getText().toString();
		heightText = heightEditText.getText().toString();
		dpiText = dpiEditText.getText().toString();
		keepProportion = proportionCheckBox.isChecked();
				
		Intent resultIntent = new Intent();
		resultIntent.putExtra("Width", widthText);
		resultIntent.putExtra("Heigth", heightText);
		resultIntent.putExtra("DPI", dpiText);
		resultIntent.putExtra("Proportion", keepProportion);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		Bundle extras = getIntent().getExtras();    
		
		// With no extras the text fields stay null and keepProportion stays false. When extras
		// exist, "Width", "Heigth" and "DPI" are each expected to be present, since toString is
		// called on what get returns.
		if ( extras != null )
		{
			widthText = extras.get("Width").toString();
			heightText = extras.get("Heigth").toString();
			dpiText = extras.get("DPI").toString();
			keepProportion = extras.getBoolean("Proportion");
		}
        setContentView(R.layout.resize);
        
        convertButton = (Button) findViewById(R.id.convert);
        backButton = (Button) findViewById(R.id.back);
        widthEditText = (EditText) findViewById(R.id.resizeWidth);
        heightEditText = (EditText) findViewById(R.id.resizeHeight);
        dpiEditText = (EditText) findViewById(R.id.resizeDPI);
        proportionCheckBox = (CheckBox) findViewById(R.id.checkBox_proportion);
        
        // The fields can only be filled after setContentView and the lookups above.
        widthEditText.setText(widthText);
        heightEditText.setText(heightText);
        dpiEditText.setText(dpiText);
        proportionCheckBox.setChecked(keepProportion);
                 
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
        		   saveAndFinish();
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
