/*
 * Looks up generated resource IDs by reflection on the inner classes of the package's R class, so
 * ("drawable", "titlebar_back") reads field titlebar_back of <package>.R$drawable; null, empty or
 * unknown input yields -1.
 */
package com.tellatra.timer;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;

public class ResourceIdHelper {
    public static int getResourceId(Context context, String resourceClassName, String resName) {
        //通过反射获取资源ID，失败时返回-1
        int id = -1;

        if(context == null || TextUtils.isEmpty(resourceClassName) || TextUtils.isEmpty(resName))
            return id;

        try {
            String appName = context.getPackageName();
            String clazzName = appName + ".R$" + resourceClassName;
            Class<?> clazz = Class.forName(clazzName);
            Field field = clazz.getField(resName);
            id = field.getInt(clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getCustomVarInStringResource(Context context, String var) {
        String ret = null;
        int id = getResourceId(context, "string", var);
        // A failed lookup makes this return null instead of a string.
        if(id != -1) {
            ret = context.getString(id);
        }
        return ret;
    }
}
