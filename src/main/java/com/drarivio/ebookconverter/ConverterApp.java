package com.drarivio.ebookconverter;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drarivio.imageconverter.BuildConfig;
import com.drarivio.imageconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's shared state: the chosen files, the conversion jobs, the option views that
 * ConvertFragment hands over, and the settings the service reads.
 */
public class ConverterApp extends Application {
    enum PendingAction {SHOW_DIALOG}

    private static ConverterApp instance;

    private final List<Uri> uriList = new ArrayList<>();
    private final List<ConversionModel> pathList = new ArrayList<>();
    // written by the service's worker thread while the screens read it
    private final List<ConversionModel> jobs = new CopyOnWriteArrayList<>();
    private final ToggleController toggleController = new ToggleController();
    private FeedbackPrompt feedbackPrompt;
    private MainActivity mainActivity;
    private PendingAction pendingAction;
    private ConvertListAdapter adapter;
    private String outputFormat;
    private String targetFormat = "";
    private String renamePath;

    private Button configureImageButton, configureResizeButton;
    private LinearLayout pageRangeLayout, resizeLayout, authorLayout, titleLayout, targetLayout, coverLayout;
    private CheckBox pageRangeCheckBox, coverCheckBox;
    private EditText pageRangeEditText, authorEditText, titleEditText;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ConversionModel.appContext = this;
        feedbackPrompt = new FeedbackPrompt(getPackageName(), this);
    }

    public static String getConverterType() {
        return "image";
    }

    /** The trial flavour converts files up to getFileLimit() MB. */
    public static boolean isDemo() {
        return BuildConfig.FLAVOR.equals("trial");
    }

    public static boolean isPro() {
        return !isDemo();
    }

    public static int getFileLimit() {
        return 10;
    }

    public static String getUploadPage() {
        return "image/upload.php";
    }

    public static String getAppName() {
        return instance.getString(R.string.app_name);
    }

    /** Results are saved here; the FileProvider covers this folder. */
    public String getDownloadDir() {
        return new File(getFilesDir(), "converted").getPath();
    }

    public List<Uri> getUriList() {
        return uriList;
    }

    public List<ConversionModel> getPathList() {
        return pathList;
    }

    public List<ConversionModel> getJobs() {
        return jobs;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isNotificationEnabled() {
        return preferences().getBoolean("notifications", true);
    }

    public boolean isHeuristicsEnabled() {
        return preferences().getBoolean("heuristics", false);
    }

    public boolean isRemoveFirstImage() {
        return preferences().getBoolean("remove_first_image", false);
    }

    /** The cover's path; no control of this version sets one. */
    public String getCoverPath() {
        return "";
    }

    /**
     * Shows the page-range, e-book and cover rows and hides the image options, or the opposite.
     */
    public void setControlsVisible(boolean visible) {
        int other = visible ? View.VISIBLE : View.GONE;
        int image = visible ? View.GONE : View.VISIBLE;
        for (View view : new View[]{pageRangeLayout, authorLayout, titleLayout, targetLayout, coverLayout}) {
            view.setVisibility(other);
        }
        configureImageButton.setVisibility(image);
        configureResizeButton.setVisibility(image);
        resizeLayout.setVisibility(image);
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void changeOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getTargetFormat() {
        return targetFormat;
    }

    public void setTargetFormat(String targetFormat) {
        this.targetFormat = targetFormat;
    }

    public ConvertListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ConvertListAdapter adapter) {
        this.adapter = adapter;
    }

    /** Reloads the file list's adapter from getPathList(). */
    @SuppressWarnings("unchecked")
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(pathList);
        }
    }

    public FeedbackPrompt getFeedbackPrompt() {
        return feedbackPrompt;
    }

    public ToggleController getToggleController() {
        return toggleController;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    PendingAction getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(PendingAction pendingAction) {
        this.pendingAction = pendingAction;
    }

    public String getRenamePath() {
        return renamePath;
    }

    public void setRenamePath(String renamePath) {
        this.renamePath = renamePath;
    }

    public void logMenuClick(String item) {
        Log.d("ConverterApp", "menu click " + item);
    }

    public void setConfigureImageButton(Button configureImageButton) {
        this.configureImageButton = configureImageButton;
    }

    public void setConfigureResizeButton(Button configureResizeButton) {
        this.configureResizeButton = configureResizeButton;
    }

    /** The resize box: the toggle controller sends the resize options while it is checked. */
    public void setResizeCheckBox(CheckBox resizeCheckBox) {
        toggleController.resizeCheckBox = resizeCheckBox;
    }

    public CheckBox getPageRangeCheckBox() {
        return pageRangeCheckBox;
    }

    public void setPageRangeCheckBox(CheckBox pageRangeCheckBox) {
        this.pageRangeCheckBox = pageRangeCheckBox;
    }

    public EditText getPageRangeEditText() {
        return pageRangeEditText;
    }

    public void setPageRangeEditText(EditText pageRangeEditText) {
        this.pageRangeEditText = pageRangeEditText;
    }

    public void setPageRangeLayout(LinearLayout pageRangeLayout) {
        this.pageRangeLayout = pageRangeLayout;
    }

    public void setResizeLayout(LinearLayout resizeLayout) {
        this.resizeLayout = resizeLayout;
    }

    public void setAuthorLayout(LinearLayout authorLayout) {
        this.authorLayout = authorLayout;
    }

    public void setTitleLayout(LinearLayout titleLayout) {
        this.titleLayout = titleLayout;
    }

    public void setTargetLayout(LinearLayout targetLayout) {
        this.targetLayout = targetLayout;
    }

    public void setCoverLayout(LinearLayout coverLayout) {
        this.coverLayout = coverLayout;
    }

    public EditText getAuthorEditText() {
        return authorEditText;
    }

    public void setAuthorEditText(EditText authorEditText) {
        this.authorEditText = authorEditText;
    }

    public EditText getTitleEditText() {
        return titleEditText;
    }

    public void setTitleEditText(EditText titleEditText) {
        this.titleEditText = titleEditText;
    }

    public CheckBox getCoverCheckBox() {
        return coverCheckBox;
    }

    public void setCoverCheckBox(CheckBox coverCheckBox) {
        this.coverCheckBox = coverCheckBox;
    }
}
