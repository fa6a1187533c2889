/*
 * Builds and runs the app's dialog window in one of two modes. In the framed mode, a layout is
 * assembled in code, and its title, message, single-choice list and button row stay hidden until a
 * setter fills them; in the other mode, a caller's layout is the whole window. Every path that
 * ends the dialog (button click, back, touch outside, timeout, closeImmediately) goes through
 * close, which dismisses only a showing dialog and then hands one result to the onDismissListener.
 * onStart and onStop bracket the shown period: onStart registers the configuration callbacks and
 * posts the timeout, and onStop removes both and clears the application's dialog focus flag.
 * Between them, onWindowFocusChanged keeps that flag current, and key events reach the optional
 * key listener before the platform handling.
 */
package com.almero.app.tdmb.Dialog;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.tdmb.DMBApplication;
import com.almero.app.tdmb.R;

/**
 * The app's dialog. Framed (title, message, single-choice list or a body view, button row) or,
 * with a layout as the whole window, a bare popup. Every close reports its result once to the
 * onDismissListener; back, touch outside, Cancel/No and the timeout report RESULT_NEGATIVE.
 */
public class DMBDialog extends Dialog {

    /**
     * Results handed to onDismissListener.onDismiss; every path except a Confirm, Yes or Apply
     * click reports RESULT_NEGATIVE.
     */
    private static final int RESULT_POSITIVE = 1;
    private static final int RESULT_NEGATIVE = -1;

    /**
     * Installed with setDialogKeyEvtListener; dispatchKeyEvent calls it for every key event, down
     * and up alike, before the platform handling.
     */
    public interface IDMBDialogKeyListener {
        boolean onDialogKeyEvent(KeyEvent event);
    }

    /**
     * The dialog's own result listener, separate from DialogInterface.OnDismissListener; close
     * reports to it, while a plain dismiss() call does not.
     */
    public interface onDismissListener {
        void onDismiss(int nResult);
    }

    /**
     * Receives configuration changes only between onStart and onStop, while mComponentCallbacks is
     * registered.
     */
    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    private IDMBDialogKeyListener mKeyListener;
    private onDismissListener mDismissListener;
    private OnConfigurationChangedListener mConfigurationChangedListener;

    private TextView mTitleView;
    private TextView mMessageView;
    private ListView mListView;
    private FrameLayout mBody;
    private LinearLayout mButtonLayout;
    private Button mCancelButton;
    private Button mConfirmButton;

