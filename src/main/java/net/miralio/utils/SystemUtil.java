/*
 * Static Android helpers. They vibrate, read the package version and device id, play sound
 * resources, and start browser, settings, share, SMS and dialer activities. They also hide the
 * soft keyboard and look for a running process by name. Each sound has its own static MediaPlayer,
 * built from the context passed on its first call and reused later. playChangeSound loops its
 * player until stopChangeSound stops it, and a later playChangeSound prepares it again.
 */
package net.miralio.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.List;

import net.miralio.R;

public class SystemUtil {
	/**
	 * Each field holds one player per sound resource; it is created lazily, and nothing here
	 * releases it.
	 */
	private static MediaPlayer cMediaMusic;
	private static MediaPlayer rMediaMusic;
	private static MediaPlayer sMediaMusic;
	private static MediaPlayer srMediaMusic;
	private static MediaPlayer msMediaMusic;
	public static void Vibrate(Context activity, long milliseconds) {  
        // Android requires the VIBRATE permission for this; without it, the call throws
        // SecurityException.
        Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);  
         vib.vibrate(milliseconds);  
    } 
	
	public final static String getVersionName(Context context) {
		// Stays "" if the package manager can't find this app's own package.
		String s = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo packInfo = manager.getPackageInfo(context.getPackageName(), 0);
			s = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}
	
	public static String getMobileIMEIString(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the fixed string shown when the device id is null or empty, otherwise the id
		// itself.
		return tm.getDeviceId()==null?"123456789":(tm.getDeviceId().equals("")?"123456789":tm.getDeviceId());
		
	}
	
	public static void playChangeSound(Context context){
		if(cMediaMusic==null){
			cMediaMusic = MediaPlayer.create(context, R.raw.change);  
	        // Unlike the other sounds, this one repeats until stopChangeSound is called.
	        cMediaMusic.setLooping(true);  
		}
		try {
			// A player in the stopped state has to be prepared again before start, so each call
			// stops, prepares and restarts the sound from the beginning.
			if(cMediaMusic!=null)
				cMediaMusic.stop();
			cMediaMusic.prepare();
			cMediaMusic.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void playTurnSound(Context context){
		if(rMediaMusic==null){
			rMediaMusic = new MediaPlayer();
			rMediaMusic = MediaPlayer.create(context, R.raw.turn);  
		}
		try {
			if(rMediaMusic!=null)
				rMediaMusic.stop();
			// Same stop, prepare and start cycle as the change sound, but without looping.
			rMediaMusic.prepare();
			rMediaMusic.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The player stays stopped until the next playChangeSound prepares it again.
	 */
	public static void stopChangeSound(){
		if(cMediaMusic!=null)
			cMediaMusic.stop();
	}
	
	public static void playShakeSound(Context context){
		if(sMediaMusic == null)
			sMediaMusic = MediaPlayer.create(context, R.raw.shake);
		// Rewinds a sound that is still playing, so rapid repeated calls restart it instead of
		// being ignored.
		if(sMediaMusic.isPlaying()){  
	        sMediaMusic.seekTo(0);  
	    }
		sMediaMusic.start();
		
	}
	
	public static void playShakeResultSound(Context context){
		if(srMediaMusic == null)
			srMediaMusic = MediaPlayer.create(context, R.raw.shake_result);
		if(srMediaMusic.isPlaying()){  
			srMediaMusic.seekTo(0);  
	    }
	    srMediaMusic.start();
	}
	
	//浏览器方式打开
	public static void openUrl(Context context,String content){
		Intent intent = new Intent();
 	    intent.setAction("android.intent.action.VIEW");
 	    Uri uri = Uri.parse(content);
 	    intent.setData(uri);
 	    // Tries the stock browser activity by class name first. If it isn't installed, the
 	    // component is cleared so the system picks any VIEW handler; a second failure is not
 	    // caught.
 	    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
 		try {
 			context.startActivity(intent);
 		} catch (ActivityNotFoundException e) {
 			intent.setComponent(null);
 			context.startActivity(intent);
 		}
	}
	
	//系统设置
	public static void openSystemSetting(Context context){
		Intent intent;
		// On SDK levels above 10, uses the wireless-settings action; on older levels, names the
		// settings component directly.
		if(Build.VERSION.SDK_INT > 10 ){
			intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		} 
		else {
			intent = new Intent();
			ComponentName component = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
			intent.setComponent(component);
			intent.setAction("android.intent.action.VIEW");
		}
		// Needed because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void openSystemShare(Activity context,String str_share){
		Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, str_share);
        sendIntent.setType("text/plain");
        // The system lets the user pick any app that accepts plain-text sends.
        context.startActivity(sendIntent);
	}
	
	public static void openSystemShareImage(Activity context,String file_path,String str_share){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		File f = new File(file_path);
		// Shares the image as a file URI built from the given path.
		Uri uri = Uri.fromFile(f);
		intent.putExtra(Intent.EXTRA_TEXT, str_share);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Always shows a chooser titled with the given string, even when a default share target
		// exists.
		context.startActivity(Intent.createChooser(intent, "分享"));
	}
	
	public static void sendSystemMsg(Activity context,String phoneNumber,String Msg){
		 // The smsto: URI sets the recipient and sms_body fills in the message text; the user
		 // still has to send it.
		 Uri smsToUri = Uri.parse("smsto:"+phoneNumber);  
		 Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);  
		 intent.putExtra("sms_body", Msg);  
		 context.startActivity(intent);
	}

	public static void callPhone(Activity context,String phoneNumber){
		 // DIAL only opens the dialer with the number filled in; it does not place the call.
		 Intent intent = new Intent("android.intent.action.DIAL",Uri.parse("tel: " + phoneNumber));
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//需要
		 context.startActivity(intent);
	}
	
	public static void palyReceiveMessageSound(Context context){
		if(msMediaMusic ==null){
			msMediaMusic = MediaPlayer.create(context, R.raw.message);  
		}
		// Unlike the shake sounds, a message sound that is still playing is not restarted.
		if(!msMediaMusic.isPlaying())
			msMediaMusic.start();
	}
	
	public static void closeBoard(Activity context){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token, so the keyboard hides no matter which view has
		// focus.
		imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void openBrowser(Activity context,String url){
		Intent intent = new Intent();
 	    intent.setAction("android.intent.action.VIEW");
 	    Uri content_url = Uri.parse(url);
 	    intent.setData(content_url);
 		// No component is set, so the system chooses the app that handles the URL.
 		context.startActivity(intent);
	}
	
	/**
	 * 判断Service是否已经启动
	 * @param context
	 * @param PackageName
	 * @return
	 */
	public static boolean isServiceStarted(Context context, String PackageName){
		boolean isStarted = false;
		try {
			ActivityManager  mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo>  run = mActivityManager.getRunningAppProcesses();
			// Compares process names, so it reports whether a visible running process has exactly
			// this name, not whether a particular service is running.
			for(ActivityManager.RunningAppProcessInfo pro: run){
				if(pro.processName.equals(PackageName)){
					isStarted = true;
					break;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return isStarted;
	}
	
	/**
	 * 获取程序包名
	 * @return
	 */
	public static String getAppPackageName(Context context){
		// Stays null only if getPackageName throws.
		String PackageName = null;
		try {
			PackageName = context.getPackageName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return PackageName;
	}
}
