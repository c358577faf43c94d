/*
 * Shows a finished conversion whose path comes in the "filename" extra, with its name and size.
 * Button handlers open, share, rename or rate that file. Open and Share hand the file to other
 * apps as a content URI through FileProvider. updateFileName changes the shown name and rewrites
 * matching job paths in the app. Both the back button and the toolbar's up arrow go through
 * prepareExit first.
 */
package com.drarivio.ebookconverter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.drarivio.imageconverter.R;

import java.io.File;
import java.util.List;

public class ResultViewActivity extends AppCompatActivity {

    private ConverterApp app;
    /**
     * Starts as "" so onCreate can tell when no path was supplied.
     */
    private String filePath = "";

    /**
     * Uses powers of 1024 with one decimal place. For example, 1536 gives "1.5 KB" and 5000000
     * gives "4.8 MB". String.format uses the default locale, so the decimal mark can vary.
     */
    public static String formatSize(long size) {
        if (size < 1024L) {
            return String.format("%d B", size);
        }
        if (size < 1048576L) {
            return String.format("%.1f KB", size / 1024.0f);
        }
        if (size < 1073741824L) {
            return String.format("%.1f MB", (size / 1024.0f) / 1024.0f);
        }
        return String.format("%.1f GB", ((size / 1024.0f) / 1024.0f) / 1024.0f);
    }

    public void Open(View v) {
        File opfile = new File(filePath);

        if (opfile.exists()) {

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from the text after the last dot, lowercased. For example,
            // "/out/book.EPUB" looks up "epub".
            String mimeType = myMime.getMimeTypeFromExtension(filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()).toLowerCase());

            newIntent.setDataAndType(FileProvider.getUriForFile(getBaseContext(), "com.drarivio.imageconverter.provider", opfile), mimeType);

            newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The grant flags let the receiving app read and write through the content URI.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Checks that some app can handle the intent before starting it, so an unhandled
            // intent shows a toast instead.
            if (newIntent.resolveActivity(getBaseContext().getPackageManager())!=null) {
                startActivity(newIntent);
            } else {
                Toast.makeText(getBaseContext(), R.string.no_open_file, Toast.LENGTH_LONG).show();
            }

            // Counted as a good rating whenever the file exists, even if no app could open it.
            app.getFeedbackPrompt().recordGoodRating();
        } else {
            Toast.makeText(getBaseContext(), R.string.file_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public void Rate(View v) {
        app.getFeedbackPrompt().createFeedbackDialog(this).show();
    }

    public void Rename(View v) {
        // The path is stored on the app before the dialog opens, and also passed to the dialog.
        app.setRenamePath(filePath);

        RenameDialogFragment dialog = RenameDialogFragment.newInstance(filePath);
        dialog.show(getFragmentManager(), "rename_dialog");
    }

    public void Share(View v) {
        File sendfile= new File(filePath);

        if (sendfile.exists()) {
            if(sendfile.exists()){
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(), "com.drarivio.imageconverter.provider", sendfile));
                sharingIntent.setType("*/*");
                try {
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_to)));
                } catch (Exception ignored) {
                }
            }
        } else {
            Toast.makeText(getBaseContext(), R.string.file_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public void updateFileName(String name) {
        ((TextView)findViewById(R.id.textViewFN)).setText(getString(R.string.result_filename)+name);
        // Jobs are matched against the old filePath, so filePath must be replaced only after this
        // loop, as it is below.
        List<ConversionModel> jobs = app.getJobs();

        for (ConversionModel f: jobs) {
            if (f.getFilePath()!=null && filePath !=null && f.getFilePath().equals(filePath)) {
                f.setFilePath(name);
            }
        }
        filePath =name;
    }

    /**
     * Returns true in every case, so both back paths always go ahead.
     */
    private boolean prepareExit() {
        ConverterApp.isDemo();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (prepareExit()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_view);
        Toolbar toolbar = findViewById(R.id.toolbarV);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (toolbar!=null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prepareExit()) {
                        // Starts MainActivity as a new activity instead of finishing this one.
                        Intent goBack = new Intent(ResultViewActivity.this.getApplicationContext(), MainActivity.class);
                        ResultViewActivity.this.startActivity(goBack);
                    }
                }
            });
        }

        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            filePath = extras.getString("filename");
        }

        app =(ConverterApp)getApplication();

        // The text views are filled only when a path was supplied. A path whose file no longer
        // exists shows a size of "0 B".
        if (!filePath.equals("") && filePath.length()>0) {

            long fileSize = 0;
            File runImg = new File(filePath);

            if (runImg.exists()) {
                fileSize = runImg.length();
            }

            TextView saveOKText = findViewById(R.id.textViewSaveOK);
            TextView fileInfoText = findViewById(R.id.textViewFileInfo);
            TextView fileNameText = findViewById(R.id.textViewFN);

            saveOKText.setText(R.string.result_succesfull);
            fileInfoText.setText(getString(R.string.result_filesize) + formatSize(fileSize));
            fileNameText.setText(getString(R.string.result_filename) + filePath);
        }
    }
}
