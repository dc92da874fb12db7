package net.miralio.utils;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtil {
	/**
	 * 将时间戳转换成月日时分
	 *
	 * @param timeStr  时间戳
	 * @return
	 */
	public static CharSequence formatTimeToString(String timeStr){
		CharSequence sequence;
		try {
			sequence = DateFormat.format("MM月dd日   kk:mm", new Date(Long.parseLong(timeStr)));
		} catch (Exception e) {
			sequence = DateFormat.format("MM月dd日   kk:mm", new Date());
		}

		return sequence;
	}

	public static String getMsgTimeToString(String timeStr) throws ParseException {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date time = new Date(Long.parseLong(timeStr));
		Date today = new Date();   //今天
		String sToday = df.format(today);
		today = df.parse(sToday);

		Calendar calendar = new GregorianCalendar();
		calendar.setTime(today);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date Yesterday = calendar.getTime();  //昨天
		if (time.compareTo(today) > 0) {//今天
			return (String) DateFormat.format("kk:mm", new Date(Long.parseLong(timeStr)));
		}else if(time.compareTo(Yesterday) > 0){//昨天
			return "昨天";
		}else {//较早
			return (String) DateFormat.format("yy-MM-dd", new Date(Long.parseLong(timeStr)));
		}
	}
}
