// Stands in for the phone's T-DMB tuner android.tdmb.TdmbPlayer. What is on air comes from the
// text file that the system property tdmb.air names (format in stubs/tdmb_air.txt). A scan finds
// the channels received in its area and writes them to /data/misc/dmb/fic_info.db; a channel id
// selects the channel stored there, which plays the air line of its names; a signal back
// from a weak field reports play started again; recordings and captures are small real files,
// and every callback comes from the tuner's own thread, never inside the call. An air file that
// can no longer be read while air plays is a tuner fault (OnErrorNotify). Video is not rendered.
package android.tdmb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TdmbPlayer {
	private static final String TAG = "TdmbPlayer";

	private static final String FIC_INFO_PATH = "/data/misc/dmb/fic_info.db";
	// fic_info.db: a 4-byte little-endian channel count, then per service a 28-byte header (name
	// at 2, channel count at 24) and per channel a 33-byte record (name at 4, type at 32), each
	// channel followed by padding up to CHANNEL_SLOT bytes; the next service header sits in the
	// last channel's padding, so a service with n channels takes n * CHANNEL_SLOT bytes.
	private static final int NAME_SIZE = 16;
	private static final int SERVICE_HEADER_SIZE = 28;
	private static final int CHANNEL_SLOT = 2836;

	private static final String RECORD_HEADER = "TDMB recording";
	private static final String SEP = "|";

	private static final int SCAN_STEP_MS = 200;
	private static final int TICK_MS = 500;

	private static final int RESULT_OK = 0;
	private static final int RESULT_FAIL = 1;
	private static final int RESULT_CHINFO_INDEX_OVERFLOW = 100;
	private static final int RESULT_NOT_RECORDING = 249;
	private static final int RESULT_RECORD_CANCEL = 250;
	private static final int RESULT_MOVE_ERROR = 291;
	private static final int RESULT_RECPLAY_ERROR = 501;

	private static final int DLS_CHARSET_UNICODE = 4;

	private static final float SCAN_AREA_CAPITAL = 0f;
	private static final float SCAN_AREA_WHOLE_COUNTRY = 1f;

	/** One channel on air, or the channel a recording was made from. */
	private static class Channel {
		int id;
		String service, name, dls;
		int type, level;
	}

	public static class TdmbChannelScanInfo {
		private final int mTotal;

		TdmbChannelScanInfo(int total) {
			mTotal = total;
		}

		public int GetTotalChannelCount() {
			return mTotal;
		}
	}

	public static class TdmbChannels {
		private final List<Channel> mChannels;

		TdmbChannels(List<Channel> channels) {
			mChannels = channels;
		}

		public int GetChannelID(int i) {
			return mChannels.get(i).id;
		}

		public int GetChannelType(int i) {
			return mChannels.get(i).type;
		}

		public String GetChannelChannelName(int i) {
			return mChannels.get(i).name;
		}

		public String GetChannelServiceName(int i) {
			return mChannels.get(i).service;
		}
	}

	/** Figures of the received signal, derived from its level 0-4. */
	public static class TDMBRSSIInfo {
		private final int mLevel;

		TDMBRSSIInfo(int level) {
			mLevel = level;
		}

		public int GetSNR() {
			return mLevel * 6;
		}

		public int GetPCBER() {
			return (4 - mLevel) * 1000;
		}

		public int GetRSBER() {
			return (4 - mLevel) * 100;
		}

		public int GetRSSI() {
			return -100 + mLevel * 10;
		}
	}

	public interface OnInitDoneListener { void OnInitDone(int result); }
	public interface OnExitDoneListener { void OnExitDone(int result); }
	public interface OnChannelScanDoneListener { void OnChannelScanDone(int result, TdmbChannelScanInfo scanInfo, TdmbChannels channels); }
	public interface OnChannelScanCancelListener { void OnChannelScanCancel(int result, TdmbChannelScanInfo scanInfo, TdmbChannels channels); }
	public interface OnChannelInfoListener { void OnChannelInfo(int result, TdmbChannelScanInfo scanInfo, TdmbChannels channels); }
	public interface OnChannelScanProgRPTListener { void OnChannelScanProgRPT(int progress); }
	public interface OnChannelInfoChangedListener { void OnChannelInfoChanged(); }
	public interface OnChannelSelectListener { void OnChannelSelect(int result, int totalTime); }
	public interface OnPlayStartListener { void OnPlayStart(int result); }
	public interface OnPauseListener { void OnPause(int result); }
	public interface OnResumeListener { void OnResume(int result); }
	public interface OnStopListener { void OnStop(int result); }
	public interface OnCaptureListener { void OnCapture(int result, int size); }
	public interface OnMoveListener { void OnMove(int result, int curTime); }
	public interface OnRecordStartListener { void OnRecordStart(int result); }
	public interface OnRecordStopListener { void OnRecordStop(int result, int curTime, int waitTime); }
	public interface OnRecordCompleteListener { void OnRecordComplete(int result, int curTime, int waitTime); }
	public interface OnLocalPlayDoneListener { void OnLocalPlayDone(); }
	public interface OnWeakFieldListener { void OnWeakField(); }
	public interface OnOutOfWeakFieldListener { void OnOutOfWeakField(); }
	public interface OnSetVideoWindowListener { void OnSetVideoWindow(); }
	public interface OnPlayProgReportListener { void OnPlayProgReport(int progress); }
	public interface OnRadioDLSInfoListener { void OnRadioDLSInfo(int charSet, int size, byte[] dls); }
	public interface OnRadioSLSDataListener { void OnRadioSLSData(int size, byte[] image); }
	public interface OnAntennaNumChangeListener { void OnAntennaNumChange(int antennaNum); }
	public interface OnVideoPlayStartedListener { void OnVideoPlayStarted(); }
	public interface OnRadioPlayStartedListener { void OnRadioPlayStarted(); }
	public interface OnDisplayVideoResultListener { void OnDisplayVideo(int result); }
	public interface OnUSBANTListener { void OnUSBANT(int result); }
	public interface OnDisplayRSSIInfoListener { void OnDisplayRSSIInfo(int result, TDMBRSSIInfo rssi); }
	public interface OnErrorNotifyListener { void OnErrorNotify(int errCode); }
	public interface OnAudioSessionIdListener { void OnAudioSessionId(int sessionId); }

	private OnInitDoneListener mInitDone;
	private OnExitDoneListener mExitDone;
	private OnChannelScanDoneListener mScanDone;
	private OnChannelScanCancelListener mScanCancel;
	private OnChannelInfoListener mChannelInfo;
	private OnChannelScanProgRPTListener mScanProg;
	private OnChannelInfoChangedListener mChannelInfoChanged;
	private OnChannelSelectListener mChannelSelect;
	private OnPlayStartListener mPlayStart;
	private OnPauseListener mPause;
	private OnResumeListener mResume;
	private OnStopListener mStop;
	private OnCaptureListener mCapture;
	private OnMoveListener mMove;
	private OnRecordStartListener mRecordStart;
	private OnRecordStopListener mRecordStop;
	private OnRecordCompleteListener mRecordComplete;
	private OnLocalPlayDoneListener mLocalPlayDone;
	private OnWeakFieldListener mWeakField;
	private OnOutOfWeakFieldListener mOutOfWeakField;
	private OnSetVideoWindowListener mSetVideoWindow;
	private OnPlayProgReportListener mPlayProg;
	private OnRadioDLSInfoListener mDls;
	private OnRadioSLSDataListener mSls;
	private OnAntennaNumChangeListener mAntenna;
	private OnVideoPlayStartedListener mVideoStarted;
	private OnRadioPlayStartedListener mRadioStarted;
	private OnDisplayVideoResultListener mDisplayVideo;
	private OnUSBANTListener mUsbAnt;
	private OnDisplayRSSIInfoListener mRssiInfo;
	private OnErrorNotifyListener mErrorNotify;
	private OnAudioSessionIdListener mAudioSessionId;

	/** The tuner's own thread: every command runs on it and every callback comes from it. */
	private final ScheduledThreadPoolExecutor mTuner;
	private ScheduledFuture<?> mScanStep, mTick;

	// Only touched on the tuner thread.
	private List<List<Channel>> mScanServices;
	private List<Channel> mScanFound = new ArrayList<Channel>();
	private int mScanIndex;
	private Channel mChannel; // the selected air channel, or the channel of the selected file
	private String mFile; // the selected recording, null on air
	private int mTotalMs, mPosMs;
	private boolean mPlaying, mPaused, mRssiOn;
	private int mLevel;
	private String mDlsText;
	private File mRecFile;
	private int mRecMs;

	public TdmbPlayer(Context context, int mode) {
		mTuner = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		mTuner.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	}

	public void release() {
		mTuner.shutdown();
	}

	/** 0: the tuner is free for this process. */
	public int getNativeSetupResult() {
		return 0;
	}

	public void Init() {
		post(() -> mInitDone.OnInitDone(RESULT_OK));
	}

	public void Exit() {
		post(() -> {
			cancelScan();
			stopPlay();
			if (mRecFile != null) {
				finishRecord(false);
			}
			mChannel = null;
			mFile = null;
			mExitDone.OnExitDone(RESULT_OK);
		});
	}

	/** Air: src 0, channelId numbering the channels of fic_info.db in order, as the app reads it. */
	public void ChannelSelect(int src, int reserved, int channelId, String param) {
		post(() -> {
			stopPlay();
			mFile = null;
			mChannel = readFicInfo(channelId);
			mChannelSelect.OnChannelSelect(mChannel != null ? RESULT_OK : RESULT_CHINFO_INDEX_OVERFLOW, 0);
		});
	}

	/** File: src 1, a recording made by Record, played from startMs. */
	public void ChannelSelect(int src, int reserved, String path, int startMs) {
		post(() -> {
			stopPlay();
			mFile = null;
			mChannel = readRecording(path);
			if (mChannel != null) {
				mFile = path;
				mPosMs = startMs;
			}
			mChannelSelect.OnChannelSelect(mChannel != null ? RESULT_OK : RESULT_FAIL, mChannel != null ? mTotalMs : 0);
		});
	}

	/** area 0: the capital area, 1: the whole country. */
	public void ChannelScan(float area) {
		post(() -> {
			stopPlay();
			mChannel = null;
			mFile = null;
			mScanServices = loadAir(area);
			mScanFound = new ArrayList<Channel>();
			mScanIndex = 0;
			mScanProg.OnChannelScanProgRPT(0);
			mScanStep = mTuner.schedule(this::scanStep, SCAN_STEP_MS, TimeUnit.MILLISECONDS);
		});
	}

	public void ChannelScan() {
		ChannelScan(SCAN_AREA_WHOLE_COUNTRY);
	}

	public void ChannelScanCancel() {
		post(() -> {
			cancelScan();
			mScanCancel.OnChannelScanCancel(RESULT_OK, new TdmbChannelScanInfo(mScanFound.size()),
					new TdmbChannels(mScanFound));
		});
	}

	/** Video is not rendered, so the surface is not used. */
	public void SetVideoDisplay(SurfaceHolder holder) {
	}

	public void Play() {
		post(() -> play(false));
	}

	public void Play(int startPaused) {
		post(() -> play(startPaused != 0));
	}

	public void Pause() {
		post(() -> {
			mPaused = true;
			mPause.OnPause(RESULT_OK);
		});
	}

	public void Resume() {
		post(() -> {
			mPaused = false;
			mResume.OnResume(RESULT_OK);
		});
	}

	public void Stop(int mode) {
		post(() -> {
			stopPlay();
			mStop.OnStop(RESULT_OK);
		});
	}

	/** Moves the file position by deltaMs; a move past the end is refused with 291. */
	public void Move(int deltaMs) {
		post(() -> {
			int pos = Math.max(0, mPosMs + deltaMs);
			if (pos >= mTotalMs) {
				stopPlay();
				mMove.OnMove(RESULT_MOVE_ERROR, mPosMs);
			} else {
				mPosMs = pos;
				mMove.OnMove(RESULT_OK, mPosMs);
			}
		});
	}

	/** Writes a w x h JPEG of what is on screen: the channel's colour and name. */
	public void Capture(String path, boolean overwrite, int w, int h) {
		post(() -> {
			if (mChannel == null) {
				mCapture.OnCapture(RESULT_FAIL, 0);
				return;
			}
			try {
				mCapture.OnCapture(RESULT_OK, writeImage(path, mChannel, w, h));
			} catch (IOException e) {
				Log.e(TAG, "Capture " + path, e);
				mCapture.OnCapture(RESULT_FAIL, 0);
			}
		});
	}

	public void Record(String recPath, String thumbPath, int w, int h, int maxBytes) {
		post(() -> {
			if (mFile != null || mChannel == null || !mPlaying) {
				mRecordStart.OnRecordStart(RESULT_RECPLAY_ERROR);
				return;
			}
			try {
				mRecFile = new File(recPath);
				mRecMs = 0;
				writeRecording(mRecFile, mChannel, mRecMs);
				if (thumbPath != null && thumbPath.length() > 0) {
					writeImage(thumbPath, mChannel, w, h);
				}
				mRecordStart.OnRecordStart(RESULT_OK);
			} catch (IOException e) {
				Log.e(TAG, "Record " + recPath, e);
				mRecFile = null;
				mRecordStart.OnRecordStart(RESULT_FAIL);
			}
		});
	}

	/** cancel 0 keeps the recording, 1 removes it. */
	public void StopRecord(int cancel) {
		post(() -> {
			if (mRecFile == null) {
				mRecordStop.OnRecordStop(RESULT_NOT_RECORDING, 0, 0);
				return;
			}
			int ms = mRecMs;
			int result = finishRecord(cancel != 0);
			mRecordStop.OnRecordStop(result, ms, 0);
		});
	}

	/** The app never queues the command that calls this, so there is nothing for it to do. */
	public void OperateContentsFile(int op, String path) {
	}

	public void DisplayRSSIValue(int on) {
		post(() -> mRssiOn = on != 0);
	}

	public void DisplayVideo(int mode) {
		post(() -> mDisplayVideo.OnDisplayVideo(RESULT_OK));
	}

	public void AirPause() {
		post(() -> mPaused = true);
	}

	public void SetOnInitDoneListener(OnInitDoneListener l) { mInitDone = l; }
	public void SetOnExitDoneListener(OnExitDoneListener l) { mExitDone = l; }
	public void SetOnChannelScanDoneListener(OnChannelScanDoneListener l) { mScanDone = l; }
	public void SetOnChannelScanCancelListener(OnChannelScanCancelListener l) { mScanCancel = l; }
	public void SetOnChannelInfoListener(OnChannelInfoListener l) { mChannelInfo = l; }
	public void SetOnChannelScanProgRPTListener(OnChannelScanProgRPTListener l) { mScanProg = l; }
	public void SetOnChannelInfoChangedListener(OnChannelInfoChangedListener l) { mChannelInfoChanged = l; }
	public void SetOnChannelSelectListener(OnChannelSelectListener l) { mChannelSelect = l; }
	public void SetOnPlayStartListener(OnPlayStartListener l) { mPlayStart = l; }
	public void SetOnPauseListener(OnPauseListener l) { mPause = l; }
	public void SetOnResumeListener(OnResumeListener l) { mResume = l; }
	public void SetOnStopListener(OnStopListener l) { mStop = l; }
	public void SetOnCaptureListener(OnCaptureListener l) { mCapture = l; }
	public void SetOnMoveListener(OnMoveListener l) { mMove = l; }
	public void SetOnRecordStartListener(OnRecordStartListener l) { mRecordStart = l; }
	public void SetOnRecordStopListener(OnRecordStopListener l) { mRecordStop = l; }
	public void SetOnRecordCompleteListener(OnRecordCompleteListener l) { mRecordComplete = l; }
	public void SetOnLocalPlayDoneListener(OnLocalPlayDoneListener l) { mLocalPlayDone = l; }
	public void SetOnWeakFieldListener(OnWeakFieldListener l) { mWeakField = l; }
	public void SetOnOutOfWeakFieldListener(OnOutOfWeakFieldListener l) { mOutOfWeakField = l; }
	public void SetOnSetVideoWindowListener(OnSetVideoWindowListener l) { mSetVideoWindow = l; }
	public void SetOnPlayProgReportListener(OnPlayProgReportListener l) { mPlayProg = l; }
	public void SetOnRadioDLSInfoListener(OnRadioDLSInfoListener l) { mDls = l; }
	public void SetOnRadioSLSDataListener(OnRadioSLSDataListener l) { mSls = l; }
	public void SetOnAntennaNumChangeListener(OnAntennaNumChangeListener l) { mAntenna = l; }
	public void SetOnVideoPlayStartedListener(OnVideoPlayStartedListener l) { mVideoStarted = l; }
	public void SetOnRadioPlayStartedListener(OnRadioPlayStartedListener l) { mRadioStarted = l; }
	public void SetOnDisplayVideoResultListener(OnDisplayVideoResultListener l) { mDisplayVideo = l; }
	public void SetOnUSBANTListener(OnUSBANTListener l) { mUsbAnt = l; }
	public void SetOnDisplayRSSIInfoListener(OnDisplayRSSIInfoListener l) { mRssiInfo = l; }
	public void SetOnErrorNotifyListener(OnErrorNotifyListener l) { mErrorNotify = l; }
	public void SetOnAudioSessionIdListener(OnAudioSessionIdListener l) { mAudioSessionId = l; }

	/** Runs the work on the tuner thread; a failure there is logged, not lost. */
	private void post(Runnable work) {
		mTuner.execute(() -> {
			try {
				work.run();
			} catch (RuntimeException e) {
				Log.e(TAG, "tuner thread", e);
				throw e;
			}
		});
	}

	/** Finds one service per step; after the last, stores the channels found in fic_info.db. */
	private void scanStep() {
		if (mScanIndex < mScanServices.size()) {
			List<Channel> batch = mScanServices.get(mScanIndex++);
			mScanFound.addAll(batch);
			mScanProg.OnChannelScanProgRPT(mScanIndex * 100 / mScanServices.size());
			mChannelInfo.OnChannelInfo(RESULT_OK, new TdmbChannelScanInfo(batch.size()), new TdmbChannels(batch));
			mScanStep = mTuner.schedule(this::scanStep, SCAN_STEP_MS, TimeUnit.MILLISECONDS);
			return;
		}
		mScanStep = null;
		if (mScanFound.isEmpty()) {
			// An empty scan leaves the channels stored before in place.
			mScanProg.OnChannelScanProgRPT(100);
		} else {
			try {
				writeFicInfo(mScanServices, mScanFound.size());
			} catch (IOException e) {
				Log.e(TAG, "write " + FIC_INFO_PATH, e);
			}
		}
		mScanDone.OnChannelScanDone(RESULT_OK, new TdmbChannelScanInfo(mScanFound.size()),
				new TdmbChannels(mScanFound));
	}

	private void cancelScan() {
		if (mScanStep != null) {
			mScanStep.cancel(false);
			mScanStep = null;
		}
	}

	private void play(boolean startPaused) {
		if (mChannel == null) {
			mPlayStart.OnPlayStart(RESULT_FAIL);
			return;
		}
		stopPlay();
		mPlaying = true;
		mPaused = startPaused;
		mPlayStart.OnPlayStart(RESULT_OK);
		playStarted();
		if (mFile == null) {
			// The signal is measured after play has started, from the first tick on.
			mLevel = -1;
			mDlsText = null;
		}
		mTick = mTuner.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
	}

	/** The picture or sound of the selected channel has started. */
	private void playStarted() {
		if (mChannel.type == 1) {
			mRadioStarted.OnRadioPlayStarted();
		} else {
			mVideoStarted.OnVideoPlayStarted();
		}
	}

	private void stopPlay() {
		if (mTick != null) {
			mTick.cancel(false);
			mTick = null;
		}
		mPlaying = false;
		mPaused = false;
	}

	/** The tuner's clock: file time and recording time advance by TICK_MS a tick. */
	private void tick() {
		if (mRecFile != null) {
			mRecMs += TICK_MS;
		}
		if (mPaused) {
			return;
		}
		if (mFile == null) {
			if (!new File(System.getProperty("tdmb.air", "")).canRead()) {
				// The tuner lost its input: it stops and reports the fault.
				stopPlay();
				mErrorNotify.OnErrorNotify(RESULT_FAIL);
				return;
			}
			checkAir();
			if (mRssiOn) {
				mRssiInfo.OnDisplayRSSIInfo(RESULT_OK, new TDMBRSSIInfo(mLevel));
			}
		} else {
			mPosMs = Math.min(mPosMs + TICK_MS, mTotalMs);
			mPlayProg.OnPlayProgReport(mPosMs);
			if (mPosMs >= mTotalMs) {
				stopPlay();
				mLocalPlayDone.OnLocalPlayDone();
			}
		}
	}

	/** Reads the playing channel's line on air again and reports what changed. */
	private void checkAir() {
		int level = 0;
		String dls = "";
		for (List<Channel> service : loadAir(SCAN_AREA_WHOLE_COUNTRY)) {
			for (Channel ch : service) {
				if (ch.service.equals(mChannel.service) && ch.name.equals(mChannel.name)) {
					level = ch.level;
					dls = ch.dls;
				}
			}
		}
		if (level != mLevel) {
			boolean recovered = mLevel == 0;
			mLevel = level;
			if (level == 0) {
				mWeakField.OnWeakField();
			} else {
				mOutOfWeakField.OnOutOfWeakField();
				mAntenna.OnAntennaNumChange(level);
				if (recovered) {
					// The picture or sound is back, so play has started again.
					playStarted();
				}
			}
		}
		if (!dls.equals(mDlsText)) {
			mDlsText = dls;
			if (dls.length() > 0) {
				byte[] text = dls.getBytes(StandardCharsets.UTF_16);
				mDls.OnRadioDLSInfo(DLS_CHARSET_UNICODE, text.length, text);
			}
		}
	}

	/** Writes the recording's final length, or removes it when cancelled. */
	private int finishRecord(boolean cancel) {
		File file = mRecFile;
		mRecFile = null;
		if (cancel) {
			file.delete();
			return RESULT_RECORD_CANCEL;
		}
		try {
			writeRecording(file, mChannel, mRecMs);
			return RESULT_OK;
		} catch (IOException e) {
			Log.e(TAG, "Record " + file, e);
			return RESULT_FAIL;
		}
	}

	/**
	 * Lines "service|channel|type|level|DLS text|outside" of the tdmb.air file received in the
	 * area, grouped by service in the order services first appear; ids number the channels in that
	 * order. Blank lines and lines starting with '#' are skipped.
	 */
	private static List<List<Channel>> loadAir(float area) {
		LinkedHashMap<String, List<Channel>> services = new LinkedHashMap<String, List<Channel>>();
		String path = System.getProperty("tdmb.air");
		if (path != null) {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\\|", -1);
					Channel ch = new Channel();
					ch.service = f[0].trim();
					ch.name = f[1].trim();
					ch.type = Integer.parseInt(f[2].trim());
					ch.level = Integer.parseInt(f[3].trim());
					ch.dls = f.length > 4 ? f[4].trim() : "";
					if (area == SCAN_AREA_CAPITAL && f.length > 5 && f[5].trim().equals("outside")) {
						continue; // received only outside the capital area
					}
					List<Channel> service = services.get(ch.service);
					if (service == null) {
						service = new ArrayList<Channel>();
						services.put(ch.service, service);
					}
					service.add(ch);
				}
			} catch (IOException e) {
				Log.e(TAG, "read tdmb.air " + path, e);
			}
		}
		List<List<Channel>> result = new ArrayList<List<Channel>>(services.values());
		int id = 0;
		for (List<Channel> service : result) {
			for (Channel ch : service) {
				ch.id = id++;
			}
		}
		return result;
	}

	private static void writeFicInfo(List<List<Channel>> services, int total) throws IOException {
		byte[] db = new byte[4 + total * CHANNEL_SLOT];
		db[0] = (byte) total;
		db[1] = (byte) (total >> 8);
		db[2] = (byte) (total >> 16);
		db[3] = (byte) (total >> 24);
		int at = 4;
		for (List<Channel> service : services) {
			putName(db, at + 2, service.get(0).service);
			db[at + 24] = (byte) service.size();
			at += SERVICE_HEADER_SIZE;
			for (int i = 0; i < service.size(); i++) {
				putName(db, at + 4, service.get(i).name);
				db[at + 32] = (byte) service.get(i).type;
				at += i < service.size() - 1 ? CHANNEL_SLOT : CHANNEL_SLOT - SERVICE_HEADER_SIZE;
			}
		}
		File file = new File(FIC_INFO_PATH);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(db);
		}
	}

	/** The channelId-th channel stored in fic_info.db (no level or DLS), or null. */
	private static Channel readFicInfo(int channelId) {
		byte[] db;
		try {
			db = Files.readAllBytes(new File(FIC_INFO_PATH).toPath());
		} catch (IOException e) {
			Log.e(TAG, "read " + FIC_INFO_PATH, e);
			return null;
		}
		int total = ByteBuffer.wrap(db).order(ByteOrder.LITTLE_ENDIAN).getInt();
		int at = 4;
		int id = 0;
		while (id < total) {
			String service = getName(db, at + 2);
			int count = db[at + 24];
			at += SERVICE_HEADER_SIZE;
			for (int i = 0; i < count; i++, id++) {
				if (id == channelId) {
					Channel ch = new Channel();
					ch.service = service;
					ch.name = getName(db, at + 4);
					ch.type = db[at + 32];
					return ch;
				}
				at += i < count - 1 ? CHANNEL_SLOT : CHANNEL_SLOT - SERVICE_HEADER_SIZE;
			}
		}
		return null;
	}

	/** Names are stored in the default charset, as the reader decodes them, NUL padded. */
	private static void putName(byte[] db, int at, String name) {
		byte[] bytes = name.getBytes();
		System.arraycopy(bytes, 0, db, at, Math.min(bytes.length, NAME_SIZE));
	}

	private static String getName(byte[] db, int at) {
		return new String(db, at, NAME_SIZE).trim();
	}

	/** A recording: a header line, then "service|channel|type|length in ms". */
	private static void writeRecording(File file, Channel ch, int ms) throws IOException {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(RECORD_HEADER + "\n" + ch.service + SEP + ch.name + SEP + ch.type + SEP + ms + "\n");
		}
	}

	/** Returns the channel a recording was made from and sets mTotalMs to its length. */
	private Channel readRecording(String path) {
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			if (!RECORD_HEADER.equals(in.readLine())) {
				return null;
			}
			String[] f = in.readLine().split("\\|", -1);
			Channel ch = new Channel();
			ch.service = f[0];
			ch.name = f[1];
			ch.type = Integer.parseInt(f[2]);
			mTotalMs = Integer.parseInt(f[3]);
			return ch;
		} catch (IOException e) {
			Log.e(TAG, "read recording " + path, e);
			return null;
		}
	}

	private static int writeImage(String path, Channel ch, int w, int h) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF000000 | ch.name.hashCode());
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(h / 8f);
		new Canvas(bitmap).drawText(ch.name, w / 10f, h / 2f, paint);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		bitmap.recycle();
		return (int) new File(path).length();
	}
}
