/*
 * Fragment that only inflates the fragment_web layout, without attaching it, and returns it as its
 * view. withIndex returns this same instance.
 */
package com.drarivio.ebookconverter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drarivio.imageconverter.R;

public class WebFragment extends Fragment {
    private View webView;
    private int index = 0;

    public WebFragment withIndex(int i) {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = inflater.inflate(R.layout.fragment_web, container, false);
        return webView;
    }
}
