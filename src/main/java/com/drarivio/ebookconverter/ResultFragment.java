package com.drarivio.ebookconverter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.drarivio.imageconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists conversion jobs. Tapping a started job either downloads its output or opens it. The list
 * refreshes on onResume, onStart and "fragmentupdater" broadcasts.
 */
public class ResultFragment extends Fragment {
    private ConverterApp converterApp;
    private ListView resultListView;
    Handler handler;
    ArrayAdapter adapter = null;
    private Activity activity = null;
    List items = new ArrayList();
    private String filename;
    private BroadcastReceiver updateReceiver;
    String pendingPath = "";

    /**
     * The index is checked against the displayed list, so a tap past its end is ignored.
     */
    private void onResultItemClick(AdapterView parent, View view, int position, long id) {
        if (items != null && position < items.size()) {
            ConversionModel conversionModel = (ConversionModel) items.get(position);
            if (conversionModel.isStarted()) {
                // An existing output file means the job is done. The downloadFailed flag is cleared
                // so the tap opens the file below instead of downloading again.
                if (new File(conversionModel.getFilePath()).exists()) {
                    conversionModel.setDownloadFailed(false);
                    conversionModel.setStarted(true);
                }
                if (conversionModel.isDownloadFailed()) {
                    File file = new File(conversionModel.getFilePath());
                    Log.d("Environment", "Environment extraData=" + file.getPath());
                    DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    // The download source is the string held by getDownloadUrl(), and the file is
                    // written to getFilePath().
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(conversionModel.getDownloadUrl()));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.allowScanningByMediaScanner();
                    request.setDestinationUri(Uri.fromFile(file));
                    downloadManager.enqueue(request);
                    conversionModel.setEnqueued(true);
                    new Intent("fragmentupdater");
                    ConvertIntentService.startExternalDownload(converterApp);
                } else if (conversionModel.isStarted()) {
                    openResult(conversionModel.getFilePath());
                }
            }
        }
    }

    @Override
    public void onResume() {
        Log.e("FragmentResult", "onResume");
        super.onResume();
        refreshList();
    }

    @Override
    public void onStart() {
        Log.e("FragmentResult", "onStart");
        super.onStart();
        refreshList();
    }

    /**
     * A missing file only triggers a list refresh; nothing is opened.
     */
    public void openResult(String filePath) {
        if (!new File(filePath).exists()) {
            refreshList();
            return;
        }
        pendingPath = filePath;
        // In demo mode the path waits in pendingPath while the main activity handles the dialog.
        if (ConverterApp.isDemo()) {
            converterApp.setPendingAction(ConverterApp.PendingAction.SHOW_DIALOG);
            converterApp.getMainActivity().handlePendingAction();
        } else {
            openResultActivity();
        }
    }

    /**
     * items is rebuilt as a copy of getJobs(), so removals here change only the displayed
     * list.
     */
    public void refreshList() {
        if (converterApp != null && converterApp.getJobs() != null) {
            items.clear();
            items.addAll(converterApp.getJobs());
            if (items.size() > 0) {
                if (activity == null) {
                    this.activity = getActivity();
                }
                if (activity != null) {
                    Iterator it = items.listIterator();
                    // Each started entry is checked against its output file
                    while (it.hasNext()) {
                        ConversionModel conversionModel = (ConversionModel) it.next();
                        if (conversionModel.isStarted()) {
                            if (!new File(conversionModel.getFilePath()).exists()) {
                                if (!conversionModel.isDownloadFailed()) {
                                    // A started job with no output file whose download did not fail
                                    // is dropped from the display.
                                    it.remove();
                                }
                            } else {
                                conversionModel.setDownloadFailed(false);
                            }
                        }
                    }
                    adapter = new ResultListAdapter(activity, items);
                    ListView listView = resultListView;
                    if (listView != null) {
                        listView.setAdapter(adapter);
                    }
                }
            } else {
                // An empty list clears the adapter so no stale rows remain.
                resultListView.setAdapter(null);
            }
        }
    }


    public ResultFragment newInstance() {
        Log.e("FragmentResult", "newInstance");
        return this;
    }

    public void setConverterApp(ConverterApp converterApp) {
        this.converterApp = converterApp;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Does nothing while getActivity() is null or finishing. pendingPath is cleared once copied, so each
     * pending path is launched once.
     */
    public void openResultActivity() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            filename = pendingPath;
            pendingPath = "";
            Intent intent = new Intent(getActivity().getBaseContext(), ResultViewActivity.class);
            intent.putExtra("filename", filename);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
            }
        };
        // Paired with unregisterReceiver in onDestroy. Both calls must stay, or the receiver outlives
        // this fragment.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("fragmentupdater"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragmentResult", "onCreateView");
        converterApp = (ConverterApp) getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_result, container, false);
        resultListView = (ListView) view.findViewById(R.id.resultlistview);
        resultListView.setOnItemClickListener(this::onResultItemClick);
        refreshList();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(updateReceiver);
    }
}
