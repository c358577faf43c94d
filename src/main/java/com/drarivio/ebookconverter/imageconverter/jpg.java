/*
 * Lets the user edit JPEG output options and returns them as the activity result. The options are
 * held in a FormatSettings read from the launching intent's extras. onCreate loads the settings,
 * sets the quality seek bar and builds the compression spinner. That spinner's selection listener
 * rebuilds the bits-per-pixel spinner, so the bpp choices depend on the chosen compression.
 * Convert copies the bpp value, quality and compression back into settings.options rows 0, 1 and
 * 2, writes them to a result intent tagged "JPG" and finishes; back finishes without calling
 * setResult.
 */
package com.drarivio.ebookconverter.imageconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivio.imageconverter.R;

import settings.FormatSettings;

public class jpg extends Activity implements SeekBar.OnSeekBarChangeListener
{
	Button convertButton;
	Button backButton;
	/**
	 * Progress runs 0..75 and stands for quality 25..100; every read and write adds or removes the
	 * offset of 25.
	 */
	SeekBar qualitySeekBar;
	TextView qualityText;
	private int savedIndex = -1;
	/**
	 * Parallel arrays: bppLabels[i] is shown in the spinner and bppValues[i] is what gets stored;
	 * each updateBppOptions call replaces both.
	 */
	public String[] bppLabels;
	public String[] bppValues;
	public String[] compressionLabels;
	public String[] compressionValues;
	/**
	 * Set from the compression spinner position, so it picks the bpp list: 0 gives 3 entries, 1 or
	 * 3 gives 9 and 2 gives 8.
	 */
	int colorMode = 0;
	//				      0               1              2
	//compression labels: baseline, progressive, lossless, sequential

	FormatSettings settings = null;
	
