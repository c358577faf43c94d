/*
 * Shows the conversion jobs held by the application object in a ListView. Each refresh builds a
 * new ConvertListAdapter from the app's path list, stores it on the app and attaches it to the
 * list. A receiver for the "fragmentfiles" action asks the app to refresh that shared adapter. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.drarivio.ebookconverter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.drarivio.imageconverter.R;

import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends Fragment {
    private ConverterApp app;
    private ListView fileList;
    private BroadcastReceiver refreshReceiver;

    public FileListFragment self() {
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();

        // Refreshes the adapter stored on the app, which refreshList may have just replaced.
        if (app.getAdapter()!=null) {
            app.refreshAdapter();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshList();

        if (app.getAdapter()!=null) {
            app.getAdapter().notifyDataSetChanged();
        }
    }

    public void refreshList() {
        // The list is rebuilt only when the URI list has at least one entry, even though the rows
        // come from the path list. Otherwise the current adapter is kept.
        if (app!=null && app.getUriList()!=null && app.getPathList()!=null && getActivity()!=null && app.getUriList().size() > 0) {
            List<ConversionModel> files = new ArrayList<>();
            // Copies the references into a new list, so later changes to the app's list don't
            // change this adapter's rows.
            files.addAll(app.getPathList());

            // The adapter is kept on the app so the broadcast receiver and other callers refresh
            // the same instance that this list shows.
            app.setAdapter(new ConvertListAdapter(getActivity(), files));
            fileList.setAdapter(app.getAdapter());

            app.refreshAdapter();
        }
    }

    public void setApp(ConverterApp app) {
        this.app = app;
    }

    public void setHandler(Handler handler) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (app == null) {
            if (getActivity() != null) {
                app = (ConverterApp) getActivity().getApplicationContext();
            }
        }

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // app can still be null if the fragment had no activity when onCreate ran.
                if (app != null) {
                    app.refreshAdapter();
                }
            }
        };

        if (getActivity() != null) {
            getActivity().registerReceiver(refreshReceiver, new IntentFilter("fragmentfiles"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity()!=null) {
            // Always takes the app from the activity, replacing any value set through setApp.
            app =(ConverterApp) getActivity().getApplicationContext();
        }

        View view = inflater.inflate(R.layout.fragment_files, container, false);
        fileList  = (ListView)view.findViewById(R.id.filelistview);
        // fileList must be assigned before this call, because refreshList sets the adapter on it.
        refreshList();
        return view;
    }

    /**
     * Pairs with the registration in onCreate from the same context source. Unregistering a receiver
     * that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getActivity();

        if (context!=null) {
            context.unregisterReceiver(refreshReceiver);
        }
    }

}
