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
    private final List<ConversionModel> fileNames = new CopyOnWriteArrayList<>();
    private final ToggleController toggleController = new ToggleController();
    private FeedbackPrompt fileTracker;
    private MainActivity mainActivity;
    private PendingAction pendingAction;
    private ConvertListAdapter adapter;
    private String outputFormat;
    private String targetFormat = "";
    private String adLabel;

    private Button convertButton, shareButton;
    private LinearLayout pdfLayout, firstLayout, ebookLayout, ebookOptionsLayout, footerLayout, extraLayout;
    private CheckBox imageCheckBox, checkBox;
    private EditText urlEditText, pageEditText, fileEditText;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ConversionModel.appContext = this;
        fileTracker = new FeedbackPrompt(getPackageName(), this);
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

    public static String getScript() {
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

    public List<ConversionModel> getFileNames() {
        return fileNames;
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
    public String getStatusText() {
        return "";
    }

    /**
     * Shows the page-range, e-book and cover rows and hides the image options, or the opposite.
     */
    public void setControlsVisible(boolean visible) {
        int other = visible ? View.VISIBLE : View.GONE;
        int image = visible ? View.GONE : View.VISIBLE;
        for (View view : new View[]{pdfLayout, ebookLayout, ebookOptionsLayout, footerLayout, extraLayout}) {
            view.setVisibility(other);
        }
        convertButton.setVisibility(image);
        shareButton.setVisibility(image);
        firstLayout.setVisibility(image);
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

    public FeedbackPrompt getFileTracker() {
        return fileTracker;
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

    public String getAdLabel() {
        return adLabel;
    }

    public void setAdLabel(String adLabel) {
        this.adLabel = adLabel;
    }

    public void logMenuClick(String item) {
        Log.d("ConverterApp", "menu click " + item);
    }

    public void setConvertButton(Button convertButton) {
        this.convertButton = convertButton;
    }

    public void setShareButton(Button shareButton) {
        this.shareButton = shareButton;
    }

    /** The resize box: the toggle controller sends the resize options while it is checked. */
    public void setPdfCheckBox(CheckBox pdfCheckBox) {
        toggleController.resizeCheckBox = pdfCheckBox;
    }

    public CheckBox getImageCheckBox() {
        return imageCheckBox;
    }

    public void setImageCheckBox(CheckBox imageCheckBox) {
        this.imageCheckBox = imageCheckBox;
    }

    public EditText getUrlEditText() {
        return urlEditText;
    }

    public void setUrlEditText(EditText urlEditText) {
        this.urlEditText = urlEditText;
    }

    public void setPdfLayout(LinearLayout pdfLayout) {
        this.pdfLayout = pdfLayout;
    }

    public void setFirstLayout(LinearLayout firstLayout) {
        this.firstLayout = firstLayout;
    }

    public void setEbookLayout(LinearLayout ebookLayout) {
        this.ebookLayout = ebookLayout;
    }

    public void setEbookOptionsLayout(LinearLayout ebookOptionsLayout) {
        this.ebookOptionsLayout = ebookOptionsLayout;
    }

    public void setFooterLayout(LinearLayout footerLayout) {
        this.footerLayout = footerLayout;
    }

    public void setExtraLayout(LinearLayout extraLayout) {
        this.extraLayout = extraLayout;
    }

    public EditText getPageEditText() {
        return pageEditText;
    }

    public void setPageEditText(EditText pageEditText) {
        this.pageEditText = pageEditText;
    }

    public EditText getFileEditText() {
        return fileEditText;
    }

    public void setFileEditText(EditText fileEditText) {
        this.fileEditText = fileEditText;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }
}
