/*
 * Stores and loads strings, raw bytes and serialized objects in the app's private files directory.
 * Failures are logged and turn into false or null instead of exceptions.
 */
package com.weldefen.framework.kit;

import android.content.Context;

import com.weldefen.framework.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileKit {

    private static final String TAG = "";

    public static boolean save(Context ctx, String string, String fileName) {
        if(StringKit.isEmpty(string)){
            return false;
        }else{
            // Empty strings are rejected as false; other strings are encoded with the platform
            // default charset.
            return save(ctx, string.getBytes(), fileName);
        }
    }

    public static boolean save(Context ctx, byte[] bytes, String fileName) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name.
            fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(bytes);
            fos.flush();
            return true;
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            try {
                fos.close();
            } catch (Exception ignore) { }
        }
        return false;
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String getString(Context ctx, String file){
        String result = null;
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(file);
            result = StringKit.stream2String(fis);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * The object graph must be Serializable; otherwise writeObject throws, and the method logs the
     * error and returns false.
     */
    public static boolean save(Context ctx, Object object, String fileName) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            try {
                if (oos != null)
                    oos.close();
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Returns null on a missing file, a read error or an unknown class; callers must cast the
     * result themselves.
     */
    public static Object getObject(Context ctx, String fileName){
        Object object = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = ctx.openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            object = ois.readObject();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            try {
                if (ois != null)
                    ois.close();
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return object;
    }

    /**
     * False for null arguments, a missing file or a directory; otherwise the result of delete.
     */
    public static boolean remove(Context ctx, String fileName) {
        boolean result = false;
        if (ctx == null || fileName == null) {
            return result;
        }

        File file = ctx.getFileStreamPath(fileName);

        if (file != null && file.exists() && file.isFile()) {
            result = file.delete();
        }
        return result;
    }

    public static boolean exists(Context ctx, String fileName){
        // Resolves against the same directory that openFileOutput writes to.
        String path = ctx.getFilesDir().getPath() + "/" + fileName;
        File file = new File(path);
        return file.exists();
    }

}
