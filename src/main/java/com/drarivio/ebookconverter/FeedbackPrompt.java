/*
 * Decides when to ask the user for a store rating and shows a dialog offering the store page, an
 * email to the developers, or a refusal. The constructor counts app starts in the "settings"
 * SharedPreferences and sets shouldAsk on every third start, but only once more than 10 good
 * ratings are stored and no feedback flag has been saved. recordGoodRating raises both the stored
 * total and a count for this instance; shouldShowPrompt needs at least two of the latter, a prior
 * markPromptShown call and shouldAsk still set. Creating the dialog clears shouldAsk, and choosing
 * the store or "no" stores the feedback flag, which stops all later prompts.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.drarivio.imageconverter.R;

/**
 * Allow collect good rating from user and give him ability leave feedback via Play market or E-mail
 * */
public class FeedbackPrompt {
    /**
     * All counters are stored as decimal strings under these keys and parsed back with
     * Integer.parseInt.
     */
    private final String goodKey = "Good";
    private final String feedbackKey = "feedback";
    Context context;
    private SharedPreferences prefs;
    private int goodCount = 0;
    private String packageName;
    /**
     * Set only by the constructor and cleared by createFeedbackDialog, so at most one dialog per
     * instance leads to a prompt.
     */
    private boolean shouldAsk = false;
    /**
     * Good ratings recorded by this instance only, unlike goodCount, which is the stored total
     * across starts.
     */
    private int goodActions = 0;
    /**
     * 0 until markPromptShown sets it to 1; shouldShowPrompt returns false while it is 0.
     */
    private int promptShown = 0;

    FeedbackPrompt(String packageName, Context context) {
        this.packageName = packageName;
        this.context = context;

        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        int startCount = 0;
        int feedbackSent = 0;

        if (prefs.contains("Start")) {
            startCount = Integer.parseInt(prefs.getString("Start", "0"));
        }
        if (prefs.contains(goodKey)) {
            goodCount = Integer.parseInt(prefs.getString(goodKey, "0"));
        }
        if (prefs.contains(feedbackKey)) {
            feedbackSent = Integer.parseInt(prefs.getString(feedbackKey, "0"));
        }
        // The incremented start count is written back asynchronously with apply before the
        // every-third check.
        startCount += 1;
        SharedPreferences.Editor start_editor = prefs.edit();
        start_editor.putString("Start", Integer.toString(startCount));
        start_editor.apply();
        if (startCount % 3 == 0) { // ask every third
            // Example: stored "Start" of "5" becomes 6, 6 % 3 == 0, so with a stored goodCount of
            // 11 and no feedback flag, shouldAsk becomes true.
            if (goodCount > 10 && feedbackSent == 0) {
                shouldAsk = true;
            }
        }
    }

    /**
     * Starts the view intent only if some installed activity can handle it; otherwise it does
     * nothing.
     */
    public static void openUrl(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Builds the dialog but does not show it. shouldAsk is cleared here, at creation, so
     * shouldShowPrompt turns false even if the dialog is never displayed.
     */
    androidx.appcompat.app.AlertDialog createFeedbackDialog(final Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder dlgAlert = new androidx.appcompat.app.AlertDialog.Builder(activity);
        dlgAlert.setMessage(activity.getString(R.string.feedback));

        String no = activity.getString(R.string.no);
        String ok = activity.getString(R.string.ok);
        String write_us = activity.getString(R.string.write_us);

        dlgAlert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openMarket();
            }
        });
        // Storing the flag on "no" makes the constructor's feedbackSent check fail on every later
        // start, so the user is never asked again.
        dlgAlert.setNeutralButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor feedback_editor = prefs.edit();
                feedback_editor.putString(feedbackKey, "1");
                feedback_editor.apply();
            }
        });
        // Sending an email does not store the feedback flag, so the prompt can come back on a
        // later start.
        dlgAlert.setNegativeButton(write_us, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sendFeedbackEmail(activity.getString(R.string.app_name));
            }
        });
        shouldAsk = false;

        return dlgAlert.create();
    }

    /**
     * The stored total feeds the constructor's "more than 10" rule on later starts; goodActions
     * feeds shouldShowPrompt in this instance.
     */
    void recordGoodRating() {
        goodCount++;
        SharedPreferences.Editor start_editor = prefs.edit();
        start_editor.putString(goodKey, Integer.toString(goodCount));
        start_editor.apply();
        goodActions++;
    }

    /**
     * Marks feedback as sent before launching, so the prompt is suppressed even if no store app
     * opens.
     */
    void openMarket() {
        SharedPreferences.Editor feedback_editor = prefs.edit();
        feedback_editor.putString(feedbackKey, "1");
        feedback_editor.apply();

        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setData(Uri.parse("market://details?id=" + packageName));

        // NEW_TASK is needed because context may not be an Activity.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {

            context.startActivity(goToMarket);

        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id="+ context.getPackageName());
        }
    }


    void sendFeedbackEmail(String appName) {
        // ACTION_SENDTO with a bare "mailto:" limits the handlers to email apps; the app name
        // becomes the subject, and nothing happens if no email app is installed.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(
                Intent.EXTRA_SUBJECT, appName);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailIntent);
        }
    }

    boolean shouldShowPrompt() {
        if (goodActions < 2) return false; // at least 2 good actions should make to ask for rating
        // Returns false until markPromptShown has been called.
        if (promptShown == 0) return false;

        return shouldAsk;
    }

    void markPromptShown() {
        promptShown = 1;
    }
}
