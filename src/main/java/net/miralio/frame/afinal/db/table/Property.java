package net.miralio.frame.afinal.db.table;

import java.lang.reflect.Field;

import android.database.Cursor;

/**
 * 实体字段与表列的对应关系
 */
public class Property {

	private Field field;
	private String column;

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
		field.setAccessible(true);
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	/** 是否整型(整型主键自增长) */
	public boolean isInteger() {
		Class<?> t = field.getType();
		return t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == boolean.class || t == Boolean.class;
	}

	public String getSqlType() {
		Class<?> t = field.getType();
		if (isInteger())
			return "INTEGER";
		if (t == float.class || t == Float.class || t == double.class || t == Double.class)
			return "REAL";
		return "TEXT";
	}

	/** 取字段值, 转成可绑定到SQL的类型 */
	public Object getValue(Object entity) {
		try {
			Object v = field.get(entity);
			if (v instanceof Boolean)
				return ((Boolean) v) ? 1 : 0;
			if (v == null || v instanceof Number || v instanceof String)
				return v;
			return v.toString();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** 把游标当前行的列值写入字段 */
	public void setValue(Object entity, Cursor cursor, int index) {
		if (cursor.isNull(index))
			return;
		Class<?> t = field.getType();
		try {
			if (t == int.class || t == Integer.class)
				field.set(entity, cursor.getInt(index));
			else if (t == long.class || t == Long.class)
				field.set(entity, cursor.getLong(index));
			else if (t == short.class || t == Short.class)
				field.set(entity, cursor.getShort(index));
			else if (t == boolean.class || t == Boolean.class)
				field.set(entity, cursor.getInt(index) != 0);
			else if (t == float.class || t == Float.class)
				field.set(entity, cursor.getFloat(index));
			else if (t == double.class || t == Double.class)
				field.set(entity, cursor.getDouble(index));
			else
				field.set(entity, cursor.getString(index));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
