/*
 * Moves from one Activity to another with a chosen transition animation. A Make overload builds
 * the Intent and stores the source, the target and the animation type, optionally adding one int
 * extra or a map of values. IsFinishFrom decides whether the source closes, and Execute then
 * starts the target. Make must run before Execute or GetIntent because both read the fields it
 * sets, and each Make call replaces the Intent built before it.
 */
package com.pelverio.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelverio.pelverio.R;
import com.pelverio.pelverio.pelverioApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/***
 * 主要用来完成界面的跳转
 *
 */
public class TransitionUtil {
    private Intent mIntent;
    private Activity from;
    private Class<?> traget;
    /**
     * Defaults to true, so the source Activity is finished unless IsFinishFrom(false) is called
     * before Execute.
     */
    private boolean finishfrom = true;
    private int type;

    /****
     * 进入下一个Activity的方式
     *
     * @param from
     *            起始
     * @param traget
     *           目标
     */

    public void Make(Activity _from, Class<?> _traget) {
        mIntent = new Intent(_from, _traget);
        from = _from;
        traget = _traget;
        // Type 0 selects the push-left animation pair in Execute.
        type = 0;
    }

    /****
     * 进入下一个Activity的方式
     *
     * @param from
     *            起始
     * @param traget
     *           目标
     * @param type   动画执行效果
     */

    public void Make(Activity _from, Class<?> _traget, int _type) {
        mIntent = new Intent(_from, _traget);
        from = _from;
        traget = _traget;
        type = _type;
    }

    /****
     * 传值进入下一个Activity
     *
     * @param from
     *            起始
     * @param traget
     *           目标
     * @param type   动画执行效果
     * @param key    传递的key,解析数据时用此值
     * @param value  传递的值
     */
    public void Make(Activity _from, Class<?> _traget, int _type,
                     String _key, int _value) {
        mIntent = new Intent(_from, _traget);
        mIntent.putExtra(_key, _value);
        from = _from;
        traget = _traget;
        type = _type;
    }

    /****
     * 传hashMap值进入下一个Activity,一般传递的数据有多个时使用
     *
     * @param from
     *            起始
     * @param traget
     *           目标
     * @param type   动画执行效果
     *
     * @param map    传递的hashMap
     */
    @SuppressWarnings("rawtypes")
    public void Make(Activity _from, Class<?> _traget, int _type,
                     HashMap<String, Object> _map) {
        mIntent = new Intent(_from, _traget);
        Bundle mBundle = new Bundle();
        // Only Integer, String and Boolean values are copied into the Bundle. Other types, and
        // null values (which fail every instanceof test), are dropped silently.
        Set key = _map.keySet();
        Iterator iter = key.iterator();
        while (iter.hasNext()) {
            String string = (String) iter.next();
            Object object = _map.get(string);
            if (object instanceof Integer) {
                mBundle.putInt(string, (Integer) object);
            } else if (object instanceof String) {
                mBundle.putString(string, (String) object);
            } else if (object instanceof Boolean) {
                mBundle.putBoolean(string, (Boolean) object);
            }
        }
        mIntent.putExtras(mBundle);
        from = _from;
        traget = _traget;
        type = _type;
    }

    /****
     *
     * @param set
     *           设置目标后是否finish起始页
     */
    public void IsFinishFrom(boolean set) {
        finishfrom = set;
    }


    /****
     * 执行跳转
     */
    public void Execute() {
        // 把activity从activitymanager中移除
        pelverioApp.getInstance().removeActivity(from);
        from.startActivity(mIntent);
        if (finishfrom) {
            from.finish();
        }
        // overridePendingTransition takes effect only when called right after startActivity or
        // finish, which is why the switch comes last. Types other than 0, 1 and 2 keep the
        // platform's default animation.
        switch (type) {
            case 0:
                from.overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case 1:
                from.overridePendingTransition(R.anim.push_right_out,
                        R.anim.push_right_in);
                break;
            case 2:
                from.overridePendingTransition(R.anim.fade_in,
                        R.anim.fade_out);
                break;
        }

    }

    /****
     * 获取intent对象
     */
    public Intent GetIntent() {
        // Returns null until a Make overload has run. Extras added to the returned Intent go out
        // with the next Execute.
        return mIntent;

    }
}
