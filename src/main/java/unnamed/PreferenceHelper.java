/*
 * Wraps one private SharedPreferences file, fetched by name from the application singleton on
 * every call, so all helpers read and write the same store. Getters return "", false or 0 for a
 * missing key; writers use commit, which writes synchronously on the calling thread. The boolean
 * and long writers return whether the write succeeded, while the String and int writers discard
 * it. exitLogin clears the login state in memory and in this file, then logs out the chat client
 * on a pool thread.
 */
package unnamed;

import android.content.Context;

import com.galravo.video.BaseApplication;
import com.hyphenate.chat.EMClient;

/**
 * SharedPreferences数据存储的辅助类
 */
public class PreferenceHelper {
    /**
     * 从sp中得到String类型的值
     *
     * @param key 存储值的键
     */
    public static String getString(String key) {
        // A missing key and a stored empty string both come back as "".
        return BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * 保存String值到Sp里面去
     *
     * @param key   保存的键
     * @param value 需要保存值
     */
    public static void insertString(String key, String value) {
        // The commit result is dropped here, so the caller can't see a failed write.
        BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .commit();
    }

    /**
     * 从sp中得到boolean类型的值
     *
     * @param key 存储值的键
     */
    public static boolean getBoolean(String key) {
        // A missing key and a stored false look the same.
        return BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * 保存boolean值到Sp里面去
     *
     * @param key   布尔值的键
     * @param value 保存的布尔值
     * @return 是否保存成功
     */
    public static boolean insertBoolean(String key, boolean value) {
        return BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .commit();
    }


    /**
     * 从sp中得到long类型的值
     *
     * @param key 存储值的键
     */
    public static long getLong(String key) {
        // Returns 0 for a missing key, the same as a stored zero.
        return BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE).getLong(key, 0);
    }

    /**
     * 保存long值到Sp里面去
     */
    public static boolean insertLong(String key, long value) {
        return BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE)
                .edit()
                .putLong(key, value)
                .commit();
    }


    /**
     * 根据键得到SP中的值
     *
     * @param key 存储值的键
     */
    public static int getInt(String key) {
        // Returns 0 for a missing key, the same as a stored zero.
        return BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE).getInt(key, 0);
    }

    /**
     * 保存到Sp里面去
     *
     * @param key   保存的键
     * @param value 需要保存值
     */
    public static void insertInt(String key, int value) {
        BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE)
                .edit()
                .putInt(key, value)
                .commit();
    }

    /**
     * 清除所有的内容
     */
    public static void clear() {
        // Removes every key in this file, login fields included.
        BaseApplication.getInstance().getSharedPreferences("crazyteachervideo_sp",
                Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
    }

    public static void exitLogin() {
        // In-memory fields are cleared along with the stored ones, so the app and the file agree
        // on being logged out.
        BaseApplication.getInstance().loginUserInfo=null;
        insertBoolean("ISLOGIN", false);
        // Stores "" rather than removing the keys; getString returns "" in either case.
        insertString("USERNO", "");
        insertString("TOKEN", "");
        insertString("LOGINUSERINFO","");
        BaseApplication.getInstance().userNo = null;
        BaseApplication.getInstance().token = null;
        // Runs on the pool thread, so the caller isn't blocked; any exception is printed and
        // swallowed, and the local state is already cleared even if logout fails.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().logout(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
