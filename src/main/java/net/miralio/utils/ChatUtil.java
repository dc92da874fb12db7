package net.miralio.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.bitmap.core.BitmapDecoder;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.db.PartyChatInfo;
import net.miralio.service.implement.FindUrlRecord;
import net.miralio.service.implement.GroupChatServeicesImpl;

/**
 * 聊天工具类
 */
public class ChatUtil {
	private Object lock = new Object();
	private MApplication mApp;// 应用程序全局对象
	private volatile boolean mAllowLoad = true;// 是否加载图片

	private Map<String, SoftReference<Bitmap>> imgCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private Map<String, String> textCache = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * 构造方法
	 * 
	 * @param mApp
	 */
	public ChatUtil(MApplication mApp) {
		this.mApp = mApp;
	}

	// =============lock对象的锁定或解锁==================//

	/**
	 * 锁定
	 */
	public void lock() {
		mAllowLoad = false;
	}

	/**
	 * 解锁
	 */
	public void unlock() {
		Ulog.ulog("解锁");
		synchronized (lock) {
			mAllowLoad = true;
			lock.notifyAll();
		}
	}

	/**
	 * 加载本地文件图像
	 * 
	 * @param info
	 *            数据
	 */
	public void loadFileImage(Object info) {
		View rootView = null;
		String data = "";
		if (info instanceof ChatInfo) {
			ChatInfo msg = (ChatInfo) info;
			rootView = msg.getView();
			data = msg.getData();
		} else if (info instanceof PartyChatInfo) {
			PartyChatInfo msg = (PartyChatInfo) info;
			rootView = msg.getView();
			data = msg.getData();
		}
		final View view = rootView;
		final String finalData = data;
		if (view != null) {
			ImageView imageView = (ImageView) view
					.findViewById(R.id.chat_message_file_img);
			if (imageView != null) {
				if (imgCache.containsKey(data)) {
					Bitmap bitmap = imgCache.get(data).get();
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);

						TextView text = (TextView) view
								.findViewById(R.id.chat_message_file_name);
						text.setText(textCache.get(data) == null ? text
								.getText() : textCache.get(data));
						return;
					} else {
						imageView.setImageResource(R.drawable.common_chat_file_bar);
					}
				} else {
					imageView.setImageResource(R.drawable.common_chat_file_bar);
				}
			}
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					while (!mAllowLoad) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							Ulog.showError(e);
						}
					}
				}

				Drawable bg = null;
				String type = finalData;
				if (type.endsWith(".doc")) {
					bg = mApp.resources.getDrawable(R.drawable.doc_icon);
				} else if (type.endsWith(".docx")) {
					bg = mApp.resources.getDrawable(R.drawable.doc_icon);
				} else if (type.endsWith(".xls")) {
					bg = mApp.resources.getDrawable(R.drawable.excel_icon);
				} else if (type.endsWith(".xlsx")) {
					bg = mApp.resources.getDrawable(R.drawable.excel_icon);
				} else if (type.endsWith(".ppt")) {
					bg = mApp.resources.getDrawable(R.drawable.ppt_icon);
				} else if (type.endsWith(".pptx")) {
					bg = mApp.resources.getDrawable(R.drawable.ppt_icon);
				} else if (type.endsWith(".pdf")) {
					bg = mApp.resources.getDrawable(R.drawable.pdf_icon);
				} else if (type.endsWith(".zip")) {
					bg = mApp.resources.getDrawable(R.drawable.zip_icon);
				} else if (type.endsWith(".rar")) {
					bg = mApp.resources.getDrawable(R.drawable.zip_icon);
				} else if (type.endsWith(".gz")) {
					bg = mApp.resources.getDrawable(R.drawable.zip_icon);
				} else if (type.endsWith(".img")) {
					bg = mApp.resources.getDrawable(R.drawable.zip_icon);
				} else if (type.endsWith(".apk")) {
					try {
						String fileDesc = "";
						String dataPath = FileTools
								.getFilePath(type.substring(
										type.lastIndexOf("/") + 1,
										type.length()));
						if (!new File(dataPath).exists()) {
							dataPath = type;
						}
						PackageManager pm = mApp.getPackageManager();
						PackageInfo info = pm.getPackageArchiveInfo(
								dataPath, PackageManager.GET_ACTIVITIES);
						ApplicationInfo appInfo = info.applicationInfo;
						appInfo.sourceDir = dataPath;
						appInfo.publicSourceDir = dataPath;
						bg = appInfo.loadIcon(pm);
						fileDesc = "文件: "
								+ pm.getApplicationLabel(appInfo)
										.toString();
						textCache.put(type, fileDesc);
					} catch (Exception e) {
						try {
							String fileDesc = "";
							String dataPath = FileTools
									.getFilePath(type.substring(
											type.lastIndexOf("/") + 1,
											type.length()));
							PackageManager pm = mApp.getPackageManager();
							PackageInfo info = pm.getPackageArchiveInfo(
									dataPath, PackageManager.GET_ACTIVITIES);
							ApplicationInfo appInfo = info.applicationInfo;
							appInfo.sourceDir = dataPath;
							appInfo.publicSourceDir = dataPath;
							bg = appInfo.loadIcon(pm);
							fileDesc = "文件: "
									+ pm.getApplicationLabel(appInfo)
											.toString();
							textCache.put(type, fileDesc);
						} catch (Exception e1) {
							// 无法解析安装包时保留默认图标
						}

					}

					if (view != null) view.post(new Runnable() {

						@Override
						public void run() {
							TextView text = (TextView) view
									.findViewById(R.id.chat_message_file_name);
							text.setText(textCache.get(finalData));
						}
					});
				} else if (type.endsWith(".mp3")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else if (type.endsWith(".wav")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else if (type.endsWith(".ogg")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else if (type.endsWith(".midi")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else if (type.endsWith(".mp4")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else if (type.endsWith(".rmvb")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else if (type.endsWith(".avi")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else if (type.endsWith(".flv")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else if (type.endsWith(".3gp")) {
					bg = mApp.resources.getDrawable(R.drawable.video_icon);
				} else {
					bg = mApp.resources
							.getDrawable(R.drawable.unknow_icon);
				}
				if (bg instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) bg;
					final Bitmap bitmap = bd.getBitmap();

					imgCache.put(finalData, new SoftReference<Bitmap>(
							bitmap));

					if (view != null) view.post(new Runnable() {
						@Override
						public void run() {
							ImageView imageView = (ImageView) view
									.findViewById(R.id.chat_message_file_img);
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 加载本地图像
	 * 
	 * @param info
	 *            数据
	 * @param imageW
	 *            图片宽度
	 * @param imageH
	 *            图片高度
	 */
	public void loadMyImage(Object info, final int imageW, final int imageH) {
		View rootView = null;
		String data = "";
		if (info instanceof ChatInfo) {
			ChatInfo msg = (ChatInfo) info;
			rootView = msg.getView();
			data = msg.getData();
		} else if (info instanceof PartyChatInfo) {
			PartyChatInfo msg = (PartyChatInfo) info;
			rootView = msg.getView();
			data = msg.getData();
		}
		final View view = rootView;
		final String finalData = data;
		if (view != null) {
			ImageView imageView = (ImageView) view
					.findViewById(R.id.chat_others_message_img);
			if (imageView != null) {
				if (imgCache.containsKey(data)) {
					Bitmap bitmap = imgCache.get(data).get();
					if (bitmap != null) {
						RelativeLayout.LayoutParams lap = (RelativeLayout.LayoutParams) imageView
								.getLayoutParams();
						if (imageW > bitmap.getWidth()) {
							lap.width = bitmap.getWidth();
							lap.height = bitmap.getHeight();
						} else {
							lap.width = imageW;
							lap.height = (int) (imageH * ((float) bitmap
									.getHeight() / bitmap.getWidth()));
						}
						imageView.setImageBitmap(bitmap);
						return;
					} else {
						imageView.setImageResource(R.drawable.chat_default_img);
					}
				} else {
					imageView.setImageResource(R.drawable.chat_default_img);
				}
				RelativeLayout.LayoutParams lap = (RelativeLayout.LayoutParams) imageView
						.getLayoutParams();
				lap.width = imageW;
				lap.height = imageH;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						while (!mAllowLoad) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								Ulog.showError(e);
							}
						}
					}

					String path = finalData;
					if (!new File(finalData).exists()) {
						FileTools.getFilePath(path);
						path = FileTools.getFilePath(finalData.substring(
								finalData.lastIndexOf("/") + 1, finalData.length()));
					}

					final Bitmap bitmap = BitmapDecoder
							.decodeSampledBitmapFromFile(path, imageW, imageH);
					if (bitmap != null) {
						imgCache.put(finalData, new SoftReference<Bitmap>(
								bitmap));

						view.post(new Runnable() {
							@Override
							public void run() {
								ImageView imageView = (ImageView) view
										.findViewById(R.id.chat_others_message_img);
								RelativeLayout.LayoutParams lap = (RelativeLayout.LayoutParams) imageView
										.getLayoutParams();
								if (imageW > bitmap.getWidth()) {
									lap.width = bitmap.getWidth();
									lap.height = bitmap.getHeight();
								} else {
									lap.width = imageW;
									lap.height = (int) (imageH * ((float) bitmap
											.getHeight() / bitmap.getWidth()));
								}
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * 加载接收的纬度和经度图片
	 * 
	 * @param imageView
	 * @param location
	 * @param zoom
	 */
	public void loadMap(ImageView imageView, String location, float zoom) {
		try {
			String[] stra = location.split(",");
			double jingdu = Double.parseDouble(stra[0]);
			double weidu = Double.parseDouble(stra[1]);

			String tag = (String) imageView.getTag();
			String urlWeb = "http://api.map.baidu.com/staticimage?width=200&height=120&center="
					+ jingdu + "," + weidu + "&zoom=" + zoom;
			Ulog.i("kaqi", "urlWeb:" + urlWeb);
			// 首先从内存中加载图片，先试用软引用缓存机制.由于位图占用的是内我们可以对内存进行一个远视的优化
			// GC会对软应用进行一种垃圾回收，根据虚拟机当前的内存占用情况控制回收力度
			if (imgCache.containsKey(urlWeb)) {
				SoftReference<Bitmap> softReference = imgCache.get(urlWeb);
				Bitmap bitmap = softReference.get();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					return;
				} else {
					imgCache.remove(urlWeb);
				}
			}

			// 如果软引用中没有辑查找到图片
			imageView.setImageBitmap(null);
			LoaderMapThread thread = new LoaderMapThread(imageView, urlWeb, tag);// 开线程去加载图片
			thread.start();
		} catch (Exception e) {
			Ulog.showError(e);
		}
	}

	private class LoaderMapThread extends Thread {
		private ImageView mTaskMap;
		private String url;
		private String tag;

		public LoaderMapThread(ImageView imageView, String url, String tag) {
			this.mTaskMap = imageView;
			this.tag = tag;
			this.url = url;
		}

		@Override
		public void run() {
			if (mTaskMap.getTag() == this.tag) {// 判断图片是否是正确的视图
				Ulog.i("kaqi", "tag==null");
				// 首先从本地加载图片，如果本地不存在，那么去网络取
				final Bitmap bitmap = decodeFile1(url, tag);// 解析图片对象

				// 放入软引用缓存
				imgCache.put(url, new SoftReference<Bitmap>(bitmap));
				// 判断是否需要给图片重新分配视图
				if (tag == mTaskMap.getTag()) {
					mTaskMap.post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null) {
								mTaskMap.setImageDrawable(new BitmapDrawable(mTaskMap
										.getResources(), bitmap));
							}
						}
					});
				}

			} else {
				Ulog.i("kaqi", "tag!=null");
			}

		}
	}

	private Bitmap decodeFile1(String path, String tag) {
		Bitmap bitmap = null;
		try {
			File file = new File(FileTools.getSendFilePath(tag));
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				try {
					bitmap = BitmapFactory.decodeStream(fis, null, null);
				} finally {
					FileUtil.closeQuietly(fis);
				}
			} else {
				bitmap = loadImageFromInternet1(path, tag);// 如果文件路径不存在就从网上抓取图片
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
			Ulog.showError(e);
		}
		return bitmap;
	}

	/**
	 * 从网络抓取图片，最多尝试3次
	 */
	public Bitmap loadImageFromInternet1(String path, String tag) {
		InputStream inStream = null;
		OutputStream outStream = null;
		Bitmap bitmap = null;
		int runTimes = 0;

		while (runTimes < 3) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(path);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				inStream = conn.getInputStream();
				if (conn.getResponseCode() == 200) {
					byte[] buffer = new byte[1024 * 4];
					int len = 0;
					outStream = new FileOutputStream(
							FileTools.getSendFilePath(tag));
					while ((len = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
					outStream.close();
					inStream.close();
					FileInputStream fis = new FileInputStream(
							new File(FileTools.getSendFilePath(tag)));
					try {
						bitmap = BitmapFactory.decodeStream(fis, null, null);
					} finally {
						FileUtil.closeQuietly(fis);
					}
					break;
				} else {
					runTimes++;
				}
			} catch (OutOfMemoryError e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {

				}
				runTimes++;
			} catch (Exception e) {
				Ulog.showError(e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {

				}
				runTimes++;
			} finally {
				FileUtil.closeQuietly(inStream);
				FileUtil.closeQuietly(outStream);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return bitmap;
	}
	/**
	 * 
	 * @param info
	 * @param services
	 * @param adapter
	 * @param listener
	 *            页面port监听接口目前实现页面的updateView
	 */
	public void downLoadFile(final ChatInfo info,
			final GroupChatServeicesImpl services, final BaseAdapter adapter,
			CommanDialogSelectListener listener) {
		

		if (info.getIsMy() == 0) {
			if (listener != null) {
				listener.select(2);
			}
		} else {
			if (info.getIsDowned()!=0) {
				String data = info.getData();
				String dataPath = FileTools.getFilePath(data.substring(
						data.lastIndexOf("/") + 1, data.length()));
				Ulog.i("ChatUtil", dataPath);
				if (new File(dataPath).exists()) {
					if (listener != null) {
						listener.select(2);
					}
					return;
				}
			}
				
			if (FindUrlRecord.findUrlRecord(mApp, info.getData(),
					info.getCreatetime())) {
				updateView(info, true);
			} else {
				services.downLoadFile(info,
						new AjaxCallBack<File>(File.class) {
							public void onLoading(long count, long current) {
							}

							public void onSuccess(File arg0) {
								FindUrlRecord.deleteUrlRecord(mApp,
										info.getData(), info.getCreatetime());

								updateView(info, false);

								info.setIsDowned(1);
								if (info.getMtype().equals(
										"msgFile")
										&& (info.getData().endsWith(".gif")
												|| info.getData().endsWith(
														".jpg")
												|| info.getData().endsWith(
														".jpeg") || info
												.getData().endsWith(".png"))) {
									info.setMtype("msgImage");
								}
								services.updateMessageIsDownState(info);

								if (imgCache.containsKey(info.getData())) {
									imgCache.remove(info.getData());
								}

								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								if (listener != null) {
									listener.select(1);
								}
							}

							@Override
							public void onStart() {
								FindUrlRecord.insertUrlRecord(mApp,
										info.getData(), info.getCreatetime());

								updateView(info, true);
								if (listener != null) {
									listener.select(0);
								}
							}

							public void onFailure(Throwable apiTT, String result) {
								FindUrlRecord.deleteUrlRecord(mApp,
										info.getData(), info.getCreatetime());
								updateView(info, false);
								info.setIsDowned(2);
								services.updateMessageIsDownState(info);
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								if (listener != null) {
									listener.select(-1);
								}
							}
						});
			}
		}
	}

	/**
	 * 
	 * @param info数据
	 * @param visib是否显示
	 */
	private void updateView(ChatInfo info, boolean visib) {
		View view = info.getView();
		if (view != null) {
			final LinearLayout myPro = (LinearLayout) view
					.findViewById(R.id.chat_load_progressbar_layout);
			if (myPro.getTag().equals(info.getData())) {
				if (visib) {
					myPro.setVisibility(View.VISIBLE);
				} else {
					myPro.setVisibility(View.GONE);
				}
			}
		}
	}

	private void updateView(PartyChatInfo info, boolean visib) {
		View view = info.getView();
		if (view != null) {
			final LinearLayout myPro = (LinearLayout) view
					.findViewById(R.id.chat_load_progressbar_layout);
			if (myPro.getTag().equals(info.getData())) {
				if (visib) {
					myPro.setVisibility(View.VISIBLE);
				} else {
					myPro.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 文件下载状态监听接口: 0开始获取文件 1获取文件成功 -1获取文件失败 2文件已存在
	 *
	 */
	public interface CommanDialogSelectListener {
		public void select(int type);

	}

}