	/**
	 * Rebuilds the bpp list for the current colorMode, then preselects the first entry whose value
	 * equals settings.options[0][1]. With no match it uses a per-mode default: index 4 ("24") for
	 * mode 2, index 3 ("24") for modes 1 and 3, and index 2 ("8") for mode 0. Example: a stored
	 * "32" in mode 1 selects index 1, the YCbCrK entry and not "32CMYK", because whole strings are
	 * compared.
	 */
	public void updateBppOptions()
	{
		int i = 0;
		int bppOptionCount = 0;
		int selectedIndex = 0;
		
		if(colorMode == 2)
		{
			bppLabels = new String[8];
			bppValues = new String[8];
			
			bppLabels[i] = "64 (True color, RGBA)";
			bppValues[i] = "64"; 
			i++;

			bppLabels[i] = "32 (True color, RGBA)";
			bppValues[i] = "32";
			i++;
		
			bppLabels[i] = "48 (True color, RGB)";
			bppValues[i] = "48";
			i++;

			bppLabels[i] = "36 (True color, RGB)";
			bppValues[i] = "36";
			i++;
			
			bppLabels[i] = "24 (True color, RGB)";
			bppValues[i] = "24";
			i++;
		
			bppLabels[i] = "16 (Grayscale)";
			bppValues[i] = "16";
			i++;
			
			bppLabels[i] = "12 (Grayscale)";
			bppValues[i] = "12";
			i++;
			
			bppLabels[i] = "8 (Grayscale)";
			bppValues[i] = "8";
			i++;
			
			bppOptionCount = i;
			selectedIndex = 4;
		}
		
		if( colorMode == 1 || colorMode == 3)
		{
			bppLabels = new String[9];
			bppValues = new String[9];
			
			bppLabels[i] = "48 (True color, YCbCrK)";
			bppValues[i] = "48";
			i++;
		
			bppLabels[i] = "32 (True color, YCbCrK)";
			bppValues[i] = "32";
			i++;
			
			bppLabels[i] = "36 (True color, YCbCr)";
			bppValues[i] = "36";
			i++;
			
			bppLabels[i] = "24 (True color, YCbCr)";
			bppValues[i] = "24";
			i++;
			
			bppLabels[i] = "32 (True color, CMYK)";
			bppValues[i] = "32CMYK";
			i++;
					
			bppLabels[i] = "36 (True color, RGB)";
			bppValues[i] = "36RGB";
			i++;
			
			bppLabels[i] = "24 (True color, RGB)";
			bppValues[i] = "24RGB";
			i++;
			
			bppLabels[i] = "12 (Grayscale)";
			bppValues[i] = "12";
			i++;
			
			bppLabels[i] = "8 (Grayscale)";
			bppValues[i] = "8";
			i++;
			
			bppOptionCount = i;
			selectedIndex = 3;
		}
		
		if(colorMode == 0)
		{
			bppLabels = new String[3];
			bppValues = new String[3];
			
			bppLabels[i] = "32 (True color, YCbCrK)";
			bppValues[i] = "32";
			i++;
			
			bppLabels[i] = "24 (True color, YCbCr)";
			bppValues[i] = "24";
			i++;
			
			bppLabels[i] = "8 (Grayscale)";
			bppValues[i] = "8";
			i++;
			
			bppOptionCount = i;
			selectedIndex = 2;
		}
		
		// bppOptionCount limits the search to the entries just filled, and break keeps the first
		// match.
		for(i=0;i< bppOptionCount;i++)
		{
			if(settings.options[0][1].equals(bppValues[i]))
			{
				selectedIndex = i;
				break;
			}
		}
				
		// A new adapter replaces the old one on every call so the list follows colorMode, and the
		// selection is applied only after the adapter is in place.
		Spinner s = (Spinner) findViewById(R.id.spinner_bpp);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bppLabels);
		s.setAdapter(spinnerArrayAdapter);
		s.setSelection(selectedIndex);
	}
	
	/**
	 * Fills the four fixed compression choices and preselects the one equal to
	 * settings.options[2][1], falling back to index 0 (baseline) when none matches. It then
	 * installs the listener that drives the bpp spinner.
	 */
	public void setupCompressionSpinner()
	{
		int i = 0;
		int selectedItemIndex = 0;
		
		compressionLabels = new String[4];
		compressionValues = new String[4];
		
		compressionLabels[i] = "baseline";    //0
		compressionValues[i] = "baseline";
		i++;
		
		compressionLabels[i] = "progressive"; //1
		compressionValues[i] = "progressive";
		i++;
		compressionLabels[i] = "lossless";    //2
		compressionValues[i] = "lossless";
		i++;
		compressionLabels[i] = "sequential";  //3
		compressionValues[i] = "sequential";
		i++;
		
		// The values are distinct, so at most one index matches even without a break.
		for(i=0; i< 4; i++)
		{
			if(settings.options[2][1].equals(compressionValues[i]))
			{
				selectedItemIndex = i;
			}
		}
		
		Spinner s = (Spinner) findViewById(R.id.Spinner_compression);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, compressionLabels);
		s.setAdapter(spinnerArrayAdapter);
		s.setSelection(selectedItemIndex);
		// onCreate never calls updateBppOptions itself, so the bpp spinner only gets its adapter
		// through this listener. Each compression choice maps directly to a colorMode and a new
		// bpp list.
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id)
			{
				// The position is the compression index; for example, choosing "lossless" (2)
				// gives the eight-entry RGB and grayscale list.
				colorMode = position;
				updateBppOptions();
			}

			@Override
			public void onNothingSelected(AdapterView parent) 
			{
			}
		});
	}
	
	/**
	 * Spinner positions index straight into bppValues and compressionValues. bppValues must
	 * therefore match the adapter now on the bpp spinner, which holds because updateBppOptions
	 * sets both together.
	 */
	public void saveSettings()
	{
		int selectedItemIndex = 0;
		
		Spinner s = (Spinner) findViewById(R.id.spinner_bpp);
		selectedItemIndex = s.getSelectedItemPosition();
		settings.options[0][1] = bppValues[selectedItemIndex];
		
		// Removes the offset: progress 55 is stored as "80".
		int quality = qualitySeekBar.getProgress() + 25;
		settings.options[1][1] = String.valueOf(quality);
		
		s = (Spinner) findViewById(R.id.Spinner_compression);
		selectedItemIndex = s.getSelectedItemPosition();
		settings.options[2][1] = compressionValues[selectedItemIndex];
	
		// writeExtras fills this fresh intent from the settings, and RESULT_OK plus finish() hands
		// it to the caller.
		Intent resultIntent = new Intent();
		settings.writeExtras(resultIntent,"JPG");
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
		    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The settings must be read before any spinner setup, since each setup method compares
        // against settings.options.
        settings = new FormatSettings();
		
		Bundle extras = getIntent().getExtras();   
		settings.readExtras(extras);
        
        setContentView(R.layout.jpg);
        
        convertButton = (Button) findViewById(R.id.convert);
        backButton = (Button) findViewById(R.id.back);
        qualitySeekBar = (SeekBar) findViewById(R.id.barQuality);
        qualityText = (TextView) findViewById(R.id.textQuality);
        
        // Quality 25..100 maps onto progress 0..75, so a stored "80" gives progress 55.
        // options[1][1] must hold integer text or parseInt throws.
        qualitySeekBar.setMax(75);
        qualitySeekBar.setProgress(Integer.parseInt(settings.options[1][1]) - 25);
        // The listener is registered after setProgress, so the starting value is not shown by
        // onProgressChanged; the label text is set separately below.
        qualitySeekBar.setOnSeekBarChangeListener(this);
        
        setupCompressionSpinner();
        
        qualityText.setText(settings.options[1][1]);
                
        backButton.setOnClickListener(new View.OnClickListener() 
        {
        	   public void onClick(View v) 
        	   {
        		   finish();
        	   }
        });
        
        // Convert only saves the options into the result and closes this screen.
        convertButton.setOnClickListener(new View.OnClickListener() 
        {
        	   public void onClick(View v) 
        	   {
        		   saveSettings();
        	   }
        });
    }
    
    /**
     * All three callbacks show progress plus 25 with a percent sign, so the label follows the bar
     * while dragging and at the start and end of a touch.
     */
    @Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
	{
	   int p = seekBar.getProgress() + 25; 
	   qualityText.setText(String.valueOf(p) + "%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	   int p = seekBar.getProgress() + 25;
	   qualityText.setText(String.valueOf(p) + "%");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	   int p = seekBar.getProgress() + 25;
	   qualityText.setText(String.valueOf(p) + "%");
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
