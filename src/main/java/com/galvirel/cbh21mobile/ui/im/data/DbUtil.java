package com.galvirel.cbh21mobile.ui.im.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <p>Title: DbUtil.java</p>
 * <p>Description: 数据库操作工具类</p>
 */
public class DbUtil {
	
	/**
	 * getDeleteTableSql
	 * <p>Description: 删除表sql</p>
	 * @param tableName
	 * @return
	 * return: String
	 */
	public static String getDeleteTableSql(String tableName){
		// The name is quoted, so odd characters in a table name stay part of the identifier.
		return "DROP TABLE IF EXISTS " + quoteIdentifier(tableName);
	}
	
	private static String quoteIdentifier(String name) {
		if (name == null) {
			return null;
		}
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * getCreateTableSql
	 * <p>Description: 根据表名和字段映射获取建表SQL</p>
	 * @param tableName 表名
	 * @param filedMap 表映射Map对象 <字段名，字段格式（如 varchar(20)）>
	 * @return
	 * return: String
	 */
	public static String getCreateTableSql(String tableName, HashMap<String,String> filedMap){
		if((null==tableName) || (null==filedMap)){
			return null;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ").append(quoteIdentifier(tableName)).append("( ")
		.append(BaseColumns._ID).append(" integer primary key autoincrement,");
		
		Set<Map.Entry<String, String>> es=filedMap.entrySet();
		int i=0;
		// Column order follows HashMap iteration and is therefore unspecified. A comma is written
		// after every entry except the last, so an empty map produces "_id ...," followed by ")",
		// which is invalid SQL.
		for (Iterator<Map.Entry<String, String>> it=es.iterator();it.hasNext();) {
			Map.Entry<String, String> e=it.next();
			// Keys and types are appended unquoted and must already be valid SQL column
			// definitions.
			builder.append(e.getKey()).append(" ").append(e.getValue());
			i++;
			if(i!=filedMap.size()) builder.append(",");
		}
		
		builder.append(");");
		
		return builder.toString();
	}
	
	/**
	 * buildEntityFromCursor
	 * <p>Description: 从游标获取对象实体(从字段名-属性对应数据传递过来)</p>
	 * @param cursor
	 * @param clz 对象类Class
	 * @return
	 * return: T
	 */
	public static <T> T buildEntityFromCursor(Cursor cursor, Class<? extends T> clz){
		try {
			// The class needs an accessible no-argument constructor. Any reflection or cursor
			// failure returns null instead of throwing.
			T t = clz.newInstance();
			Field[] fields = clz.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				String nm=field.getName();
				int columnIndex = cursor.getColumnIndex(nm);
				if(columnIndex>-1){
					Class<?> cs=field.getType();
					if(cs.equals(int.class))
						field.setInt(t,cursor.getInt(columnIndex));
					else if(cs.equals(long.class))
						field.setLong(t, cursor.getLong(columnIndex));
					else if(cs.equals(float.class))
						field.setFloat(t, cursor.getFloat(columnIndex));
					else
						field.set(t, cursor.getString(columnIndex));
				}
			}
			return t;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	/**
	 * deconstructFromEntity
	 * <p>Description: 分解对象获取其属性及其表对应属性</p>
	 * @param obj 对象
	 * @return
	 * return: ContentValues
	 */
	public static ContentValues deconstructFromEntity(Object obj){
		ContentValues values = new ContentValues();
		Class<? extends Object> clz = obj.getClass();
		Field[] fields= clz.getDeclaredFields();
		// Each field is handled separately, so a field that cannot be read or cast to String is
		// skipped and the rest are still returned. Static fields are not included.
		for (Field field : fields) {
		    if (Modifier.isStatic(field.getModifiers())) continue;
		    try {
		        field.setAccessible(true);
		        Class<?> c=field.getType();
		        if(c.equals(int.class))
		        	values.put(field.getName(), field.getInt(obj));
		        else if(c.equals(float.class))
		        	values.put(field.getName(), field.getFloat(obj));
		        else if(c.equals(boolean.class))
		        	values.put(field.getName(), field.getBoolean(obj));
		        else if(c.equals(long.class))
		        	values.put(field.getName(), field.getLong(obj));
		        else {
					String s = (String) field.get(obj);
					values.put(field.getName(), s);
				}
		    } catch (Exception e) {
		        e.printStackTrace();		        
		    }
		}
		
		return values;
	}

}
