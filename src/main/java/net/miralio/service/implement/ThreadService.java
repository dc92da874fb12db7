/*
 * Reads cached thread news from FinalDb and returns the rows from a given starting index onward.
 */
package net.miralio.service.implement;

import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.model.db.ThreadNewsInfo;

public class ThreadService {

	private MApplication mApp;
	
	public ThreadService(MApplication app){
		mApp = app;
	}
	
	public List<ThreadNewsInfo> getThreadNews(int start,MApplication mApp) {
		FinalDb db = FinalDb.create(mApp);
		List<ThreadNewsInfo> list = db.findAllByWhere(ThreadNewsInfo.class, " 1=1 ");
		// Math.min clamps the start. With 10 rows, start 4 gives rows 4–9, and start 15 gives an
		// empty list.
		return list.subList(Math.min(start, list.size()), list.size());
	}
}