    /** Milliseconds the dialog stays open after show; -1 keeps it open. */
    private int mDuration = -1;
    /**
     * Created with no looper argument, so it binds to the constructing thread's looper and the
     * timeout runs there; the dialog must be built on a thread that has a looper, normally the
     * main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Ends the dialog as a cancel; if the dialog has already closed, close returns early and
     * nothing is reported twice.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            close(RESULT_NEGATIVE);
        }
    };

    /**
     * Forwards configuration changes to the optional listener; onLowMemory does nothing.
     */
    private ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (mConfigurationChangedListener != null)
                mConfigurationChangedListener.onConfigurationChanged(newConfig);
        }

        @Override
        public void onLowMemory() {
        }
    };

    public DMBDialog(Context context) {
        this(context, 0, false);
    }

    /**
     * Framed dialog with the layout as its body.
     */
    public DMBDialog(Context context, int layoutId) {
        this(context, layoutId, false);
    }

    /**
     * With bWholeWindow the layout is the whole window, otherwise it is the body of the frame.
     */
    public DMBDialog(Context context, int layoutId, boolean bWholeWindow) {
        // The whole-window mode uses the DMBDialogRoot style and the framed mode the DMBDialog
        // style.
        super(context, bWholeWindow ? R.style.DMBDialogRoot : R.style.DMBDialog);
        // A window feature must be requested before any content is set, so this comes ahead of
        // both setContentView and createFrame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only the framed branch builds the frame views; in whole-window mode they stay null, so
        // the frame setters (setMessage, setView, the button and list setters) need the framed
        // mode, and setTitle checks for it.
        if (bWholeWindow) {
            setContentView(layoutId);
        } else {
            createFrame();
            // Layout id 0 leaves the body empty for a later setView; any other id is inflated
            // straight into mBody.
            if (layoutId != 0)
                LayoutInflater.from(getContext()).inflate(layoutId, mBody, true);
        }
    }

    /**
     * Stacks title, message, list, body and button row top to bottom in one vertical LinearLayout;
     * every part except the body starts GONE and a setter makes it visible, so an unused part
     * takes no space.
     */
    private void createFrame() {
        Context context = getContext();
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);

        mTitleView = new TextView(context, null, 0, R.style.dmb_popup_title);
        mTitleView.setVisibility(View.GONE);
        frame.addView(mTitleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mMessageView = new TextView(context, null, 0, R.style.dmb_pop_style2);
        mMessageView.setVisibility(View.GONE);
        frame.addView(mMessageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mListView = new ListView(context);
        mListView.setVisibility(View.GONE);
        frame.addView(mListView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mBody = new FrameLayout(context);
        frame.addView(mBody, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mButtonLayout = new LinearLayout(context);
        mButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        mButtonLayout.setVisibility(View.GONE);
        // Both buttons have width 0 and weight 1, so two visible buttons split the row equally,
        // Cancel on the left; a lone visible button fills the row because its GONE partner takes
        // no share.
        mCancelButton = new Button(context);
        mCancelButton.setVisibility(View.GONE);
        mButtonLayout.addView(mCancelButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mConfirmButton = new Button(context);
        mConfirmButton.setVisibility(View.GONE);
        mButtonLayout.addView(mConfirmButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        frame.addView(mButtonLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(frame);
    }

    /**
     * Builds and shows a message dialog that closes itself after nDuration ms.
     */
    public static DMBDialog createInfoDialog(Context context, int nMessageId, int nDuration,
            IDMBDialogKeyListener keyListener) {
        // setDuration runs before show, while isShowing is still false, so it only stores the time
        // and onStart posts the timeout; the returned dialog is already showing and can be ended
        // early with close or closeImmediately.
        DMBDialog dialog = new DMBDialog(context);
        dialog.setMessage(nMessageId);
        dialog.setDuration(nDuration);
        dialog.setDialogKeyEvtListener(keyListener);
        dialog.show(true);
        return dialog;
    }

    /**
     * bDimBehind dims the windows behind the dialog.
     */
    public void show(boolean bDimBehind) {
        // The flag is set or cleared before show, so the window appears with the requested
        // dimming.
        if (bDimBehind)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        show();
    }

    /**
     * Dismisses a showing dialog and reports nResult to the onDismissListener.
     */
    public void close(int nResult) {
        // This guard makes the report happen once: a timeout, back press or second click arriving
        // after the dialog is gone returns here without calling the listener.
        if (!isShowing())
            return;
        // Dismiss comes before the report, so the listener sees a closed dialog and may open
        // another; for example, a Yes click runs its button listener, then close(1) dismisses and
        // reports 1.
        dismiss();
        if (mDismissListener != null)
            mDismissListener.onDismiss(nResult);
    }

    public void closeImmediately() {
        close(RESULT_NEGATIVE);
    }

    /**
     * Back and touch outside come here.
     */
    @Override
    public void cancel() {
        // super.cancel is not called, so back and touch outside end the dialog only through close
        // and report RESULT_NEGATIVE; an OnCancelListener set through the platform API is not run.
        close(RESULT_NEGATIVE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and removed in onStop, so a dialog shown again after a close
        // registers afresh without doubling up.
        getContext().registerComponentCallbacks(mComponentCallbacks);
        // The timeout counts from each start; a negative duration, including the -1 default, posts
        // nothing, and 0 closes on the next turn of the looper.
        if (mDuration >= 0)
            mHandler.postDelayed(mTimeoutRunnable, mDuration);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the timeout here covers every way the dialog leaves the screen, including a
        // direct dismiss() that bypasses close.
        mHandler.removeCallbacks(mTimeoutRunnable);
        getContext().unregisterComponentCallbacks(mComponentCallbacks);
        ((DMBApplication) getContext().getApplicationContext()).mDMBDialogFocused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ((DMBApplication) getContext().getApplicationContext()).mDMBDialogFocused = hasFocus;
    }

    /**
     * The key listener sees every key first; true from it consumes the key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true for KEYCODE_BACK, for example, keeps the dialog open, because the key
        // never reaches the platform handling that calls cancel.
        if (mKeyListener != null && mKeyListener.onDialogKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * -1 turns the timeout off. While showing, the new duration counts from now.
     */
    public void setDuration(int nDuration) {
        // Example: setDuration(3000) while showing removes any pending timeout and closes the
        // dialog 3000 ms after this call; called before show, it only stores the value for
        // onStart.
        mDuration = nDuration;
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (isShowing() && mDuration >= 0)
            mHandler.postDelayed(mTimeoutRunnable, mDuration);
    }

    public void setConfirmButtonListener(DialogInterface.OnClickListener listener) {
        // Confirm, Yes and Apply all share the right-hand button, so the last of these calls sets
        // its text and listener; Cancel and No share the left-hand button the same way.
        setButton(mConfirmButton, R.string.tkn_confirm, listener, DialogInterface.BUTTON_POSITIVE, RESULT_POSITIVE);
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        setButton(mConfirmButton, R.string.tkn_yes, listener, DialogInterface.BUTTON_POSITIVE, RESULT_POSITIVE);
    }

    public void setApplyButtonListener(DialogInterface.OnClickListener listener) {
        setButton(mConfirmButton, R.string.tkn_apply, listener, DialogInterface.BUTTON_POSITIVE, RESULT_POSITIVE);
    }

    public void setCancelButtonListener(DialogInterface.OnClickListener listener) {
        setButton(mCancelButton, R.string.tkn_cancel, listener, DialogInterface.BUTTON_NEGATIVE, RESULT_NEGATIVE);
    }

    public void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
        setButton(mCancelButton, R.string.tkn_no, listener, DialogInterface.BUTTON_NEGATIVE, RESULT_NEGATIVE);
    }

    /**
     * A click calls the listener, then closes the dialog with nResult.
     */
    private void setButton(Button button, int textId, final DialogInterface.OnClickListener listener,
            final int which, final int nResult) {
        // Any call shows both the button and the row that holds it; with a null listener, the
        // button only closes the dialog.
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        mButtonLayout.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the dialog is still showing, so it can still read the
                // list's checked item; which is BUTTON_POSITIVE or BUTTON_NEGATIVE, and the close
                // after it reports nResult.
                if (listener != null)
                    listener.onClick(DMBDialog.this, which);
                close(nResult);
            }
        });
    }

    /**
     * The button of the confirm place (Confirm, Yes or Apply).
     */
    public Button getConfirmButton() {
        // Returned even while the button is GONE because no confirm-side setter has run.
        return mConfirmButton;
    }

    /**
     * A click checks the item and calls the listener with its position.
     */
    public void setSingleChoiceItems(int arrayId, int checkedItem,
            final DialogInterface.OnClickListener listener) {
        // Rows come from the string array resource arrayId, each drawn with the platform's
        // single-choice row layout.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_list_item_single_choice,
                getContext().getResources().getTextArray(arrayId));
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // checkedItem marks the starting choice; in single-choice mode the list itself moves the
        // check to each clicked row.
        mListView.setItemChecked(checkedItem, true);
        mListView.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item click does not close the dialog; the listener gets the row position as
                // which, and closing is left to a button or to the listener.
                if (listener != null)
                    listener.onClick(DMBDialog.this, position);
            }
        });
    }

    public ListView getListView() {
        return mListView;
    }

    public void setMessage(int messageId) {
        mMessageView.setText(messageId);
        mMessageView.setVisibility(View.VISIBLE);
    }

    public void setView(View view) {
        // Views go into the FrameLayout body after any layout the constructor inflated, so several
        // calls stack on top of each other.
        mBody.addView(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        // mTitleView is null in whole-window mode, where only the window title is set.
        super.setTitle(title);
        if (mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setVisibility(View.VISIBLE);
        }
    }

    public void setCancelTouchOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
    }

    public View getViewByID(int id) {
        return findViewById(id);
    }

    public void setWindowPosition(int x, int y) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // x and y are offsets from the edge that the window's gravity names, so set the gravity
        // too when placing the window.
        attrs.x = x;
        attrs.y = y;
        getWindow().setAttributes(attrs);
    }

    public void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    public void setWindowSize(int width, int height) {
        // width and height are pixels, or the MATCH_PARENT and WRAP_CONTENT constants of the
        // window layout params.
        getWindow().setLayout(width, height);
    }

    public WindowManager.LayoutParams getWindowAttributes() {
        // Changes to the returned params take effect once passed to setWindowAttributes, as
        // setWindowPosition does.
        return getWindow().getAttributes();
    }

    public void setWindowAttributes(WindowManager.LayoutParams attrs) {
        getWindow().setAttributes(attrs);
    }

    public void setOnDismissListener(onDismissListener listener) {
        // An overload of the platform's setOnDismissListener: this interface sets the result
        // listener used by close, while a DialogInterface.OnDismissListener goes to the platform's
        // own listener.
        mDismissListener = listener;
    }

    public void setDialogKeyEvtListener(IDMBDialogKeyListener listener) {
        mKeyListener = listener;
    }

    public void setOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        mConfigurationChangedListener = listener;
    }
}
