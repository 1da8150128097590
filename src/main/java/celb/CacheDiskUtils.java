/*
 * Keeps string key-value pairs in one private SharedPreferences file named "CacheDisk", reached
 * through a single shared instance. getInstance must run first; it builds the instance from the
 * first Context it is given, and later calls reuse that instance whatever Context they pass.
 */
package celb;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 创建一个类，把存入到SharedPreferences文件以键值对的形式存取
 */
public class CacheDiskUtils {
    private static CacheDiskUtils instance;
    private SharedPreferences sharedPreferences;

    private CacheDiskUtils(Context context) {
        sharedPreferences = context.getSharedPreferences("CacheDisk", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CacheDiskUtils getInstance(Context context) {
        if (instance == null)
            instance = new CacheDiskUtils(context);
        return instance;
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply() writes to disk in the background, but a getString right after it already sees
        // the new value.
        editor.apply();
    }

    /*
    * 根据 key 返回对应的value，不存在的时候返回null
    * */
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }
}
