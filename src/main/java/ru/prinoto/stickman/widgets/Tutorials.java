/*
 * A FrameLayout that inflates the tutorials layout and links its buttons to HtmlTutorial pages.
 * Two buttons open the editor and multi-frame tutorials, and the third button is hidden.
 * showDialog wraps a new instance in an AlertDialog.
 */
package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalivka.animatioo.R;

import java.util.Locale;

import ru.prinoto.stickman.help.HtmlTutorial;

public class Tutorials extends FrameLayout {

  public Tutorials(Context context) {
    super(context);
    init(context);
  }

  public Tutorials(Context context, AttributeSet attrs){
    super(context, attrs);
    init(context);
  }

  private void init(final Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.tutorials, this);
    
    // The language is read once when the view is built. Only a device language of "ru" selects the
    // Russian pages; every other language gets the English ones.
    final String lang = Locale.getDefault().getLanguage().toLowerCase();
    findViewById(R.id.do_watch_tut_1).setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // HtmlTutorial receives the page key under "tut_extra".
        Intent intent = new Intent(context, HtmlTutorial.class);
        intent.putExtra("tut_extra", "ru".equals(lang) ? "editor_tutorial_ru" : "editor_tutorial_en");
        context.startActivity(intent);
      }
    });
    findViewById(R.id.do_watch_tut_2).setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, HtmlTutorial.class);
        intent.putExtra("tut_extra", "ru".equals(lang) ? "multiframed_tutorial_ru" : "multiframed_tutorial_en");
        context.startActivity(intent);
      }
    });
    Button bt = (Button)findViewById(R.id.do_watch_tut_0);
    // The first tutorial button is always hidden, leaving two visible entries.
    bt.setVisibility(View.GONE);
  }
  
  public static void showDialog(Activity c) {
    AlertDialog.Builder ad = new AlertDialog.Builder(c);
    Tutorials tutorials = new Tutorials(c);
    ad.setTitle(R.string.tutorials);
    ad.setView(tutorials);
    ad.create().show();
  }
}
