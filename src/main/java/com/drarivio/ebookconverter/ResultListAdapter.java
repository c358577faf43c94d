/*
 * Renders each conversion job as a row with its source name, a status text and a progress bar, the
 * text chosen by the job's state. Upload and download show byte counts beside a determinate bar,
 * and convert shows an indeterminate bar. The end state picks a message either from the server's
 * output name or from the job's flags. Rows reuse a holder kept as the view's tag, and the getters
 * on ConversionModel supply every value shown.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivio.imageconverter.R;

import java.util.List;

public class ResultListAdapter extends ArrayAdapter {
    private final Activity activity;
    /**
     * The same list given to the superclass, and getView indexes it by position directly.
     */
    private final List items;

    public ResultListAdapter(Activity activity, List list) {
        super(activity, R.layout.row_list_convert, list);
        this.activity = activity;
        items = list;
    }

    static class ResultRowHolder {
        protected TextView inputView;
        protected TextView outputView;
        protected ProgressBar progressBar;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ConversionModel conversionModel;
        String outputName;
        ResultRowHolder holder;
        // A position past the end gives a null model. The row is then returned with only its views
        // bound and nothing set.
        if (position < items.size()) {
            conversionModel = (ConversionModel) items.get(position);
        } else {
            conversionModel = null;
        }

        // Only a new row looks up its child views. A reused row takes them from its tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.row_list_result, null);
            holder = new ResultRowHolder();
            holder.inputView = (TextView) view.findViewById(R.id.input);
            holder.outputView = (TextView) view.findViewById(R.id.output);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
            view.setTag(holder);
        } else {
            holder = (ResultRowHolder) view.getTag();
        }

        if (holder.inputView != null && conversionModel != null) {
            // The source-file label is followed directly by the display name, with no separator
            // added here.
            holder.inputView.setText(activity.getString(R.string.source_file) + conversionModel.getDisplayName());
        }

        if (holder.outputView != null && conversionModel != null) {
            switch (conversionModel.getState()) {
                // Hides the bar but leaves outputView's text as it was, so a reused row keeps its
                // earlier status.
                case add:
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    return view;
                // The only case that breaks instead of returning. It reaches the final return with
                // the same result.
                case run:
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.outputView.setText(R.string.in_queue);
                    break;
                case download:
                    // Shows getProgress() against getDownloadSize() as formatted byte sizes. The
                    // bar treats getProgressPercent() as a percentage out of 100.
                    holder.outputView.setText(activity.getString(R.string.download_file) + ResultViewActivity.formatSize(conversionModel.getProgress()) + "/" + ResultViewActivity.formatSize(conversionModel.getDownloadSize()) + ")");
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setIndeterminate(false);
                    // The value is read as a percent, so 40 fills the bar to 40 of 100.
                    holder.progressBar.setProgress(conversionModel.getProgressPercent());
                    holder.progressBar.setMax(100);
                    return view;
                case file_not_read:
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.outputView.setText(R.string.file_not_read);
                    return view;
                case file_oversize:
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    // The file limit from ConverterApp is shown as a whole number followed by "
                    // Mb".
                    holder.outputView.setText(activity.getString(R.string.file_too_big) + Integer.toString(ConverterApp.getFileLimit()) + " Mb");
                    return view;
                case upload:
                    // getUploadProgress() is read as a percent here. Multiplying before dividing
                    // keeps small files from rounding to zero: 50 bytes at 25 gives 50*25/100 = 12,
                    // not 0. 4,000,000 bytes at 25 gives 1,000,000.
                    holder.outputView.setText(activity.getString(R.string.upload_file) + ResultViewActivity.formatSize(conversionModel.getFileSize() * conversionModel.getUploadProgress() / 100L) + "/" + ResultViewActivity.formatSize(conversionModel.getFileSize()) + ")");
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setProgress(conversionModel.getUploadProgress());
                    holder.progressBar.setMax(100);
                    return view;
                // No progress figure is shown for this state, so the bar runs indeterminate.
                case convert:
                    holder.outputView.setText(R.string.converting);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setIndeterminate(true);
                    return view;
                case end:
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    outputName = conversionModel.getOutputName();
                    // A null name, or one starting with "android", carries no server message. The
                    // flags below then pick the text, checked in this order: finished,
                    // downloadFailed, not started, and otherwise the result path.
                    if (outputName == null || outputName.startsWith("android")) {
                        if (conversionModel.isFinished()) {
                            holder.outputView.setText(R.string.file_not_found);
                            return view;
                        } else if (conversionModel.isDownloadFailed()) {
                            // Enqueued tells a retried download already handed to the download
                            // manager apart from one not yet retried.
                            if (conversionModel.isEnqueued()) {
                                holder.outputView.setText(R.string.file_downloading);
                                return view;
                            }
                            holder.outputView.setText(R.string.file_not_download);
                            return view;
                        } else if (!conversionModel.isStarted()) {
                            // A pending job that never started gets the contact-support message.
                            // Any other unstarted job is taken as a lost connection.
                            if (conversionModel.isPending()) {
                                holder.outputView.setText(R.string.error_converting_please_contact);
                                return view;
                            }
                            holder.outputView.setText(R.string.no_internet_conn);
                            return view;
                        } else {
                            holder.outputView.setText(activity.getString(R.string.result_r) + conversionModel.getFilePath());
                            return view;
                        }
                    } else {
                        // The generic error text is the fallback for any server name not listed
                        // below.
                        String string = activity.getString(R.string.error_converting_please_contact);
                        // The matches are exact and case-sensitive. For example "DRMError" shows
                        // protected_drm, while "drmerror" falls back to the generic text.
                        if (outputName.equals("not support")) {
                            string = activity.getString(R.string.not_support);
                        } else if (outputName.equals("not file e-book in archive")) {
                            string = activity.getString(R.string.not_ebook_inside);
                        } else if (outputName.equals("DRMError")) {
                            string = activity.getString(R.string.protected_drm);
                        } else if (outputName.equals("try")) {
                            string = activity.getString(R.string.server_broken);
                        } else if (outputName.equals("error;Terminated")) {
                            string = activity.getString(R.string.terminated);
                        } else if (outputName.equals("error;filecorrupt")) {
                            string = activity.getString(R.string.filecorrupt);
                        } else if (outputName.equals("server error")) {
                            string = activity.getString(R.string.server_error);
                        }
                        holder.outputView.setText(string);
                        return view;
                    }
                // Any other state leaves the row's text and bar as they were.
                default:
                    return view;
            }
        }

        // Reached when the model or the output view is null, and after the run case.
        return view;
    }
}
