/*
 * A panel of four frame buttons (add, delete, copy, paste) that forwards each click to
 * MainActivity2 and then redraws the given StickmanView. Paste and Delete are dimmed and disabled
 * according to the shared SceneManager state. init must run after the view is created, because it
 * wires the injected buttons and syncs their state.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.widgets.StickmanView;

public class FrameOpsFragment extends RoboFragment implements View.OnClickListener {
	
	/**
	 * Set only by init, which also attaches the click listeners, so onClick never runs before this
	 * field is set.
	 */
	private StickmanView mStickmanView;
	
	@InjectView(R.id.frame_ops_add)
	private Button mAdd;
	
	@InjectView(R.id.frame_ops_del)
	private Button mDelete;
	
	@InjectView(R.id.frame_ops_copy)
	private Button mCopy;
	
	@InjectView(R.id.frame_ops_paste)
	private Button mPaste;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_lay_frame_ops, null);
        if (EnvUtils.isTablet()) {
            view.setBackgroundColor(getResources().getColor(com.zalivka.commons.R.color.dark_grey));
        }
        // Consumes every touch on the panel background so touches do not fall through to views
        // beneath it; the buttons still receive their own clicks.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
		return view;
	}
	
	/**
	 * Needs the injected buttons, so call it after onCreateView. It stores the view to redraw,
	 * syncs the button state and only then wires the clicks.
	 */
	public void init(StickmanView stView) {
		mStickmanView = stView;
		updateUI();
		setListeners();
	}
	
	private void setListeners() {
		mAdd.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mCopy.setOnClickListener(this);
		mPaste.setOnClickListener(this);
	}
	
	/**
	 * Paste drops to 20% opacity and is disabled when SceneManager has no copied frame, and Delete
	 * does the same when SceneManager says deletion is not allowed. Call this after any change to
	 * frames.
	 */
	public void updateUI() {
		mPaste.setAlpha(SceneManager.getInstance().hasFrameToPaste() ? 1.f : 0.2f);
		mPaste.setEnabled(SceneManager.getInstance().hasFrameToPaste());
		
		mDelete.setAlpha(SceneManager.getInstance().canDelete() ? 1.f : 0.2f);
		mDelete.setEnabled(SceneManager.getInstance().canDelete());
	}

	@Override
	public void onClick(View v) {
		MainActivity2 act = (MainActivity2) getActivity();
		switch (v.getId()) {
		
		case R.id.frame_ops_add:
			act.addFrame();
			break;
			
		// Copy and paste change whether a frame is waiting to be pasted, so the buttons are
		// re-synced right away; add and delete do not refresh them here.
		case R.id.frame_ops_copy:
			act.copyFrame();
			updateUI();
			break;
			
		case R.id.frame_ops_del:
			act.deleteFrame();
			break;
		
		case R.id.frame_ops_paste:
			act.pasteFrame();
			updateUI();
			break;
		
		}
		
		mStickmanView.invalidate();
		
	}

}
