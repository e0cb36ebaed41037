/*
 * Dialog fragment that inflates the rename layout, focuses its text field and shows the soft
 * keyboard; when the keyboard's Done action fires, the entered text is handed to the hosting
 * activity through RenameDialogListener and the dialog closes. The host activity must implement
 * that interface, or the cast in onEditorAction throws ClassCastException.
 */
package ch.torlerix.aritag;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class RenameDialog extends DialogFragment implements TextView.OnEditorActionListener {
    private EditText mEditText;

    public interface RenameDialogListener {
        void onFinishRenameDialog(String inputText);
    }

    /**
     * Empty public constructor so the framework can recreate the fragment.
     */
    public RenameDialog() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_name, container);


        mEditText = view.findViewById(R.id.txt_description);

        // Set dialog title
        getDialog().setTitle("Rename ariTag");

        mEditText.requestFocus();
        getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mEditText.setOnEditorActionListener(this);

        return view;
    }

    // Fires whenever the textfield has an action performed
    // In this case, when the "Done" button is pressed
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action returns false and is left to default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {

            // Return input text to activity
            RenameDialogListener activity = (RenameDialogListener) getActivity();
            activity.onFinishRenameDialog(mEditText.getText().toString());
            this.dismiss();
            return true;
        }
        return false;
    }



}
