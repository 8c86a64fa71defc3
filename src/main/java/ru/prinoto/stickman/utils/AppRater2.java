/*
 * Asks the user for a rating once, on the third counted launch, through a two-step dialog.
 * maybeOffer counts its calls in the private "apprater" preferences. When the count reaches three
 * it calls show and sets a flag, so later calls return at once. show builds a dialog where a first
 * "yes" leads to a store prompt and a first "no" leads to a feedback prompt, logging analytics
 * events along the way.
 */
package ru.prinoto.stickman.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;

public class AppRater2 {

    private static final String PREF_NAME = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_ASK = "dontask";
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    public static boolean maybeOffer(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean dontAsk = pref.getBoolean(DONT_ASK, false);

        if (dontAsk) {
            return false;
        }

        boolean offered = false;

        // Increment launch counter
        long launch_count = pref.getLong(LAUNCH_COUNT, 0) + 1;

        // Each call counts as a launch: the first and second calls store 1 and 2 and return false,
        // and the third shows the dialog.
        SharedPreferences.Editor ed = pref.edit();
        ed.putLong(LAUNCH_COUNT, launch_count);
        ed.apply();

        // The check is equality, so even without the flag a count past three would not prompt
        // again.
        if (launch_count == LAUNCHES_UNTIL_PROMPT) {
            show(context);
            // Reuses the editor applied above; applying it again persists the flag, so the dialog
            // is never offered again.
            ed.putBoolean(DONT_ASK, true);
            ed.apply();
            offered = true;
        }

        return offered;
    }

    public static void show(Context context) {
        Analytics.event("ui", "app_rater2", "shown");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(context).inflate(R.layout.apprater2, null);
        dialog.setContentView(view);

        final TextView viewMsg = (TextView) view.findViewById(R.id.apprater_msg);
        final LinearLayout layMain = (LinearLayout) view.findViewById(R.id.apprater_lay_main);
        final LinearLayout layFuck = (LinearLayout) view.findViewById(R.id.apprater_lay_fuck);
        final LinearLayout layGreat = (LinearLayout) view.findViewById(R.id.apprater_lay_great);
        final Button yesYesButton = (Button) view.findViewById(R.id.apprater_yes1_yes2);
        final Button yesNoButton = (Button) view.findViewById(R.id.apprater_yes1_no2);
        final Button noNoButton = (Button) view.findViewById(R.id.apprater_no1_no2);
        final Button noYesButton = (Button) view.findViewById(R.id.apprater_no1_yes2);

        Button yesButton = (Button) view.findViewById(R.id.apprater_yes1);
        Button noButton = (Button) view.findViewById(R.id.apprater_no1);

        final View.OnClickListener dismiss = v -> dialog.dismiss();
        // A view holds one click listener, and the one set further down replaces this dismiss, so
        // the first "no" switches panels instead of closing.
        noButton.setOnClickListener(dismiss);
        yesNoButton.setOnClickListener(dismiss);
        noNoButton.setOnClickListener(dismiss);

        yesButton.setOnClickListener(v -> {
            layMain.setVisibility(View.INVISIBLE);
            layGreat.setVisibility(View.VISIBLE);
            viewMsg.setText(R.string.app_rater_to_market);

            // The second-step buttons get listeners only after the first choice, so they do
            // nothing before their panel is shown.
            yesYesButton.setOnClickListener(v12 -> {
                try {
                    Uri uri;
                    // Amazon builds open their store page; other builds open the market details
                    // page of this package.
                    if (BuildType.isAmazon()) {
                        uri = Uri.parse("https://www.amazon.com/dp/B0192SEND0");
                    } else {
                        uri = Uri.parse("market://details?id=" + context.getPackageName());
                    }
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    // If the store cannot be opened, for example when nothing handles the URI, the
                    // error is only printed; the event is still logged and the dialog still
                    // closes.
                    e.printStackTrace();
                }
                Analytics.event("ui", "app_rater2", "good");
                dialog.dismiss();
            });

        });

        noButton.setOnClickListener(v -> {
            layMain.setVisibility(View.INVISIBLE);
            layFuck.setVisibility(View.VISIBLE);
            viewMsg.setText(R.string.app_rater_feedback);

            noYesButton.setOnClickListener(v1 -> {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.appname));
                // A chooser lets the user pick a mail app for the prefilled message, with the app
                // name as its subject.
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.whattodo)));
                Analytics.event("ui", "app_rater2", "bad+feedback");
                dialog.dismiss();
            });
        });

        // Touches outside the dialog do not close it, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

    }

}
