/*
 * Configures the Universal Image Loader singleton when the application process starts, before any
 * activity runs.
 */
package com.velradex.funny.editor.video;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class FunnyPhotoEditorApplication extends Application {

    public static final String tag = FunnyPhotoEditorApplication.class.getSimpleName();

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate() {
        super.onCreate();

        FunnyPhotoEditorApplication.initImageLoader(getApplicationContext());

    }

    /**
     * Builds the loader configuration: thread priority 3, one cached size per image in memory,
     * MD5-named disk cache files capped at 50 MB, last-in-first-out task order, and debug logging.
     * The singleton must be initialised this way before it loads anything.
     */
    public static void initImageLoader(Context context) {

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

}
