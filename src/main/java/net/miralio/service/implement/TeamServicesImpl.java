/*
 * Fetches a user's teams and team members from the card service and keeps a local copy of both in
 * FinalDb tables. The two network calls post an uptime-based id and the session key from the
 * stored application, and the caller's callback receives the reply. saveTeamList and
 * saveTeamMember replace the cached rows, and getTeamListByLocal and getTeamMemberByLocal read
 * them back, so the local reads only return what a save stored earlier. All database methods print
 * and swallow exceptions instead of throwing them.
 */
package net.miralio.service.implement;

import android.database.Cursor;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
import net.miralio.model.db.TeamInfo;
import net.miralio.model.db.TeamMember;
import net.miralio.service.interfaces.TeamServices;

public class TeamServicesImpl implements TeamServices {

    private static final String TAG = "TeamServicesImpl";

    private MApplication mApp;
    private static TeamServicesImpl mTeamServices = null;

    private FinalHttp fh;

    private TeamServicesImpl(MApplication app) {
        mApp = app;
        fh = new FinalHttp(mApp);
    }

    /**
     * Lazily creates one shared instance; the app argument only matters on the first call.
     */
    public static TeamServicesImpl getInstance(MApplication app) {
        if (mTeamServices == null) {
            mTeamServices = new TeamServicesImpl(app);
        }
        return (TeamServicesImpl) mTeamServices;
    }

    @Override
    public <T> void getList(AjaxCallBack<T> callBack) {
        AjaxParams params = new AjaxParams();
        params.put("id", String.valueOf(SystemClock.uptimeMillis()));
        params.put("key", mApp.userinfo.getKey());
        fh.post("http://api.cardservice.example/Team/getList", params, callBack);
    }

    @Override
    public <T> void getTeamMember(String tid, AjaxCallBack<T> callBack) {
        AjaxParams params = new AjaxParams();
        params.put("id", String.valueOf(SystemClock.uptimeMillis()));
        params.put("key", mApp.userinfo.getKey());
        params.put("tid", tid);
        fh.post("http://api.cardservice.example/Team/getTeamMember", params, callBack);
    }

    public void saveTeamList(List<TeamInfo> list) {
        try {
            FinalDb db = FinalDb.create(mApp);

            db.checkTableExist(TeamInfo.class);

            // The always-true "1=1" condition clears every cached team before the new list is
            // saved, so the table holds only the latest list. A null list throws after this
            // delete, leaving the table empty.
            db.deleteByWhere(TeamInfo.class,
                    "1=1");

            for (int i = 0; i < list.size(); i++) {
                db.save(list.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the locally stored teams together with their unread team message count.
     */
    public List<TeamInfo> getTeamListByLocal() {
        List<TeamInfo> list = new ArrayList<TeamInfo>();
        Cursor cursor = null;
        try {
            FinalDb db = FinalDb.create(mApp);

            db.checkTableExist(TeamInfo.class);
            // The left join keeps teams that have no messages. For each tid, the subquery sums
            // isRead over the rows whose ttype is 'team', and it is joined on a.cid=b.tid. The
            // case expression turns an empty-string sum into 0.
            String sql = " select a.*, case when b.unreadCount='' or b.unreadCount=NULL then 0 else b.unreadCount end unreadCount  from kq_info_team a left join ( select  tid, sum(isRead) as unreadCount " +
                    " from kq_private_message where (ttype = 'team')  GROUP BY tid, ttype ) b on a.cid=b.tid ";
            cursor = db.getDb().rawQuery(sql, null);

            Field field = null;
            TeamInfo itemEntity = null;
            while (cursor.moveToNext()) {
                itemEntity = new TeamInfo();
                int i = cursor.getColumnCount();
                // map each column onto the field of the same name
                for (int j = 0; j < i; j++) {
                    try {
                        String strField = cursor.getColumnName(j);
                        // getDeclaredField only searches TeamInfo's own fields. A column with no
                        // matching field throws, and the inner catch skips that column, so
                        // unreadCount is filled only if TeamInfo declares it.
                        field = itemEntity.getClass().getDeclaredField(
                                strField);
                        field.setAccessible(true);
                        if (field.getType() == Integer.class
                                || field.getType() == int.class) {
                            field.set(itemEntity,
                                    cursor.getInt(cursor
                                            .getColumnIndex(strField)));
                        } else if (field.getType() == Long.class
                                || field.getType() == long.class) {
                            field.set(itemEntity,
                                    cursor.getLong(cursor
                                            .getColumnIndex(strField)));
                        } else {
                            // Any other field type receives the column as a string. If the field
                            // cannot hold a string, set throws and the field keeps its default.
                            field.set(itemEntity,
                                    cursor.getString(cursor
                                            .getColumnIndex(strField)));
                        }
                    } catch (Exception ex) {
                    }
                }
                list.add(itemEntity);
            }
        } catch (Exception ex) {
            // Teams read before an error are still returned, so the list can be partial.
            ex.printStackTrace();
        }finally {
            // The finally block closes the cursor on both the normal and the error path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    public List<TeamMember> getTeamMemberByLocal(String tid) {
        List<TeamMember> list = new ArrayList<TeamMember>();
        try {
            FinalDb db = FinalDb.create(mApp);
            db.checkTableExist(TeamInfo.class);
            // Doubling single quotes keeps the value inside the quoted literal. For example, a'b
            // becomes a''b, giving tid='a''b'. A null tid concatenates as the text null.
            String safeTid = tid == null ? null : tid.replace("'", "''");
            list = db.findAllByWhere(TeamMember.class, " tid='" + safeTid + "'");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If an exception occurs, this returns the empty list created at the start.
        return list;
    }

    public boolean saveTeamMember(List<TeamMember> list, String tid) {
        try {
            FinalDb db = FinalDb.create(mApp);
            String safeTid = tid == null ? null : tid.replace("'", "''");
            // The delete is limited to this tid, so members cached for other teams stay.
            db.deleteByWhere(TeamMember.class, " tid='" + safeTid + "'");

            for (int i = 0; i < list.size(); i++) {
                db.save(list.get(i));
            }
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
            // Returns false on any failure, possibly after the delete has removed this team's rows
            // and only some members have been saved.
            return false;
        }
    }


}
