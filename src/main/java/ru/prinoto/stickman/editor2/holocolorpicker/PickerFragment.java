package ru.prinoto.stickman.editor2.holocolorpicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.zalivka.animatioo.R;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.events.NewColorEvent;

/**
 * Colour wheel dialog (wheel and saturation/value bar, plus an opacity bar when alpha is asked for).
 * OK posts a NewColorEvent with the action it was shown for and the picked colour.
 */
public class PickerFragment extends DialogFragment {

    private static final String ACTION = "action", COLOR = "color", ALPHA = "alpha";

    public static void showPicker(FragmentManager fm, String action, int color, boolean alpha) {
        Bundle args = new Bundle();
        args.putString(ACTION, action);
        args.putInt(COLOR, color);
        args.putBoolean(ALPHA, alpha);
        PickerFragment picker = new PickerFragment();
        picker.setArguments(args);
        picker.show(fm, action);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.color_picker, container, false);
        ColorPicker picker = view.findViewById(R.id.picker_wheel);
        picker.addSVBar((SVBar) view.findViewById(R.id.picker_sv));
        OpacityBar opacity = view.findViewById(R.id.picker_opacity);
        if (getArguments().getBoolean(ALPHA)) {
            picker.addOpacityBar(opacity);
        } else {
            opacity.setVisibility(View.GONE);
        }
        int color = getArguments().getInt(COLOR);
        picker.setOldCenterColor(color);
        picker.setColor(color);

        view.findViewById(R.id.picker_ok).setOnClickListener(v -> {
            EventBus.getDefault().post(new NewColorEvent(getArguments().getString(ACTION), picker.getColor()));
            dismiss();
        });
        return view;
    }
}
