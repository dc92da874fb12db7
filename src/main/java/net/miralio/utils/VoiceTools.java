/*
 * Records microphone audio to AMR files and plays voice clips, downloading a remote clip first
 * when no local copy exists. A recording goes through instanceMedia, startRecording, then
 * stopRecording, which releases the recorder so the next startRecording builds a fresh one. Both
 * playback paths share mPlayer: one startPlaying asks ChatUtil for a chat's file and plays it on
 * the calling thread, while the other downloads and plays on a worker thread and reports back
 * through a Handler. When a clip completes, playFinished sounds a short bundled cue, and
 * CallBack.playEnd carries start, end and error states to the caller.
 */
package net.miralio.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.miralio.R;
import net.miralio.model.db.ChatInfo;
import net.miralio.service.implement.GroupChatServeicesImpl;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoiceTools {

	/**
	 * Holds a recorder from startRecording until stopRecording, and is null between recordings.
	 */
	private MediaRecorder mRecorder;

	/**
	 * stopPlay releases and nulls this player, and playVoice or the worker thread recreate it on
	 * demand.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	Context context;

	public VoiceTools(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Creates fPlayer from the raw resource on first use; if a cue is still sounding it rewinds to
	 * 0, so the cue restarts rather than playing twice at once.
	 */
	private void playFinished() {
		if (fPlayer == null) {
			fPlayer = MediaPlayer.create(context, R.raw.voice_play_finished);
		}
		if (fPlayer.isPlaying()) {
			fPlayer.seekTo(0);
		}
		fPlayer.start();
	}

	/**
	 * MediaRecorder needs the audio source set before the output format, and the format before the
	 * encoder, so these calls must stay in this order.
	 */
	public void instanceMedia() {

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	}

	/***************************************************************************
	 * 开始录制
	 **************************************************************************/
	public long startRecording(long time) {
		// The millisecond timestamp names the file and is returned to the caller, so a value of
		// 123456 gives 123456.amr under FileTools.getFilePath.
		long ltime = System.currentTimeMillis();
		String path = "";
		try {
			if (mRecorder == null) {
				instanceMedia();
			}
			path = FileTools.getFilePath(ltime + ".amr");
			Ulog.ulog("录制文件路径 ：" + path);
			mRecorder.setOutputFile(path);
			try {
				// A failed prepare is only logged; start still runs and any exception it throws is
				// caught below, so the caller always gets the timestamp back.
				mRecorder.prepare();
			} catch (IOException e) {
				Ulog.showError(e);
			}
			mRecorder.start();
			Ulog.ulog("开始录音 ... ... ...");
		} catch (Exception e) {
			Ulog.showError(e);

		}
		return ltime;
	}

	/***************************************************************************
	 * 结束结束录制
	 * 
	 */
	public void stopRecording() {
		// The finally block releases and clears the recorder even when stop throws, so the next
		// startRecording creates a new one.
		try {
			mRecorder.stop();
			Ulog.ulog("结束录音 ... ... ...");
		} catch (Exception e) {
			Ulog.showError(e);
		} finally {
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/**
	 * Frees the player entirely; the next playback builds a new one.
	 */
	public void stopPlay() {
		try {
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		} catch (Exception e) {
			Ulog.showError(e);
		}
	}

	/**
	 * Halts playback but keeps the player object, which the reset in playVoice returns to idle
	 * before reuse.
	 */
	public void stopPlay1() {
		try {
			if (mPlayer != null) {
				mPlayer.stop();
			}
		} catch (Exception e) {
			Ulog.showError(e);
		}
	}

	MediaPlayer fPlayer;

	/***************************************************************************
	 * 开始播放
	 * 
	 */
	public void startPlaying(final ChatInfo info, GroupChatServeicesImpl gcsi,
			final CallBack callback, ChatUtil cUtil, BaseAdapter adapter) {

		// Playback waits for downLoadFile to answer: positions 1, 2 or 3 play the local copy named
		// after the last path segment of the chat data, and any other value reports state 2
		// without playing.
		cUtil.downLoadFile(info, gcsi, adapter,
				new ChatUtil.CommanDialogSelectListener() {
					@Override
					public void select(int position) {
						if (position == 1 || position == 2 || position == 3) {
							String data = info.getData();
							// For data x/y/123.amr the text after the last slash is 123.amr; with
							// no slash lastIndexOf gives -1, so the whole string is used.
							String path = FileTools.getFilePath(data
									.substring(data.lastIndexOf("/") + 1,
											data.length()));
							playVoice(path, callback);
						} else {
							callback.playEnd(2);
						}
					}
				});
	}

	/**
	 * Reports 0 once playback has started, and 1 when it completes or when preparing or starting
	 * fails.
	 */
	private void playVoice(String path, final CallBack callback) {
		try {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
			}
			try {
				// reset puts a reused player back to idle so setDataSource is accepted; a failure
				// here is only logged.
				mPlayer.reset();
			} catch (Exception e) {
				Ulog.showError(e);
			}
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					callback.playEnd(1);
					// 播放结束
					playFinished();
				}
			});
			callback.playEnd(0); // 开始播放
		} catch (IOException e) {
			Ulog.showError(e);
			callback.playEnd(1);// 播放错误
		} catch (Exception e) {
			Ulog.showError(e);
			callback.playEnd(1);// 播放错误
		}

	}

	/**
	 * Returns at once, because the file check, download and playback run on a new thread; message
	 * 1 hands arg1 to the callback (0 on completion, 1 on failure) and message 2 starts the
	 * animation.
	 */
	public void startPlaying(final String path, final int state,
			final CallBack callback, final AnimationDrawable mSpalshDrawable) {

		// 消息处理器
		final Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					callback.playEnd(msg.arg1);
				} else if (msg.what == 2) {
					if (mSpalshDrawable != null)
						mSpalshDrawable.start();
				}
				super.handleMessage(msg);
			}

		};
		Thread thread = new Thread() {

			public void run() {
				// Stays true when a local copy already exists, so only a missing file triggers a
				// download.
				boolean fal = true;
				String filePath = FileTools.getFilePath(path.substring(
						path.lastIndexOf("/") + 1, path.length()));
				File myRecAudioFile = new File(filePath);
				if (!myRecAudioFile.exists()) {
					fal = downloadFile(path, myRecAudioFile);
				}
				if (!fal) {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = 1;
					handler.sendMessage(msg);
				} else {
					Ulog.ulog("开始收听语音" + path);
					try {
						if (mPlayer == null) {
							mPlayer = new MediaPlayer();
						}
						try {
							mPlayer.reset();
						} catch (Exception e) {
							Ulog.showError(e);
						}
						mPlayer.setDataSource(myRecAudioFile.getAbsolutePath());
						mPlayer.prepare();
						mPlayer.start();

						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								Message msg = new Message();
								msg.what = 1;
								msg.arg1 = 0;
								handler.sendMessage(msg);
								// 播放结束
								playFinished();
							}
						});
						// 开始播放
						Message msg = new Message();
						msg.what = 2;
						msg.arg1 = 0;
						handler.sendMessage(msg);
					} catch (IOException e) {
						Ulog.showError(e);
						// 播放错误
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = 1;
						handler.sendMessage(msg);
					} catch (Exception e) {
						Ulog.showError(e);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = 1;
						handler.sendMessage(msg);// 播放错误
					}
				}
			}

		};
		thread.start();

	}

	/**
	 * Streams the response body into the file in 2048-byte chunks; on any exception both streams
	 * are closed quietly and the partial file is deleted, so the next call downloads again instead
	 * of finding a truncated clip.
	 */
	private boolean downloadFile(String path1, File file) {

		String url = path1;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httppost = new HttpGet(url);
			HttpResponse response = httpClient.execute(httppost);

			HttpEntity resEntity = response.getEntity();
			is = resEntity.getContent();
			fos = new FileOutputStream(file);
			int len = -1;
			byte[] buf = new byte[2048];
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				if (len > 0) {
					fos.write(buf, 0, len);
				}
			}

			fos.close();
			is.close();

			return true;
		} catch (Exception e) {
			FileUtil.closeQuietly(fos);
			FileUtil.closeQuietly(is);
			file.delete();
			return false;
		}

	}

	/**
	 * The ChatInfo playback sends 0 on start and 1 on completion or error; the path playback sends
	 * 0 on completion and 1 on error; 2 comes only from a downLoadFile answer outside 1 to 3.
	 */
	public interface CallBack {
		public void playEnd(int state);
	}

}
