/*
 * Holds the app's storage locations: three external-storage paths fixed when the class loads, plus
 * getReloadPath for a path inside the app's private files directory.
 */
package app.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class StoragePaths {

    /** 照片存储目录  */
    public static final String photoDir = Environment.getExternalStorageDirectory().getPath() + "/HongQingTing/photo";

    /** 更换手机记录文件存储路径  */
    public static final String iniFile = Environment.getExternalStorageDirectory().getPath() + "/HongQingTing/reload/ini.txt";

    /** 上传目录：用于上传给服务端  */
    public static final String uploadDir = Environment.getExternalStorageDirectory().getPath() + "/attupload";

    /**
     * 私有目录：应用程序内部存储路径
     * 
     * @param context
     *            程序或组件的运行上下文环境
     *            
     * @return 返回应用程序内部存储路径
     */
    public static String getReloadPath(Context context, String fileName) {
        // Only the reload directory is created, with its parents. The returned path may name a
        // file that does not yet exist.
        File dir = new File(context.getFilesDir(), "reload");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }

}
