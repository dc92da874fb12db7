package net.miralio.frame.afinal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.annotation.sqlite.Column;
import net.miralio.frame.afinal.annotation.sqlite.Table;
import net.miralio.frame.afinal.db.table.Id;
import net.miralio.frame.afinal.db.table.Property;
import net.miralio.frame.afinal.exception.AfinalException;

/**
 * 注解实体(@Table/@Id/@Column)与SQLite表之间的简单ORM。
 * 每个库名缓存一个实例; 每次操作前先建好缺失的表。
 */
public class FinalDb {

	private static final String TAG = "FinalDb";
	private static final HashMap<String, FinalDb> daoMap = new HashMap<String, FinalDb>();
	private static final HashMap<Class<?>, TableInfo> tableInfoMap = new HashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase db;
	private final boolean debug;
	private final Set<String> checkedTables = new HashSet<String>();

	private FinalDb(Context ctx, String dbName, boolean debug) {
		this.db = ctx.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		this.debug = debug;
	}

	/** 当前用户的库 "kq_"+uid+".db" */
	public static FinalDb create(Context ctx) {
		return create(ctx, "kq_" + ((MApplication) ctx.getApplicationContext()).userinfo.getUid() + ".db");
	}

	public static FinalDb create(Context ctx, String dbName) {
		return create(ctx, dbName, false);
	}

	/**
	 * @param isDebug 是否打印执行的SQL
	 */
	public static synchronized FinalDb create(Context ctx, String dbName, boolean isDebug) {
		FinalDb fd = daoMap.get(dbName);
		if (fd == null) {
			fd = new FinalDb(ctx, dbName, isDebug);
			daoMap.put(dbName, fd);
		}
		return fd;
	}

