/*
 * Shows a WhatsNewFragment alone, inside a full-screen FrameLayout built in code.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalivka.animatioo.R;

import ru.prinoto.stickman.widgets.WhatsNewFragment;

public class TestActivity extends BaseRoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WhatsNewFragment gift = new WhatsNewFragment();
        FrameLayout frameLayout = new FrameLayout(this);
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(lp);
        // The container needs this id because the transaction below adds the fragment by it.
        frameLayout.setId(R.id.gift_id);
        setContentView(frameLayout);
        // a recreated activity gets its fragment back from the saved state
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.gift_id, gift).commit();
        }
    }
}
