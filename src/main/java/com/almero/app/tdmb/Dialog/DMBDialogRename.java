/*
 * Shows a rename popup around an EditText, with a delete button that clears the text and an undo
 * button that puts it back. Every text change refreshes the delete/undo buttons through
 * checkedText and enables the confirm button only when the text is non-empty and differs from the
 * original name. The apply button and the keyboard Done action both go through onInputDone, which
 * hands non-empty text to IRenameDialogListener.onRenameRequested. Input filters reject pasted
 * supplementary characters with a toast and cap the length at DMBContent.DISPLAYNAME_MAX_LENGTH.
 */
package com.almero.app.tdmb.Dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBDialogRename extends DMBDialogWrapper implements DMBDialog.onDismissListener  {

    public interface IRenameDialogListener {
        public void onRenameDialogDismiss();
        public void onRenameRequested( String name);
    }

    private Context mContext;
    private IRenameDialogListener mListener;
    private EditText mEditView;
    private Button mDelBtn;
    private Button mUndoBtn;
    /**
     * Text saved by the delete button; undoText restores it.
     */
    private CharSequence mUndoText;
    /**
     * Set by the delete button and cleared by checkedText, it decides whether an empty field shows
     * the undo button or neither button.
     */
    private boolean mShowUndo = false;

    /**
     * Stays empty when no default text is given; the confirm button stays disabled while the text
     * equals this value.
     */
    private String mOrigName = "";

    private Button mConfirmButton = null;
    private Toast mDMBToast;

    private DMBDialog.OnConfigurationChangedListener mDialogConfigurationChangedListener = new DMBDialog.OnConfigurationChangedListener() {

        @Override
        public void onConfigurationChanged( Configuration newConfig ) {
        }

    };

    /**
     * Builds the whole dialog at once; the listener can be set afterwards because every callback
     * reads mListener when it fires.
     */
    public DMBDialogRename(Context context, String dafaultText ) {
        mContext = context;
        initDialog( dafaultText );
    }

    public void setListener( IRenameDialogListener listener) {
        mListener = listener;
    }

    private void initDialog( String dafaultText ) {

        FrameLayout editLayout = (FrameLayout)LayoutInflater.from(mContext).inflate(R.layout.dmbpop_rename, null );
        mEditView = (EditText)editLayout.findViewById(R.id.edit_text);
        mDelBtn = (Button) editLayout.findViewById(R.id.text_delete_btn);
        mUndoBtn = (Button) editLayout.findViewById(R.id.text_undo_btn);

        if( !TextUtils.isEmpty( dafaultText ) ) {
            // The default text is set before the filters are installed, so a longer default is
            // kept whole but only its first DISPLAYNAME_MAX_LENGTH characters are selected.
            int length = Math.min(dafaultText.length(), DMBContent.DISPLAYNAME_MAX_LENGTH);
            mEditView.setText( dafaultText );
            mEditView.setSelection( 0, length);
            mOrigName = dafaultText;
        }

        mDialog = new DMBDialog( mContext );
        mDialog.setCancelTouchOutside(true);
        mDialog.setOnConfigurationChangedListener(mDialogConfigurationChangedListener);
        mDialog.setTitle(R.string.tkn_rename_dialog_title);
        mDialog.setView( editLayout );
        // Cancel gets no listener of its own; apply shows an invalid-name toast when onInputDone
        // refuses, that is, when the text is empty or no listener is set.
        mDialog.setCancelButtonListener(null);
        mDialog.setApplyButtonListener( new DialogInterface.OnClickListener(){

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                if( !onInputDone() ) {
                    Toast.makeText( mContext, R.string.tkn_invalid_filename, Toast.LENGTH_SHORT).show();
                }
            }

        });

        mEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                DMBUtil.dmbLog( "EDITOR" , "ACTION ID : " + actionId );

                // Done closes the dialog only when onInputDone succeeds; otherwise false is
                // returned and the editor keeps its default handling.
                if( actionId == EditorInfo.IME_ACTION_DONE) {
                    if( onInputDone() ) {
                        mDialog.closeImmediately();
                        return true;
                    }
                }
                return false;
            }

        });

        mEditView.addTextChangedListener( new TextWatcher(){

            @Override
            public void afterTextChanged( Editable edit ) {
                DMBUtil.dmbLog( "afterTextChanged" , "Editable arg0 : " + edit );
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
                DMBUtil.dmbLog( "beforeTextChanged" , "CharSequence s : " + s + " start : " + start + " count : " + count + " after : " + after );
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                DMBUtil.dmbLog( "onTextChanged" , "CharSequence s : " + s + " start : " + start + " before : " + before + " count : " + count);

                checkedText();

                // mConfirmButton is null until show fetches it, and setButtonEnable skips null, so
                // changes before show have no effect on the button.
                if(s.length() == 0 || s.toString().equals(mOrigName)) {
                    setButtonEnable(mConfirmButton, false);
                } else {
                    setButtonEnable(mConfirmButton, true );
                }
            }

        });

        // Rejects input containing characters outside the BMP (e.g. emoji)
        InputFilter emojiFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                        int dend) {
                    // Every char index in the inserted range is checked; a supplementary code
                    // point is caught at its high surrogate and the whole insertion is dropped by
                    // returning "", while null keeps the input unchanged. Example: pasting two
                    // letters followed by an emoji inserts nothing and shows the toast.
                    for (int index = start; index < end; index++) {
                        int codePoint = Character.codePointAt(source, index);
                        if (Character.isSupplementaryCodePoint(codePoint)) {
                            showToast(R.string.tkn_not_paste_emoji);
                            return "";
                        }
                    }
                    return null;
                }
            };

        // The emoji check runs before the length cap of 20, the same cap as the selection above.
        mEditView.setFilters(new InputFilter[] {
                emojiFilter,
                new InputFilter.LengthFilter(DMBContent.DISPLAYNAME_MAX_LENGTH) });

        mDelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
                public void onClick(View v) {
                // mShowUndo must be set before deleteText, because setText("") triggers
                // onTextChanged and checkedText, which shows the undo button only when the field
                // is empty and this flag is true.
                mShowUndo = true;
                deleteText();
                checkedText();
            }
        });

        mUndoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
                public void onClick(View v) {
                undoText();
                checkedText();
            }
        });

        mDialog.setOnDismissListener(this);
    }

    /**
     * The confirm button is fetched only after the dialog is shown and starts disabled until the
     * text changes; the soft keyboard is forced visible.
     */
    public void show() {
        if( mDialog != null ) {
            if( !mDialog.isShowing() ) {
                mDialog.show( true );
                mConfirmButton = mDialog.getConfirmButton();
                if( !(mConfirmButton == null) ) {
                    setButtonEnable( mConfirmButton, false );
                }
                mDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
            }
        }
    }

    /**
     * The enabled state is written only when it differs from the current one.
     */
    public void setButtonEnable( Button btnType, boolean bEnable  ) {
        if( btnType != null ) {
            if( btnType.isEnabled() != bEnable ) {
                btnType.setEnabled(  bEnable  );
            }
        }
    }

    /**
     * nResult is not used; the rename itself is delivered earlier through onRenameRequested.
     */
    @Override
    public void onDismiss( int nResult ) {
        if( mListener != null ) {
            mListener.onRenameDialogDismiss();
        }
    }

    private boolean onInputDone() {
        if( mListener != null && !TextUtils.isEmpty( mEditView.getText().toString() )) {
            mListener.onRenameRequested( mEditView.getText().toString() );
            return true;
        }
        return false;
    }

    private void deleteText() {
        mUndoText = mEditView.getText();
        mEditView.setText("");
        mEditView.requestFocus();
    }

    private void undoText() {
        // Nothing is restored unless saved text exists; the cursor is then placed at the end of
        // the restored text.
        if( !TextUtils.isEmpty( mUndoText ) ) {
            mEditView.setText( mUndoText );
            mEditView.setSelection( mEditView.length() );
            mEditView.requestFocus();
        }
    }

    /**
     * Non-empty text shows delete; empty text after a delete shows undo; empty text otherwise
     * hides both and clears the pending undo.
     */
    private void checkedText() {
        CharSequence text = mEditView.getText();
        if( !TextUtils.isEmpty(text) ) {
            mShowUndo = false;
            mDelBtn.setVisibility(View.VISIBLE);
            mUndoBtn.setVisibility(View.GONE);
        }
        else if( mShowUndo && TextUtils.isEmpty(text) ) {
            mDelBtn.setVisibility(View.GONE);
            mUndoBtn.setVisibility(View.VISIBLE);
        }
        else {
            mShowUndo = false;
            mDelBtn.setVisibility(View.GONE);
            mUndoBtn.setVisibility(View.GONE);
        }
    }

    private void showToast(int nResID) {
        Resources res = mContext.getResources();
        if( res == null )
            return;
        String message = res.getString(nResID);
        if( message == null || TextUtils.isEmpty(message) )
            return;

        // Cancels the previous toast so that repeated rejected pastes do not queue up several
        // messages.
        if (mDMBToast != null )
            mDMBToast.cancel();
        mDMBToast = Toast.makeText(mContext, nResID, Toast.LENGTH_SHORT);
        mDMBToast.show();
    }

}