	/** 移除并关闭缓存的实例(库文件被删除后调用) */
	public static synchronized void clearDaoMap(String dbName) {
		FinalDb fd = daoMap.remove(dbName);
		if (fd != null)
			fd.db.close();
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	/** 表不存在时创建 */
	public void checkTableExist(Class<?> clazz) {
		TableInfo table = getTableInfo(clazz);
		synchronized (checkedTables) {
			if (checkedTables.contains(table.name))
				return;
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
			boolean first = true;
			if (table.id != null) {
				sql.append(quote(table.id.getColumn()))
						.append(table.id.isInteger() ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
				first = false;
			}
			for (Property p : table.columns) {
				if (!first)
					sql.append(", ");
				sql.append(quote(p.getColumn())).append(' ').append(p.getSqlType());
				first = false;
			}
			sql.append(")");
			exec(sql.toString(), new Object[0]);
			checkedTables.add(table.name);
		}
	}

	public void save(Object entity) {
		TableInfo table = checkTable(entity.getClass());
		List<String> cols = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		if (table.id != null && !table.id.isInteger()) {
			cols.add(quote(table.id.getColumn()));
			args.add(table.id.getValue(entity));
		}
		for (Property p : table.columns) {
			cols.add(quote(p.getColumn()));
			args.add(p.getValue(entity));
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < cols.size(); i++)
			marks.append(i == 0 ? "?" : ",?");
		exec("INSERT INTO " + quote(table.name) + " (" + join(cols) + ") VALUES (" + marks + ")", args.toArray());
	}

	/** 按主键更新非空字段 */
	public void update(Object entity) {
		TableInfo table = checkTable(entity.getClass());
		updateSet(table, entity, quote(requireId(table).getColumn()) + "=?", table.id.getValue(entity));
	}

	/** 按条件更新非空字段 */
	public void update(Object entity, String where) {
		updateSet(checkTable(entity.getClass()), entity, where, null);
	}

	public void delete(Object entity) {
		TableInfo table = checkTable(entity.getClass());
		exec("DELETE FROM " + quote(table.name) + " WHERE " + quote(requireId(table).getColumn()) + "=?",
				new Object[] { table.id.getValue(entity) });
	}

	public void deleteByWhere(Class<?> clazz, String where) {
		TableInfo table = checkTable(clazz);
		exec("DELETE FROM " + quote(table.name) + " WHERE " + where, new Object[0]);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return query(clazz, "SELECT * FROM " + quote(checkTable(clazz).name));
	}

	/** where 可带 "order by ... limit"; 以 "order by" 开头时不加 WHERE */
	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		String sql = "SELECT * FROM " + quote(checkTable(clazz).name);
		if (where.trim().toLowerCase().startsWith("order by"))
			return query(clazz, sql + " " + where);
		return query(clazz, sql + " WHERE " + where);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
		return query(clazz, "SELECT * FROM " + quote(checkTable(clazz).name) + " WHERE " + where + " ORDER BY " + orderBy);
	}

	/** 结果以主键值(字符串)为键 */
	public <T> Map<String, Object> findAllByWhereToMap(Class<T> clazz, String where) {
		TableInfo table = checkTable(clazz);
		Map<String, Object> map = new HashMap<String, Object>();
		for (T t : findAllByWhere(clazz, where))
			map.put(String.valueOf(requireId(table).getValue(t)), t);
		return map;
	}

	private void updateSet(TableInfo table, Object entity, String where, Object whereArg) {
		List<String> sets = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (Property p : table.columns) {
			Object v = p.getValue(entity);
			if (v != null) {
				sets.add(quote(p.getColumn()) + "=?");
				args.add(v);
			}
		}
		if (sets.isEmpty())
			return;
		if (whereArg != null)
			args.add(whereArg);
		exec("UPDATE " + quote(table.name) + " SET " + join(sets) + " WHERE " + where, args.toArray());
	}

	private <T> List<T> query(Class<T> clazz, String sql) {
		TableInfo table = getTableInfo(clazz);
		if (debug)
			Log.d(TAG, sql);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.getDeclaredConstructor().newInstance();
				if (table.id != null)
					setFromCursor(table.id, entity, cursor);
				for (Property p : table.columns)
					setFromCursor(p, entity, cursor);
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new AfinalException("cannot create " + clazz.getName() + ": " + e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static void setFromCursor(Property p, Object entity, Cursor cursor) {
		int index = cursor.getColumnIndex(p.getColumn());
		if (index >= 0)
			p.setValue(entity, cursor, index);
	}

	private void exec(String sql, Object[] args) {
		if (debug)
			Log.d(TAG, sql);
		db.execSQL(sql, args);
	}

	private TableInfo checkTable(Class<?> clazz) {
		checkTableExist(clazz);
		return getTableInfo(clazz);
	}

	private static Id requireId(TableInfo table) {
		if (table.id == null)
			throw new AfinalException("no @Id in table " + table.name);
		return table.id;
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts)
			sb.append(sb.length() == 0 ? "" : ",").append(s);
		return sb.toString();
	}

	private static TableInfo getTableInfo(Class<?> clazz) {
		synchronized (tableInfoMap) {
			TableInfo info = tableInfoMap.get(clazz);
			if (info == null) {
				info = new TableInfo(clazz);
				tableInfoMap.put(clazz, info);
			}
			return info;
		}
	}

	/** 表名、主键和列, 由注解得出 */
	private static class TableInfo {
		final String name;
		Id id;
		final List<Property> columns = new ArrayList<Property>();

		TableInfo(Class<?> clazz) {
			Table t = clazz.getAnnotation(Table.class);
			name = t != null ? t.name() : clazz.getName().replace('.', '_');
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					net.miralio.frame.afinal.annotation.sqlite.Id idAnn = f.getAnnotation(net.miralio.frame.afinal.annotation.sqlite.Id.class);
					Column colAnn = f.getAnnotation(Column.class);
					if (idAnn != null && id == null) {
						id = new Id();
						id.setField(f);
						id.setColumn(idAnn.column().length() > 0 ? idAnn.column() : f.getName());
					} else if (colAnn != null) {
						Property p = new Property();
						p.setField(f);
						p.setColumn(colAnn.column().length() > 0 ? colAnn.column() : f.getName());
						columns.add(p);
					}
				}
			}
		}
	}
}
