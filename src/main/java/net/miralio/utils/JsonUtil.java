/*
 * Converts between Java objects and JSON text in two ways. One way uses a single Gson instance
 * held in static fields, which isNull builds on first use; every Gson-based method calls it first.
 * The other way, parseStringToObject, uses org.json and reflection. It creates an instance of the
 * given class and fills each field whose name matches a JSON key, with help from getDeclaredField
 * and setFieldValue. Errors are printed and turned into an empty string or null instead of being
 * thrown. htmlToText is a standalone helper that turns a few HTML entities back into characters.
 */
package net.miralio.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Both stay null until the first Gson-based call; after that, every method here reuses the
     * same default-configured instance.
     */
    private static GsonBuilder builder;
    private static Gson gson;

    /**
     * 实体类转化json字符串
     */
    public static <T> String getStringForObject(T t) {
        // Starts empty so a failed serialization returns "" rather than null.
        String str = "";
        try {
            // Must come before gson is used, because gson is null until the first call builds it.
            isNull();
            str = gson.toJson(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * json字符串转实体类
     */
    public static <T> T getObjectForString(String str, Class<T> t) {
        // Stays null when the text can't be parsed into t, so callers must check for null.
        T t2 = null;
        try {
            isNull();
            t2 = gson.fromJson(str, t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t2;
    }

    /**
     * 对象转换对象，一般是a对象转换b对象
     */
    public static <T> T getObjectForObject(T t1, Class<T> t2) {
        T t3 = null;
        try {
            isNull();
            // Copies by serializing t1 and parsing the text back as t2, so the result is a new
            // instance; fields Gson leaves out of its output, such as transient ones, come back at
            // their defaults.
            String str = gson.toJson(t1);
            // getObjectForString catches its own parse errors, so a failure here returns null
            // without reaching the catch below.
            t3 = getObjectForString(str, t2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t3;
    }

    /**
     * 判断builder和gson是否为空
     */
    private static void isNull() {
        // The builder must exist before gson because gson is created from it; once both are set,
        // the check does nothing.
        if (builder == null)
            builder = new GsonBuilder();
        if (gson == null)
            gson = builder.create();
    }

    /**
     * Json字符串转化成实体类
     *
     * @param json
     * @param cls
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseStringToObject(String json, Class<T> cls) {
        //判断json 存在键值对 等
        try {
            // Text that isn't a JSON object throws here, and the outer catch makes the method
            // return null.
            JSONObject jo = new JSONObject(json);
            // names() is null for an object with no keys, so "{}" returns null rather than an
            // empty instance.
            JSONArray array = jo.names();
            if (null != array) {
                // Needs an accessible no-argument constructor; without one, the exception goes to
                // the outer catch and the method returns null.
                T newClass = (T) cls.newInstance();
                for (int i = 0; i < array.length(); i++) {
                    String pName = array.get(i) + "";
                    Object obj = jo.get(pName);
                    // A failure on one key is printed and the loop goes on to the next key, so the
                    // returned object may be only partly filled.
                    try {
                        //判断键值在类中是否存在
                        Field filed = getDeclaredField(newClass, pName);
                        // getDeclaredField also searches superclasses; JSON keys with no matching
                        // field are skipped.
                        if (null != filed) {
                            //如果存在,先设置访问权限,保障可以访问.
                            filed.setAccessible(true);
                        } else {
                            continue;
                        }
                        //判断json的值是否是数组
                        if (obj instanceof JSONArray) {
                            // Each element is cast to JSONObject, so an array of plain numbers or
                            // strings throws on the first element and leaves this field unset.
                            JSONArray childArray = (JSONArray) obj;
                            //判断是否需要用List
                            boolean isNotList = false;//是否用list
                            //要创建实体类的集合
                            List<T> list = new ArrayList<T>();
                            for (int j = 0; j < childArray.length(); j++) {
                                //child属于每行数据 一般就一个{}
                                JSONObject childObj = (JSONObject) childArray.get(j);
                                // Elements with no keys are left out of the list.
                                JSONArray childInnerArray = childObj.names();
                                //判断是否有值,存在 KEY / VALUE
                                if (null != childInnerArray) {
                                    //先默认父级设置的泛型为实体类*,获取*类型
                                    String classPath = filed.toGenericString();
                                    try {
                                        // Takes the text between the first '<' and the last '>'.
                                        // For "private java.util.List<com.a.Item> items" this
                                        // gives "com.a.Item". For a field with no generic type,
                                        // the end index is -1 and substring throws, which sends
                                        // control to the catch below.
                                        classPath = classPath.substring(classPath.indexOf("<") + 1, classPath.lastIndexOf(">"));
                                    } catch (Exception e) {
                                        //如果*报错,多半类中不存在List,则直接设置值即可
                                        setFieldValue(filed, newClass, childObj.toString());
                                        // The field receives the JSON text of this one element;
                                        // break ends the element loop, and the flag stops the list
                                        // from overwriting that value.
                                        isNotList = true;
                                        break;
                                    }
                                    //本行数据如果存在值,则需要把本行值存入实体类，然后加到集合里去
                                    Object o;
                                    // The match holds only when the bracketed text is exactly
                                    // java.util.Map. Such an element becomes a HashMap that gets
                                    // every key; any other type is loaded by name and built with
                                    // its no-argument constructor.
                                    if (classPath.equals(Map.class.getName())) {
                                        o = new HashMap();
                                    } else {
                                        o = Class.forName(classPath).newInstance();
                                    }
                                    for (int k = 0; k < childInnerArray.length(); k++) {
                                        String childInnerArrayName = childInnerArray.get(k) + "";
                                        if (!classPath.equals(Map.class.getName())) {
                                            try {
                                                // getDeclaredField returns null for an unknown key,
                                                // so setAccessible throws and the catch skips that
                                                // key.
                                                Field childFiled = getDeclaredField(o, childInnerArrayName);
                                                childFiled.setAccessible(true);
                                                // Values are passed through as org.json returns
                                                // them, so nested objects and arrays inside an
                                                // element are not converted further.
                                                setFieldValue(childFiled, o, childObj.get(childInnerArrayName));
                                            } catch (Exception e) {
                                                continue;
                                            }
                                        } else {
                                            ((Map) o).put(childInnerArrayName, childObj.get(childInnerArrayName));
                                        }
                                    }
                                    //存入集合
                                    list.add((T) o);
                                }
                            }
                            //判断属性是不是用的list
                            if (!isNotList) {
                                // An empty JSON array still sets the field, to an empty list.
                                setFieldValue(filed, newClass, list);
                            }
                        } else {
                            // Scalars and nested JSONObjects are assigned as org.json returns
                            // them; only int and Integer fields are converted.
                            setFieldValue(filed, newClass, obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return newClass;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取的属性,遍历实体类,给属性类型赋值
     *
     * @param filed    实体类属性
     * @param newClass 实体类
     * @param values   值
     * @throws NumberFormatException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static void setFieldValue(Field filed, Object newClass, Object values) throws NumberFormatException, IllegalArgumentException, IllegalAccessException {
        // Parses the value's string form, so both "12" and 12 become 12. A value such as 12.5 or
        // JSON null ("null") throws NumberFormatException.
        if (filed.getType() == int.class || filed.getType() == Integer.class) {
            filed.set(newClass, Integer.valueOf(values.toString()));
        } else if (filed.getType() == List.class) {
            filed.set(newClass, values);
        } else {
            filed.set(newClass, values);
        }
    }

    /**
     * 循环向上转型, 获取对象的 DeclaredField
     *
     * @param object    : 子类对象
     * @param filedName : 父类中的属性名
     * @return 父类中的属性对象
     */

    public static Field getDeclaredField(Object object, String filedName) {
        Field field = null;

        // Starts at the runtime class, so a subclass field hides a superclass field with the same
        // name.
        Class<?> clazz = object.getClass();

        // Stops before Object, so Object's own fields are never matched.
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(filedName);
                return field;
            } catch (Exception e) {
                //这里甚么都不能抛出去。
                //如果这里的异常打印或者往外抛，则就不会执行clazz = clazz.getSuperclass(),最后就不会进入到父类中了

            }
        }

        // Reached only when no class in the chain declares the name.
        return null;
    }

    /**
     * 清除html代码等
     *
     * @param inputString
     */
    public static String htmlToText(String inputString) {
        // A null input throws NullPointerException at the first replaceAll.
        String textStr = inputString;
        textStr = textStr.replaceAll("&acute;", "\'");
        textStr = textStr.replaceAll("&quot;", "\"");
        textStr = textStr.replaceAll("&lt;", "<");
        textStr = textStr.replaceAll("&gt;", ">");
        textStr = textStr.replaceAll("&nbsp;", " ");
        // Runs last so double-escaped text unescapes only once. For example, "&amp;lt;" passes the
        // earlier steps unchanged and ends as "&lt;", not "<".
        textStr = textStr.replaceAll("&amp;", "&");
        return textStr;
    }
}
