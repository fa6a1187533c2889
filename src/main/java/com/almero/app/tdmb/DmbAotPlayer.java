/*
 * Runs a DMB TV player inside an always-on-top floating window. The service builds the window's
 * view and title bar and registers as an observer of the shared TDMBController. It then turns
 * controller events, UI messages, media keys and system broadcasts into playback, scanning and
 * exit actions. Controller events pass through dmb_event_handler, which first copies each event
 * into mSavedLastEvent and may strip a saved-event bit before acting on it; UI views post their
 * requests to AotMessageHandler, which drops most of them while the window is hidden. Channel
 * playback goes requestPlayChannel, then requestPlayUi, then setPlayChannel, and the channel
 * changer stays locked until the controller reports the play as ready or started. Bits in
 * mModuleState track UI initialisation, camera conflicts and takeover by another observer, and
 * onDestroy reads them to decide whether to stop the controller.
 */
package com.almero.app.tdmb;

import android.alwaysontopservice.AlwaysOnTopService;
import android.alwaysontopservice.AlwaysOnTopWindow;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.oem.OemFramework;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.Controller.TDMBControllerObservers;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataManager.TDMBChannels;
import com.almero.app.tdmb.DataType.DMBEvent;
import com.almero.app.tdmb.DataType.DMBRadioInfo;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DmbAotMessage;
import com.almero.app.tdmb.View.DMBChChanger;
import com.almero.app.tdmb.View.DmbAotResizerView;
import com.almero.app.tdmb.View.DmbAotTitleBarExView;
import com.almero.app.tdmb.View.DmbAotView;

/**
 * As an IObserver it receives controller events in dmb_event_handler. As an AlwaysOnTopService it
 * supplies the floating view and title bar through the onCreate*View callbacks.
 */
public class DmbAotPlayer extends AlwaysOnTopService implements IObserver {
   private static final boolean DEBUG = true;
   private static final String TAG = "DmbAotPlayer";
   private static final String PREFERENCE_NAME = "dmbPreference";
   private static final String PREFERENCE_KEY_AOT_WIDTH = "aotWidth";
   /**
    * Bit set in mModuleState once requestPlayUi has run. onAirPlayReady refreshes the UI only
    * while this bit is clear.
    */
   private static final int FLAG_UI_INIT = 1;
   /**
    * Bit set when a camera conflict is seen in onWindowShown. While it is set, checkException
    * skips its call and roaming checks.
    */
   private static final int FLAG_CAMERA_RUNNING = 2;
   /**
    * Compared against the low four bits of the camera state in onWindowShown, and against the
    * whole value in isGazeCamera.
    */
   private static final int RUNNING_GAZE_RECOGNITION = 5;
   /**
    * Weak-signal auto-stop delay in milliseconds: 180000 ms is three minutes of continuous weak
    * field before the window is finished.
    */
   private static final int WEAKFIELD_TIMER_ELAPSE = 180000;
   // player only (title bar hidden)
   private static final int VIEW_MODE_NARROW = 0;
   // channel list with title bar
   private static final int VIEW_MODE_DETAIL = 1;
   private DMBApplication mDMBApp;
   private TDMBController mController;
   private DMBChChanger mChannelChanger;
   /**
    * Bit field built from FLAG_UI_INIT (1), FLAG_CAMERA_RUNNING (2) and the value 16.
    * startActivityPlayer overwrites the whole field with 16, which clears the other bits.
    */
   private int mModuleState;
   private boolean mReplacedControllerObserver;
   /**
    * Either VIEW_MODE_NARROW or VIEW_MODE_DETAIL. setViewMode assigns it only after the views are
    * switched, so the toggle in onChangeViewMode reads the mode currently shown.
    */
   private int mViewMode;
   private AotMessageHandler mAotMessageHandler;
   private TextView mTitleView;
   /**
    * Copy of the most recent controller event, taken before any bit is stripped. The posted
    * runnable in initUi reads it to resume a scan that was in progress when this observer
    * registered, then clears it.
    */
   private DMBEvent mSavedLastEvent;
   private View mAotBackgroundView;
   /**
    * Set once the battery check finishes the window. checkException then skips its call and
    * roaming toasts.
    */
   private boolean mExitByLowBattery;

   /**
    * Both constants equal 16, so the test (mModuleState & FLAG_EXIT_MASK) ==
    * FLAG_REG_ANOTHER_OBSERVER is simply whether bit 16 is set. That bit is set when another
    * observer takes over or when the full-screen player is launched.
    */
   private static final int FLAG_REG_ANOTHER_OBSERVER = 16;
   private static final int FLAG_EXIT_MASK = 16;
   private BroadcastReceiver mBroadcastReceiver;
   private View.OnClickListener mActionButtonClickListener;
   private DmbAotResizerView.OnResizeListener mOnResizeListener;
   private DmbAotView mAotScreenView;
   private DMBDataManager mDmbDatabase;
   private DmbAotTitleBarExView mTitleBarExView;
   
