/*
 * Unlocks all content when the user types a code derived from this device's identifier. The
 * constructor picks the identifier shown to the user, and onViewCreated wires up the input field,
 * the OK button and the copy control. The OK handler compares the trimmed input against getMd5Hash
 * of that identifier and of the device id, then unlocks through DbUtils. The copy button puts the
 * shown identifier on the clipboard so the user can pass it on.
 */
package ru.prinoto.stickman.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

public class GiftCodeFragment extends DialogFragment {

    String mId;

    public GiftCodeFragment() {
        // getSingleAccountName returns null, so mId always becomes the first 12 characters of the
        // Android ID.
        mId = getSingleAccountName();
        if ( TextUtils.isEmpty(mId)) {
            mId = getDeviceId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gift_code, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mInput = (EditText) view.findViewById(R.id.gift_input);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables OK whenever the field has text and disables it when the field is empty;
                // mOk is assigned below, before any edit can fire this.
                mOk.setEnabled(!TextUtils.isEmpty(s));
            }
        });
        TextView idView = (TextView) view.findViewById(R.id.gift_id);
        idView.setText(mId);

        mOk = (Button) view.findViewById(R.id.gift_ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = getMd5Hash(mId);
                String realId = getMd5Hash(getDeviceId());
                // A null hash means MD5 is unavailable, and then the click does nothing.
                if (id != null) {
                    String text = mInput.getText().toString().trim();
                    // Either code is accepted; the two match the same input while mId holds the
                    // device id.
                    if (id.equals(text) || realId.equals(text)) {
                        DbUtils.unlock(getActivity(), "all");
                        // After unlocking, the Manifest singleton's postPrepare runs before the
                        // success message, and the fragment closes only when that message's OK is
                        // pressed.
                        Manifest.getInstance().postPrepare();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.success);
                        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            GiftCodeFragment.this.dismiss();
                        });
                        builder.create().show();
                    } else {
                        Toast.makeText(getActivity(), "WRONG CODE", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        View copyBtn = view.findViewById(R.id.gift_copy);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyId();
                Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Button mOk;
    EditText mInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Phones get a dialog with no title bar; tablets show the gift-code title.
        if (!EnvUtils.isTablet()) {
            dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(getString(R.string.gift_code_enter));
        }
        return dialog;
    }

    /**
     * Hashes the input's default-charset bytes with MD5 and keeps the first 8 digest bytes. Each
     * byte is shifted left one bit, so its top bit is dropped, its lowest bit is zero and the last
     * hex digit is always even. The bytes are printed as unsigned hexadecimal. Leading zero bytes
     * vanish from the number, and the loop pads only to 8 characters, so the code has 8 to 16 hex
     * digits.
     */
    public static String getMd5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5 = md.digest(input.getBytes());
            // only the first 8 bytes of the digest are used
            byte[] shortened = new byte[8];
            for (int i=0; i<shortened.length; i++) {
                shortened[i] = (byte) (((int) md5[i]) << 1);
            }
            BigInteger number = new BigInteger(1, shortened);
            String md5Hex = number.toString(16);

            while (md5Hex.length() < shortened.length) {
                md5Hex = "0" + md5Hex;
            }

            return md5Hex;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            return null;
        }
    }

    private void copyId() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("id", mId);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the application's content resolver and keeps its
     * first 12 characters.
     */
    final String getDeviceId() {
        return Settings.Secure.getString(StickmanApp.sInstance.getContentResolver(),
                Settings.Secure.ANDROID_ID).substring(0,12);
    }

    private String getSingleAccountName() {
        return null;
    }

}