   public DmbAotPlayer() {
      // The channel changer serialises play requests. lock(true) is taken before cmdPlayAir, and
      // lock(false) returns a reserved channel index, or -1 when none is waiting.
      mChannelChanger = new DMBChChanger();
      mModuleState = 0;
      mViewMode = VIEW_MODE_DETAIL;
      mExitByLowBattery = false;
      mReplacedControllerObserver = false;
      // The no-argument Handler binds to the looper of the thread that constructs the service.
      mAotMessageHandler = new AotMessageHandler();
      mBroadcastReceiver = new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action != null) {
               // Every battery broadcast is checked, so the window closes as soon as the level
               // crosses the low-battery threshold.
               if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                  onLowBattery(intent);
               } else {
                  // The two DMB exit actions fall through to the final else, which finishes the
                  // window. Every other action is matched inside this branch.
                  if (!action.equals("com.android.dmb.exitcommand") && !action.equals("android.intent.action.DMB_END")) {
                     if(action.equals("com.lguplus.rms.ACTION_STATUS")){
                        // The extra defaults to true, so a status broadcast without the extra
                        // never finishes the window.
                        boolean isConnectedMedia = intent.getBooleanExtra("connected", true);
                        if (DMBUtil.checkRMS(context, "connected") && !isConnectedMedia) {
                           mAotMessageHandler.sendFinishAotMessage();
                        }
                     } else if (action.equals("android.intent.action.LID_STATE")) {
                        // Once bit 16 is set, the cover no longer hides or resumes the window,
                        // because another observer or the full-screen player owns playback.
                        if ((mModuleState & FLAG_EXIT_MASK) == FLAG_REG_ANOTHER_OBSERVER) {
                           log("ignore smartcover event, because of another observer registered!!!!");
                           return;
                        }
                        
                        boolean bOpenClose = intent.getBooleanExtra("value", false);
                        
                        log("SMART_COVER_ACTION receive " + bOpenClose);
                        
                        // A closed cover puts the controller into the inactive state and hides the
                        // window. Opening it shows the window, resets the surface background and
                        // replays the last channel.
                        if (!bOpenClose) {
                           mController.cmdInActive();
                           log("hideWindow");
                           hideWindow();
                        } else {
                           showWindow(true);
                           mAotScreenView.setSurfaceBackground();
                           requestPlayChannel(mDmbDatabase.getLastChannelIndex());               
                        }
                     }
                  } else {
                     mAotMessageHandler.sendFinishAotMessage();
                  }
               }
            }
         }
      };
      mActionButtonClickListener = new View.OnClickListener() {
         public void onClick(View v) {
            startActivityPlayer();
         }
      };
      
      mOnResizeListener = new DmbAotResizerView.OnResizeListener() {
         public void onResizeStart() {
            log("onResizeStart");
            setPositionFixing(true);
            mAotScreenView.onResizeStart();
         }
         
         // The return value comes straight from the screen view's resize, which decides whether
         // the delta was applied.
         public boolean onResize(float deltaX, float deltaY) {
            return mAotScreenView.resize(deltaX, deltaY);
         }
         
         public void onResizeEnd() {
            log("onResizeEnd");
            setPositionFixing(false);
            mAotScreenView.onResizeEnd();
            
            // The width is stored in dp so it can be restored on a screen of any density. For
            // example, 450 px at density 2.0 is saved as 225 dp, which is also the default read
            // back in onCreateAlwaysOnView.
            ViewGroup.LayoutParams lp = mAotScreenView.getLayoutParams();
            float itemWidth = (float) lp.width / getResources().getDisplayMetrics().density;
            
            // save window width in dp
            SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putFloat(PREFERENCE_KEY_AOT_WIDTH, itemWidth);
            editor.commit();
         }
      };
   }
   
   /**
    * Inflates the window content, restores its saved size, then starts the modules and the title
    * bar. The view is returned to the always-on-top framework to host.
    */
   public View onCreateAlwaysOnView() {      
      log("onCreateAlwaysOnView");
      mDMBApp = (DMBApplication)getApplicationContext();
      mAotScreenView = (DmbAotView)getLayoutInflater(R.layout.dmb_aot_main);
      mAotScreenView.setAotMessageHandler(mAotMessageHandler);
      mAotScreenView.setMoveListener(getMoveListener());
      mAotScreenView.setOnResizeListener(mOnResizeListener);
      // Passing false to setMoveVisibleWindow before the view is returned.
      setMoveVisibleWindow(false);
      
      SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, 0);
      // 225 dp is used until a resize has saved a width. The height is derived from the width, so
      // the aspect ratio stays fixed at DmbAotView.VIEWSIZE_RATIO.
      float listWidth = pref.getFloat(PREFERENCE_KEY_AOT_WIDTH, 225.0f);
      ViewGroup.LayoutParams lp = mAotScreenView.getLayoutParams();
      lp.width = DMBUtil.getDensityPixel(this, listWidth);
      lp.height = (int)(DMBUtil.getDensityPixel(this, listWidth) * DmbAotView.VIEWSIZE_RATIO);
      
      // initModules runs before initTitle, yet the runnable it posts uses mTitleBarExView, which
      // initTitle creates. This depends on the posted runnable running after this method returns.
      initModules();
      initTitle();
      
      return mAotScreenView;
   }
   
   public void OnRestoreState() {
      log("OnRestoreState");
      super.OnRestoreState();
   }

   public void OnSaveState() {
      log("OnSaveState");
      super.OnSaveState();
   }
   
   public void onConfigurationChanged(Configuration newConfig) {
      if(mTitleView != null){
         // The title size is read from resources again because the dimension can differ per
         // configuration.
         mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.aot_title_size));
      }
      if(mAotScreenView != null)
         mAotScreenView.dispatchConfigurationChanged(newConfig);
      
      super.onConfigurationChanged(newConfig);
   }

   private void initModules() {
      log("initModules");
      // The receiver is registered first, so exit, cover and battery broadcasts apply from the
      // start.
      registerBroadcastReceiver();
      // mDmbDatabase is assigned before registering as an observer, because event handling reads
      // it for channel counts and the last index.
      mDmbDatabase = DMBDataManager.getInstance(getApplicationContext());
      mController = TDMBController.getInstance(this, -1);
      // The boolean result decides, in initUi, whether this window requests playback itself or
      // only keeps the screen on.
      mReplacedControllerObserver = mController.registerObserver(this);
      initUi();
   }
   
   private void initTitle(){
      // Title Bar
      try {
          mAotBackgroundView = getAlwaysOnTopBG();
          mAotBackgroundView.setBackground(null);
             
          ImageButton action_btn = (ImageButton) getActionBtn();
          action_btn.setImageResource(R.drawable.aot_list_title_icon_action_selector);
          LinearLayout.LayoutParams action_param = (LinearLayout.LayoutParams)action_btn.getLayoutParams();
          action_param.leftMargin = DMBUtil.getDensityPixel(this, 5.0f);
          action_btn.setLayoutParams(action_param);      
      } catch(NoSuchMethodError err){
          log("initTitle -NoSuchMethodError : " + (err.getMessage()));
      }
      
      // The extra title bar view handed to the framework by onCreateTitleBarExView. Its buttons
      // report through the shared message handler.
      mTitleBarExView = (DmbAotTitleBarExView)getLayoutInflater().inflate(R.layout.dmb_aot_titlebar_ex, null);
      mTitleBarExView.setAotMessageHandler(mAotMessageHandler);
      mTitleBarExView.setFocusable(true);
      
      setActionBtnVisibility(View.VISIBLE);
      setActionBtnOnClickListener(mActionButtonClickListener);
      getActionBtn().setFocusable(true);
      // The mini-mode button is removed, which leaves action, title and close in the title bar.
      setMiniModeBtnVisibility(View.GONE);
      
      ImageButton close_btn = (ImageButton)getCloseBtn();
      close_btn.setImageResource(R.drawable.aot_list_title_icon_close_selector);
      close_btn.setFocusable(true);
      LinearLayout.LayoutParams close_param = (LinearLayout.LayoutParams) close_btn.getLayoutParams();
      close_param.rightMargin = DMBUtil.getDensityPixel(this, 5.0f);
      close_btn.setLayoutParams(close_param);
      // Moving focus left from the close button goes to the view with id aot_title_mode.
      close_btn.setNextFocusLeftId(R.id.aot_title_mode);
      
      mTitleView = (TextView) getTitleView();
      mTitleView.setSingleLine(true);
      mTitleView.setEllipsize(TextUtils.TruncateAt.END);
      mTitleView.setGravity(Gravity.CENTER_VERTICAL);
      mTitleView.setIncludeFontPadding(false);
      mTitleView.setFocusable(false);
      mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.aot_title_size));
      setTitleText(getString(R.string.tkn_aot_title));
      LinearLayout.LayoutParams title_param = (LinearLayout.LayoutParams) mTitleView.getLayoutParams();            
      title_param.leftMargin = DMBUtil.getDensityPixel(this, 5.0f);
      title_param.rightMargin = DMBUtil.getDensityPixel(this, 5.0f);
      mTitleView.setLayoutParams(title_param);
      
      View title_bar = getTitleBar();
      LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) title_bar.getLayoutParams();
      // The title bar height is fixed at 33 dp, converted to pixels for the current density.
      param.height = DMBUtil.getDensityPixel(this, 33.0f);
      title_bar.setLayoutParams(param);
      getAlwaysOnTopBG().setBackgroundResource(R.drawable.aot_bg);
   }

   /**
    * Decides the initial view mode and playback once the main looper runs the posted runnable. By
    * then the observer registration has happened and any event delivered during it is in
    * mSavedLastEvent.
    */
   private void initUi() {
      log("initUi : " + mModuleState);
      Handler aotUiHandler = new Handler(getMainLooper());
      aotUiHandler.post(new Runnable() {
         public void run() {
            // Runs first so a call or roaming condition can queue the finish message before
            // playback is requested.
            checkException();
            // A saved scanning event means a scan was running when this window attached. The list
            // view is forced and view-mode switching is disabled for the rest of the scan.
            if (mSavedLastEvent != null && (mSavedLastEvent.getEvt() & TDMBControllerObservers.MASK_SCANNING_EVENT) == TDMBControllerObservers.MASK_SCANNING_EVENT) {
               int event = mSavedLastEvent.getEvt();
               setViewMode(VIEW_MODE_DETAIL);
               mTitleBarExView.enableViewModeButton(false);
               // If the saved event is a cancel or a completed scan, the scanning UI is not
               // restarted. Only in-progress scans resume, with their last progress value when one
               // was sent in arg2.
               if((event & TDMBController.EVT_CANCEL_CHANNEL_SCAN) != TDMBController.EVT_CANCEL_CHANNEL_SCAN
                     && (event & TDMBController.EVT_CHANNEL_SCAN_DONE) != TDMBController.EVT_CHANNEL_SCAN_DONE) {
                  mAotScreenView.startScanning();
                  if (mSavedLastEvent.getArg2() != null) {
                     mAotScreenView.setScanProgress((Integer)mSavedLastEvent.getArg2());
                  }
               }
               mSavedLastEvent= null;
            } else {
               // With no stored channels only the list makes sense, so detail mode is forced.
               if (mDmbDatabase.getChannelCount() == 0) { 
                  setViewMode(VIEW_MODE_DETAIL);
               } else {
                  // A last index of -1 is replaced with 0, so narrow mode and playback always have
                  // a valid channel to show.
                  if (mDmbDatabase.getLastChannelIndex() == -1) {
                     mDmbDatabase.setLastChannelName(0);
                  }
                  setViewMode(VIEW_MODE_NARROW);
               }
               // When registerObserver returned false, this window starts playback of the last
               // channel itself.
               if (!mReplacedControllerObserver) {
                  requestPlayChannel(mDmbDatabase.getLastChannelIndex());
               } else if (mDmbDatabase.getChannelCount() != 0) {
                  // observer was replaced: playback is driven by the controller, only keep the screen on
                  setKeepScreenOn(true);
               }
            }
         }
      });
  }
  
   /**
    * Returns the view built in initTitle. It is null if the framework calls this before
    * onCreateAlwaysOnView.
    */
   public View onCreateTitleBarExView() {
      return mTitleBarExView;
   }
  
   public void onCreate() {
      super.onCreate();
      log("onCreate");
      AlwaysOnTopWindow cWindow = (AlwaysOnTopWindow)getWindow();
      // Volume keys pressed while the window has focus adjust the music stream, which carries DMB
      // audio.
      cWindow.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }
   
  public void onWindowShown() {
     super.onWindowShown();
     
     // The low four bits of the camera state equal to 5, combined with isMediaRunning(0), hide the
     // window straight away. Otherwise the crash-camera poll can take up to about one second
     // before the window is finished.
     if (((OemFramework.Camera.isRunning() & 0xF) == RUNNING_GAZE_RECOGNITION) && isMediaRunning(0)) {
        // Setting this bit stops checkException from adding its own toast and finish message.
        mModuleState |= FLAG_CAMERA_RUNNING;
        Toast.makeText(this, R.string.tkn_cannot_run_aot_gazerecognition, Toast.LENGTH_SHORT).show();
        requestHideSelf();
     } else if(isCrashCamera()) {
        mModuleState |= FLAG_CAMERA_RUNNING;
        Toast.makeText(this, R.string.tkn_aot_exit_for_camera_running, Toast.LENGTH_SHORT).show();
        mAotMessageHandler.sendFinishAotMessage();
     }
  }
  
  /**
   * Tears down in an order where every use of mDmbDatabase, including the widget broadcast of the
   * last channel's names, comes before the database is closed.
   */
  public void onDestroy() {
     requestAudioFocus(false);
     // Home-screen widgets receive the last played channel and service name through this
     // broadcast.
     Intent intentForWidget = new Intent("android.appwidget.action.APPWIDGET_UPDATE_CH");
     intentForWidget.putExtra("channelName", mDmbDatabase.getChannelName(mDmbDatabase.getLastChannelIndex()));
     intentForWidget.putExtra("serviceName", mDmbDatabase.getServiceName(mDmbDatabase.getLastChannelIndex()));
     getApplicationContext().sendBroadcast(intentForWidget);
      unregisterBroadcastReceiver();
      // Removes any pending weak-field message, so a timer cannot fire after the service is gone.
      killWeakFieldTimer();
      log("mModuleState : " + mModuleState);
      // The controller is told to exit only when bit 16 is clear. After a takeover or a hand-off
      // to the full-screen player, the controller is left running.
      if ((mModuleState & FLAG_EXIT_MASK) != FLAG_REG_ANOTHER_OBSERVER) {
         log("cmdexit");
         mController.cmdExit(this);
      }
      mDmbDatabase.close();
      log("onDestroy");
      super.onDestroy();
   }
   
   public void onWindowFocusChanged(boolean hasFocus) {
      if (DEBUG) log("onWindowFocusChanged : " + hasFocus);
      // Published on the application object so other components can see whether this window holds
      // focus.
      mDMBApp.mDMBAotPlayerFocused = hasFocus;
      // Losing focus while the list is open and a channel is playing collapses the window back to
      // the bare player. The collapse happens only when at least one channel exists.
      if (mDmbDatabase != null && !hasFocus
            && (mViewMode == VIEW_MODE_DETAIL) && isPlayingChannel() && isAlwaysOnViewShown()) {
         if(mDmbDatabase.getChannelCount() > 0){
            setViewMode(VIEW_MODE_NARROW);
         }
      }
      super.onWindowFocusChanged(hasFocus);
   }
   
   public void OnMediaState(int type, int state) {
      log("OnMediaState Type[" + type + "] State[" + state + "] Camera[" + (OemFramework.Camera.isRunning() & 0xF) + "]");
      
      // A type 1 state 0 report always finishes the window, and the toast appears only if the
      // window is visible. For a type 0 state 0 report, isGazeCamera may poll for about one second
      // before deciding.
      if (type == 1 && state == 0){
         if (isAlwaysOnViewShown()) {
            Toast.makeText(this, R.string.tkn_aot_exit_for_crash_camera, Toast.LENGTH_SHORT).show();
         }   
         mAotMessageHandler.sendFinishAotMessage();
      } else if (type == 0 && state == 0 && isGazeCamera()) {
         Toast.makeText(this, R.string.tkn_aot_exit_for_gazerecognition, Toast.LENGTH_SHORT).show();
         mAotMessageHandler.sendFinishAotMessage();
      }
   }
   
   public void OnTitleMoveStart() {
      // Clears the pressed state of the action button, so dragging the title does not leave it
      // looking pressed.
      getActionBtn().setPressed(false);
      super.OnTitleMoveStart();
   }
    
   public void OnTitleMoveStop() {
      super.OnTitleMoveStop();
   }
    
   /**
    * Handles controller events. checkSavedEvent runs first, so the scanning UI and saved-event
    * recovery happen before the specific case below.
    */
   public void dmb_event_handler(DMBEvent dmbEvent) {
      // This local keeps the value before stripping and is used only for the log line.
      int event = dmbEvent.getEvt();
      if (DEBUG) log("[AOTDMBPlayer] evt : " + Integer.toHexString(event));
      int result = dmbEvent.getResult();
      boolean isSaved = checkSavedEvent(dmbEvent);
      
      // checkSavedEvent may strip the saved-event bit, so switch on the current value
      switch (dmbEvent.getEvt()) {
         case TDMBController.EVT_ANTENNA_NUM_CHANGED:
            onAntennaLevelChanged((Integer) dmbEvent.getArg1());
            break;
            
         case TDMBController.EVT_ACTIVE:
            // Only a replayed saved event triggers playback here. A live EVT_ACTIVE does nothing.
            if(isSaved)
               requestPlayChannel(mDmbDatabase.getLastChannelIndex());
            break;
            
         case TDMBController.EVT_CHANNEL_SCAN_DONE:
            onChannelScanDone((TDMBChannels) dmbEvent.getArg1());
            break;
            
         case TDMBController.EVT_CHANNEL_INFO:
            onChannelInfo((TDMBChannels) dmbEvent.getArg1(), (Integer) dmbEvent.getArg2());
            // Each channel found during a scan is added to the scanning data, and the list view is
            // told to show the new row.
            mDmbDatabase.appendScanningChannelData((TDMBChannels) dmbEvent.getArg1());
            mAotScreenView.appendChannelData();
            break;
            
         case TDMBController.EVT_CANCEL_CHANNEL_SCAN:
            onChannelScanCancelled();
            break;
            
         case TDMBController.EVT_CHINFO_CHANGED:
            onChannelInfoChanged();
            break;
            
         case TDMBController.EVT_INIT:
            onInit(dmbEvent);
            break;
            
         case TDMBController.EVT_EXIT:
            // The observer is removed on controller exit, so no further events reach this window.
            mController.unRegisterObserver(this);
            break;
            
         case TDMBController.EVT_AIRPLAY_READY:
            onAirPlayReady(result);
            break;
            
         case TDMBController.EVT_AIRPLAY_STARTED:
            onAirPlayStarted(dmbEvent, isSaved);
            break;
            
         case TDMBController.EVT_WEAK_ELEC_FIELD:
            onWeakField();
            break;
            
         case TDMBController.EVT_OUT_OF_WEAK_ELEC_FIELD:
            onOutOfWeakField();
            break;
            
         case TDMBController.EVT_INACTIVE:
            if(isSaved){
               if (DEBUG) log("requestPlayChannel");
               requestPlayChannel(mDmbDatabase.getLastChannelIndex());
            }
            break;
            
         // The UI is refreshed for the last channel without issuing a new play command.
         case TDMBController.EVT_OBSERVER_READY:
            requestPlayUi(mDmbDatabase.getLastChannelIndex());
            break;
            
         // The controller singleton is fetched again and the changer unlocked before replaying.
         // Without the unlock, a lock left over from the old controller would make setPlayChannel
         // skip cmdPlayAir.
         case TDMBController.EVT_REVIVE_CONTROLLER:
            mChannelChanger.lock(false);
            mController = TDMBController.getInstance(this, -1);
            requestPlayChannel(mDmbDatabase.getLastChannelIndex());
            break;
            
         case TDMBController.EVT_GET_NATIVE_SETUP_RESULT:
            if(DEBUG) log("EVT_GET_NATIVE_SETUP_RESULT");
            // A result of 1 shows the toast, then kills the process after 2000 ms through the
            // handler. If the window is hidden by then, handleMessage drops that message.
            if(result == 1){
               Toast.makeText(this, R.string.tkn_cannot_run_aot_with_dmbpro, Toast.LENGTH_SHORT).show();
               mAotMessageHandler.sendEmptyMessageDelayed(AotMessageHandler.EVT_EXIT_DMBAPP_FOR_PROCESS_ERROR, 2000);
             }else{
               requestAudioFocus(true);
             }
            break;
            
         case TDMBController.EVT_REREG_OBSERVER:
            DMBUtil.dmbLog("CHECKREREG", "EVT_REREG_OBSERVER");
            // The changer is unlocked before registering again, so a play request lost with the
            // previous registration cannot block new ones.
            mChannelChanger.lock(false);
            mController.registerObserver(this);
            break;
            
         case TDMBController.EVT_REGISTERED_ANOTHER_OBSERVER:
            // Setting bit 16 first makes onDestroy skip cmdExit and makes cover events ignored,
            // leaving the controller to the new observer.
            mModuleState |= FLAG_REG_ANOTHER_OBSERVER;
            mController.unRegisterObserver(this);
            mAotMessageHandler.sendFinishAotMessage();
            break;
            
         case TDMBController.EVT_ERROR_NOTIFY:
            if (DEBUG) log("EVT_ERROR_NOTIFY");
            // Any controller error ends the whole application process at once.
            android.os.Process.killProcess(android.os.Process.myPid());
            break;
            
         case TDMBController.EVT_DLS_INFO:
            DMBRadioInfo d = (DMBRadioInfo) dmbEvent.getUserParam();
            onDlsInfo(d.getDlsType(), d.getDlsLength(), d.getDlsData());
            break;
            
         case TDMBController.EVT_SLS_INFO:
            DMBRadioInfo s = (DMBRadioInfo) dmbEvent.getUserParam();
            onSlsInfo(s.getSlsLength(), s.getSlsData());
            break;
            
         case TDMBController.EVT_CHANNEL_SCAN_PROGRESS:
            // During a scan the event's result field carries the progress value, not a status
            // code.
            onChannelScanProgress(dmbEvent.getResult());
            break;
      }
   }
   
   private void setKeepScreenOn(boolean on) {
      if (DEBUG) {
         log("setKeepScreenOn : " + on);
      }
      AlwaysOnTopWindow cWindow = (AlwaysOnTopWindow)getWindow();
      if (on) {
         cWindow.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
         cWindow.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
   }
   
   /**
    * Requests or abandons audio focus with a null listener, so focus changes from other apps are
    * not reported back here.
    */
   private void requestAudioFocus(boolean focus) {
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      if (focus) {
         audioManager.requestAudioFocus( null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      } else {
         audioManager.abandonAudioFocus(null);
      }
   }
   
   /**
    * Copies the event into mSavedLastEvent, then handles the saved-event and scanning bits.
    * Returns true only when the saved-event bit was set. That bit is cleared on the caller's
    * object with XOR, so the caller's switch sees the plain event code.
    */
   private boolean checkSavedEvent(DMBEvent dmbEvent) {
      boolean bSaved = false;
      if (DEBUG) log("[AOTDMBPlayer] evt : " + Integer.toHexString(dmbEvent.getEvt()));
      
      mSavedLastEvent = new DMBEvent(dmbEvent.getEvt(),dmbEvent.getResult(),dmbEvent.getArg1(),dmbEvent.getArg2(),dmbEvent.getUserParam());
      if ((dmbEvent.getEvt() & TDMBControllerObservers.MASK_LAST_EVENT) == TDMBControllerObservers.MASK_LAST_EVENT) {
         bSaved = true;
         dmbEvent.setEvt(dmbEvent.getEvt() ^ TDMBControllerObservers.MASK_LAST_EVENT);
         // A saved local event replays the last channel. Otherwise playback is assumed to be
         // running already, so only the antenna level from arg2 and the keep-screen-on flag are
         // restored.
         if ((dmbEvent.getEvt() & TDMBControllerObservers.MASK_LOCAL_EVENT) == TDMBControllerObservers.MASK_LOCAL_EVENT) {
            requestPlayChannel(mDmbDatabase.getLastChannelIndex());
         } else {
            Integer antNum = (Integer) dmbEvent.getArg2();
            if (antNum != null) {
               onAntennaLevelChanged(antNum.intValue());
            }
            if (mDmbDatabase.getChannelCount() != 0) { 
               setKeepScreenOn(true);
            }
         }
      } else if ((dmbEvent.getEvt() & TDMBControllerObservers.MASK_SCANNING_EVENT) == TDMBControllerObservers.MASK_SCANNING_EVENT) {
         // A live scanning event switches to the list and shows progress taken from the event's
         // result field.
         setViewMode(VIEW_MODE_DETAIL);
         mTitleBarExView.enableViewModeButton(false);
         mAotScreenView.startScanning();
         mAotScreenView.setScanProgress(dmbEvent.getResult());
      }
      return bSaved;
   }
   
   /**
    * Reached only if EVT_WEAK_ELEC_FIELD was not followed by the out-of-field event, or by a new
    * play request, within WEAKFIELD_TIMER_ELAPSE.
    */
   private void onWeakFieldTimerExpired() {
      Toast.makeText(this, R.string.tkn_weakfield_autostop, Toast.LENGTH_SHORT).show();
      mAotMessageHandler.sendFinishAotMessage();
   }
   
   /**
    * Narrow mode hides the title bar and background and shows the player with the last channel's
    * names. Detail mode shows the title bar and channel list and highlights the playing channel.
    * In detail mode, view-mode switching is disabled when there are no channels or a scan is
    * running.
    */
   private void setViewMode(int mode) {
      if (mode == VIEW_MODE_NARROW) {
         showTitleBar(false);
         if (mDmbDatabase.getLastChannelIndex() != -1) {
            mAotScreenView.setChannelInfo(
               mDmbDatabase.getChannelName(mDmbDatabase.getLastChannelIndex()),
               mDmbDatabase.getServiceName(mDmbDatabase.getLastChannelIndex()));
         }
         mAotScreenView.showPlayer();
      } else {
         showTitleBar(true);
         mAotScreenView.showChannelList(mDmbDatabase);
         if(isPlayingChannel()){
            mAotScreenView.setCurrentChannelIndex(mDmbDatabase.getLastChannelIndex());
         }
         if(mDmbDatabase.getChannelCount() == 0){
            mTitleBarExView.enableViewModeButton(false);
         }
         if (isScanning()) {
            mTitleBarExView.enableViewModeButton(false);
            mAotScreenView.startScanning();
         }
      }
      mViewMode = mode;
   }
   
   /**
    * Prepares the player UI for the channel at index and persists it as the last channel. With
    * zero channels nothing is shown, but FLAG_UI_INIT is still set.
    */
   private void requestPlayUi(int index) {
      if (DEBUG) log("requestPlayUi : " + index);
      if (mDmbDatabase.getChannelCount() > 0) { 
         // A new play request cancels any pending weak-field auto-stop and clears the weak
         // indicator until the controller reports the field again.
         killWeakFieldTimer();
         mAotScreenView.setWeakField(false);
         if (mViewMode == VIEW_MODE_NARROW) { 
            mAotScreenView.setChannelInfo(mDmbDatabase.getChannelName(index), mDmbDatabase.getServiceName(index));
            mTitleBarExView.enableViewModeButton(true);
         }
         mAotScreenView.setAntennaLevel(0);
         mAotScreenView.startLoading();
         mAotScreenView.setCurrentChannelIndex(index);
         // The index is saved before cmdPlayAir is issued, so later getLastChannelIndex calls
         // return the channel being tuned even if the play fails.
         mDmbDatabase.setLastChannelName(index); 
      }
      mModuleState |= FLAG_UI_INIT;
  }
   
  /**
   * Does nothing when no channels are stored. Otherwise it keeps the screen on, updates the UI,
   * then asks the controller to tune. It is the only path to setPlayChannel.
   */
  private void requestPlayChannel(int index){
     DMBUtil.dmbLogTrace("AOTPLAYCHANNEL");
     if (DEBUG) log("requestPlayChannel : " + index);
     if (mDmbDatabase.getChannelCount() > 0) {
        setKeepScreenOn(true);
        requestPlayUi(index);
        setPlayChannel(index);
     }
  }
  
  /**
   * The play command is sent only if the changer accepts the index. The lock taken here is
   * released by lock(false) in the air-play ready or started handlers, or on scan end, controller
   * revival or re-registration.
   */
  private void setPlayChannel(int index){
     if (mChannelChanger.isAvailableCHChange(index)) {
        mChannelChanger.lock(true);
        mController.cmdPlayAir(mDmbDatabase.getChannelID(index));
     }
  }
   
  /**
   * Opens the full-screen player activity in a new task. It does not hide this window itself.
   */
  private void startActivityPlayer() {
     killWeakFieldTimer();
     Intent intent = new Intent();
     intent.setClass(this, DMBPlayer.class);
     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     startActivity(intent);
     // Replacing the whole state with 16 makes onDestroy skip cmdExit and makes cover events
     // ignored. It also clears the UI-init and camera bits.
     mModuleState = FLAG_EXIT_MASK;
  }
   
  private void onInit(DMBEvent dmbEvent) {
     if (DEBUG) log("AOT OnInit!");
     // A non-zero result means init failed. A preempted device hides the window, and execution
     // still continues to the play request below; any other failure kills the process.
     if (dmbEvent.getResult() != 0) {
        if (DEBUG) log("Controller init failed");
        if(mController.isPreemptedDevice())
           requestHideSelf();
        else
           android.os.Process.killProcess(android.os.Process.myPid());
     }
     requestPlayChannel(mDmbDatabase.getLastChannelIndex());
   }
   
   private void onWeakField() {
      // Starts the three-minute auto-stop. A second weak-field event before expiry adds another
      // delayed message without removing the first.
      setWeakFieldTimer();
      mAotScreenView.setWeakField(true);
   }
   
   private void onOutOfWeakField() {
      killWeakFieldTimer();
      mAotScreenView.setWeakField(false);
   }
   
   private void onDlsInfo(int type, int size, byte[] data) {
      mAotScreenView.setDlsInfo(type, size, data);
   }
   
   private void onSlsInfo(int size, byte[] data) {
      mAotScreenView.setSlsInfo(size, data);
   }
   
   private void onChannelScanProgress(Integer progress) {
      mAotScreenView.setScanProgress(progress);
   }
   
   private void onChannelScanDone(TDMBChannels channels) {
      // Returns true when previous channel data could be reloaded, which only controls the extra
      // toast below.
      boolean canbeReloadChannelData = mDmbDatabase.commitChannelData(channels);
      
      mAotScreenView.finishScan();
      // With no channels found, the screen-on flag is released and view switching stays disabled.
      // Otherwise channel 0 is made current before setViewMode, so narrow mode shows its names,
      // then it is played.
      if (mDmbDatabase.getChannelCount() < 1) {
         Toast.makeText(this, R.string.tkn_msgbox_noch, Toast.LENGTH_SHORT).show();  
         mTitleBarExView.enableViewModeButton(false);
         setKeepScreenOn(false);
      } else {
         if(canbeReloadChannelData)
            Toast.makeText(this, R.string.tkn_msgbox_return_lastest_channel, Toast.LENGTH_SHORT).show();
         
         mDmbDatabase.setLastChannelName(0);           
         setViewMode(VIEW_MODE_NARROW);
         mChannelChanger.lock(false);
         requestPlayChannel(0);
      }
   }
   
   private void onChannelScanCancelled() {
      log("onChannelScanCancelled");
      // Reloads the channel list that was in place before the scan started.
      mDmbDatabase.restoreChannelData();//reload list
      mAotScreenView.finishScan();
      
      int lastChannelIndex = mDmbDatabase.getLastChannelIndex();
      // Playback resumes only when a valid last channel exists, and the play command is sent only
      // while the window is shown.
      if ((lastChannelIndex > -1) && (mDmbDatabase.getChannelCount() > 0)) {
         setViewMode(VIEW_MODE_NARROW);
         mChannelChanger.lock(false);
         if (isAlwaysOnViewShown()) {
            requestPlayChannel(lastChannelIndex);
         }         
      }
    
      if (mDmbDatabase.getChannelCount() == 0) {
         setKeepScreenOn(false);
      }
   }
   
   private void onChannelInfo(TDMBChannels channels, Integer progress) {
      // Only the progress is used here. The channel data itself is stored by the EVT_CHANNEL_INFO
      // case in dmb_event_handler.
      if(progress != null)
         onChannelScanProgress(progress);
   }
   
   private void onChannelInfoChanged() {
      Toast.makeText(this, R.string.tkn_msgbox_chinfo_changed, Toast.LENGTH_SHORT).show();
   }
   
   private void onAirPlayReady(int result) {
      // A reserved index other than -1 is a play request that was queued while the changer was
      // locked, and it is issued now.
      int nReserved = mChannelChanger.lock(false);
      if (nReserved != -1) {
         requestPlayChannel(nReserved);
      }
      
      // 0 clears the antenna level. The four channel-info failures report changed channel info,
      // and any other code reports a play failure.
      switch(result) {
         case 0:
            mAotScreenView.setAntennaLevel(0);
            break;
         case TDMBController.RESULT_CHINFO_INDEX_OVERFLOW:
         case TDMBController.RESULT_CHINFO_READ_FAIL:
         case TDMBController.RESULT_CHINFO_CHECK_FAIL:
         case TDMBController.RESULT_CHINFO_ERROR:
            onChannelInfoChanged();
            break;
         default:
            Toast.makeText(this, R.string.tkn_ch_play_fail, Toast.LENGTH_SHORT).show();
            break;
      }
      
      // If requestPlayUi has never run, for example when another window started playback, the UI
      // is shown for the last channel now.
      if ((mModuleState & FLAG_UI_INIT) != FLAG_UI_INIT) {
         requestPlayUi(mDmbDatabase.getLastChannelIndex());
      }
   }
   
   private void onAirPlayStarted(DMBEvent dmbEvent, boolean savedEvent) {
      // When a newer request was reserved during the lock, that channel is played and the started
      // UI for the older one is skipped.
      int nReserved = mChannelChanger.lock(false);
      if (nReserved != -1) {
         requestPlayChannel(nReserved);
      } else {
         setKeepScreenOn(true);
         killWeakFieldTimer();
         // arg1 is cast to Integer and unboxed, so this event must carry a non-null Integer in
         // arg1.
         mAotScreenView.startAirPlay(((Integer) dmbEvent.getArg1()).intValue(), savedEvent);
         mTitleBarExView.enableViewModeButton(true);
         DMBRadioInfo d = (DMBRadioInfo)dmbEvent.getUserParam();
         // Radio text and slide data that arrived with the start event are shown at once, without
         // waiting for separate info events.
         if (d != null) {
            if (d.hasDlsData()) {
                onDlsInfo(d.getDlsType(), d.getDlsLength(), d.getDlsData());
            }
            if (d.hasSlsData()) {
                onSlsInfo(d.getSlsLength(), d.getSlsData());
            }
         }
      }
   }
   
   private void onAntennaLevelChanged(int level) {
      mAotScreenView.setAntennaLevel(level);
   }
   
   private void onLowBattery(Intent intent) {
      // A missing level extra defaults to 0, which counts as low battery.
      int nlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
      
      // The threshold is 3 while charging and 5 otherwise. For example, level 4 while charging
      // keeps playing, but level 4 on battery finishes the window.
      if (nlevel <= (status == BatteryManager.BATTERY_STATUS_CHARGING ? 3 : 5)) {
         Toast.makeText(this, R.string.tkn_msgbox_lowbatt1, Toast.LENGTH_SHORT).show();
         mAotMessageHandler.sendFinishAotMessage();
         mExitByLowBattery = true; 
      }
   }
   
   private void setWeakFieldTimer() {
      // Queues a single delayed message that fires after WEAKFIELD_TIMER_ELAPSE milliseconds.
      // killWeakFieldTimer removes every queued copy.
      mAotMessageHandler.sendEmptyMessageDelayed(AotMessageHandler.EVT_WEAKFIELD_TIMER_EXPIRED, WEAKFIELD_TIMER_ELAPSE);
  }
   
   private void killWeakFieldTimer() {
      mAotMessageHandler.removeMessages(AotMessageHandler.EVT_WEAKFIELD_TIMER_EXPIRED);
  }
  
   private void registerBroadcastReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_BATTERY_CHANGED);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction("com.android.dmb.exitcommand");
      filter.addAction("android.intent.action.DMB_END");
      filter.addAction("android.intent.action.LID_STATE");
      filter.addAction("com.lguplus.rms.ACTION_STATUS");
      // Registering once per initModules call is paired with the single unregister in onDestroy.
      registerReceiver(mBroadcastReceiver, filter);
   }

   private void unregisterBroadcastReceiver() {
      // unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
      // for example if onDestroy runs before initModules. That case is logged and ignored.
      try {
         unregisterReceiver(mBroadcastReceiver);
      } catch (IllegalArgumentException e) {
         if (DEBUG) log("BroadcastReceiver is not registered");
      }
   }
   
   /**
    * Toggles the scan. When idle it starts one for the stored scan area; while scanning it
    * requests a cancel and disables the scan button until the controller reports the result.
    */
   public void onScanRequested() {
      if (!mAotScreenView.isScanning()) {
         setKeepScreenOn(true);
         mAotScreenView.startScanning();
         mController.cmdChannelScan(mDmbDatabase.getScanArea());
         mTitleBarExView.enableViewModeButton(false);
      } else {
         mController.cmdCancelChannelScan(true);
         mAotScreenView.disableScanButton();
      }
   }
   
   public void onChannelSelected(int channelIndex) {
      // Selecting the channel already playing does nothing. Any other choice collapses to the
      // player and tunes it.
      if (!isPlayingChannel() || mDmbDatabase.getLastChannelIndex() != channelIndex) {
         setViewMode(VIEW_MODE_NARROW);
         requestPlayChannel(channelIndex);
      }
   }
   
   /**
    * Steps through the channel list with wraparound. With 5 channels, next from index 4 goes to 0,
    * and previous from 0 goes to 4. With zero channels requestPlayChannel ignores the computed
    * index.
    */
   public void onChangeChannel(boolean bUpButton) {
      if(!isScanning()){
         int nIdx = mDmbDatabase.getLastChannelIndex();
         if(bUpButton){
            if(nIdx == (mDmbDatabase.getChannelCount()-1)){
               nIdx = 0;
            }else{
               nIdx ++;
            }
         }else{
            if(nIdx == 0){
               nIdx = mDmbDatabase.getChannelCount()-1;
            }else{
               nIdx--;
            }
         }
         requestPlayChannel(nIdx); // prev/next channel change
      }
  }
   
  public void onSurfaceCreated(DmbAotMessage.DmbAotSurfaceCallbackObject sobject) {
     log("onSurfaceCreated");
     // Hands the new surface to the controller, so video renders into the floating window.
     mController.cmdSetVideoDisplay(sobject.getHolder());
  }
    
  public void onSurfaceChanged(DmbAotMessage.DmbAotSurfaceCallbackObject sobject) {      
     log("onSurfaceChanged");
  }
   
  public void onSurfaceDestroyed(DmbAotMessage.DmbAotSurfaceCallbackObject sobject) {
     // Clears the controller's video target before the surface goes away. handleMessage lets this
     // message through even while the window is hidden.
     mController.cmdSetVideoDisplay(null);   
     log("onSurfaceDestroyed");
  }
   
  public void onChangeViewMode() {
     setViewMode((mViewMode == VIEW_MODE_NARROW) ? VIEW_MODE_DETAIL : VIEW_MODE_NARROW);
  }
   
  /**
   * Media next and previous are consumed on both key down and key up, but they act only on key up,
   * so each press changes the channel once. Actions other than down and up return false without
   * reaching the superclass.
   */
  public boolean dispatchKeyEvent(KeyEvent event) {
     boolean bResult = false;
     log("dispatchKeyEvent : [ KeyAction = "+event.getAction()+"]"+"  [ Key Code = "+event.getKeyCode()+" ]"+"  [ LongPress = "+event.isLongPress() +" ]");
     
      if( event.getAction() == KeyEvent.ACTION_DOWN ){
         switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
               bResult = true;
               break;
            default:
               bResult = super.dispatchKeyEvent(event);
               break;
         }
      }else if( event.getAction() == KeyEvent.ACTION_UP ){
         switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
               onChangeChannel(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT);
               mAotScreenView.showChannelInfoView(true);
               bResult = true;
               break;
            default:
               bResult = super.dispatchKeyEvent(event);
               break;
         }
      }     
      return bResult;
    }
   
    /**
     * Carries view requests and timers on the service's handler thread. Its own ids 1001, 1002 and
     * 1004 share the what space with the DmbAotMessage constants.
     */
    public class AotMessageHandler extends Handler {
       public static final int EVT_FINISH_AOT_MODULE = 1002;
       private static final int EVT_WEAKFIELD_TIMER_EXPIRED = 1001;
       private static final int EVT_EXIT_DMBAPP_FOR_PROCESS_ERROR = 1004;
       
       /**
        * Hides the channel info overlay before the finish is handled, so it does not stay up while
        * the window closes.
        */
       public void sendFinishAotMessage() {
          if(mAotScreenView != null) mAotScreenView.showChannelInfoView(false);
          sendEmptyMessage(EVT_FINISH_AOT_MODULE);
       }
       
       public void handleMessage(Message msg) {
          log("handleMessage " + msg.what);
          // surface destruction must be handled even while the window is hidden
          if (!isAlwaysOnViewShown() && msg.what != DmbAotMessage.DMB_AOT_MESSAGE_SURFACE_DESTROYED) {
             log("handleMessage isAlwaysOnViewShown() is false, return");
             return;
          }
          switch (msg.what) {
             case EVT_WEAKFIELD_TIMER_EXPIRED:
                onWeakFieldTimerExpired();
                break;
                
             case EVT_FINISH_AOT_MODULE:
                requestHideSelf();
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_RUN_ACTIVITY:
                startActivityPlayer();
                break;
                
             case EVT_EXIT_DMBAPP_FOR_PROCESS_ERROR:
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_SCAN_CHANNEL:
                onScanRequested();
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_PLAY_CHANNEL:
                // msg.obj must hold an Integer channel index for this message.
                onChannelSelected(((Integer)msg.obj).intValue());
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_PLAY_NEXT_CHANNEL:
                onChangeChannel(true);
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_PLAY_PREVIOUS_CHANNEL:
                onChangeChannel(false);
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_SURFACE_CREATED:
                onSurfaceCreated((DmbAotMessage.DmbAotSurfaceCallbackObject)msg.obj);
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_SURFACE_CHANGED:
                onSurfaceChanged((DmbAotMessage.DmbAotSurfaceCallbackObject)msg.obj);
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_SURFACE_DESTROYED:
                onSurfaceDestroyed((DmbAotMessage.DmbAotSurfaceCallbackObject)msg.obj);
                break;
                
             case DmbAotMessage.DMB_AOT_MESSAGE_CHANGE_VIEW_MODE:
                onChangeViewMode();
                break;
                
             default:
                break;
          }
          super.handleMessage(msg);
       }
    }
    
    /**
     * The window background is cleared along with the title bar in narrow mode, and restored when
     * the bar is shown again.
     */
    private void showTitleBar(boolean show) {
       if (show) {
          getTitleBar().setVisibility(View.VISIBLE);
          getAlwaysOnTopBG().setBackgroundResource(R.drawable.aot_bg);
       } else {
          getTitleBar().setVisibility(View.GONE);
          getAlwaysOnTopBG().setBackground(null);
       }
    }
    
    private boolean isPlayingChannel() {
       // A channel counts as playing whenever a last index exists and the view is not scanning,
       // whether or not the controller has actually started playback.
       return (mDmbDatabase.getLastChannelIndex() != -1) && !mAotScreenView.isScanning();
    }
    
    private boolean isScanning(){
	   // Scanning is true if either the view or the data manager reports a scan, so a scan is
	   // recognised even before the view has started showing it.
	   return mAotScreenView.isScanning() || mDmbDatabase.isScanning();
    }
    
    private void checkException() {
       // The call and roaming checks are skipped when the window is already closing for low
       // battery or a camera conflict, so only one exit toast is shown.
       if (!mExitByLowBattery && (mModuleState & FLAG_CAMERA_RUNNING) != FLAG_CAMERA_RUNNING) {        
          if (!DMBUtil.isCallStateIdle(this) && !DMBUtil.isLGUPlusModel()) {
             Toast.makeText(this, R.string.tkn_tdmb_start_fail_on_the_phone, Toast.LENGTH_SHORT).show();
             mAotMessageHandler.sendFinishAotMessage();
          } else if (DMBUtil.isRoamingCheck(this)) {
             Toast.makeText(this, R.string.tkn_not_support_oversea, Toast.LENGTH_SHORT).show();
             mAotMessageHandler.sendFinishAotMessage();
          }
       }
    }
    
    private boolean isGazeCamera() {
       // Polls up to 50 times, 20 ms apart, which is about one second at most. It compares the
       // whole camera state with RUNNING_GAZE_RECOGNITION, not just its low four bits.
       for (int i = 0; i < 50; i++) {
          if (OemFramework.Camera.isRunning() == RUNNING_GAZE_RECOGNITION) {
             return true;
          }
          try {
             Thread.sleep(20);
          } catch (InterruptedException e) {
             log("!!!!!Failed to read camera state waiting");
          }
       }
       return false;
    }
    
    private boolean isCrashCamera(){
       int nCameraState = 0;
       // Returns false as soon as isCameraRunning reports 0. It returns true only if all 50
       // samples, taken about one second apart in total, are non-zero.
       for (int i = 0; i < 50; i++) {
          nCameraState = isCameraRunning();
          if (nCameraState == 0)
             return false;
          
          try {
             Thread.sleep(20);
          } catch (InterruptedException e) {
             log("!!!!!Failed to read camera state waiting");
          }
       }
       return true;
    }
    
    private void log(String msg) {
       // Log output depends on the compile-time DEBUG flag, and messages go out under the TAG
       // string.
       if (DEBUG) DMBUtil.dmbLog(TAG, msg);
    }
}
