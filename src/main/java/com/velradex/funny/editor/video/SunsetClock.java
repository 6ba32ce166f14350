/*
 * Runs a live wallpaper that shows a chosen background image, either a still PNG decoded to a
 * Bitmap or an animated GIF decoded to a Movie, both held in BackgroundHolder's static fields. The
 * image path is read from the default shared preferences under bgImagePref when the engine is
 * created, and again when it becomes visible with nothing loaded. onSurfaceCreated reads the
 * canvas size and scales the image to fill the screen height; onOffsetsChanged turns the
 * launcher's page offset into a horizontal scroll. Drawing runs as a loop: handler message 0 calls
 * drawFrame, which reposts the same message every frameDelay milliseconds while the wallpaper is
 * visible.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SunsetClock extends WallpaperService {

    /**
     * Surface size read from the locked canvas in onSurfaceCreated and shared with the scaling and
     * scrolling code.
     */
    static int screenWidth;
    static int screenHeight;
    private WallpaperEngine engine;
    static String bgImagePath = null;
    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public Engine onCreateEngine() {
        engine = new WallpaperEngine();
        return engine;
    }

    @Override
    public void onDestroy() {
        engine = null;
        super.onDestroy();
    }

    // ******************************** //
    // Wallpaper Service Engine //
    // ******************************** //

    class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        private Handler handler;
        /**
         * Milliseconds between frames; 50 gives about 20 frames per second.
         */
        private int frameDelay = 50;
        private SharedPreferences prefs;
        private String imagePath;
        private boolean visible = true;
        private int movieDuration;
        /**
         * -1 means the movie clock has not started; updateMovieTime records the start time on the
         * first frame that sees this value.
         */
        private int movieTime = -1;
        private long startTime;
        private float scaleX = 1.0f;
        private float scaleY = 1.0f;
        private boolean movieStarted;
        private int bitmapWidth;
        private float offset;
        /**
         * Horizontal translation in screen pixels applied before drawing; it is negative when the
         * scaled image is wider than the screen.
         */
        private int scrollX;

        WallpaperEngine() {
            // Built with the no-argument constructor, so messages are handled on the thread that
            // creates the engine; the only message used is 0, meaning draw one frame.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                    case 0:
                        try {
                            drawFrame();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            };
            setTouchEventsEnabled(true);
        }

        /**
         * Acts only when the file exists; otherwise the current movie and duration stay as they
         * were.
         */
        private void loadMovie(String bgImagePath) {
            File file = new File(bgImagePath);
            if(file.exists()){
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    BackgroundHolder.movie = Movie.decodeStream(is);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (BackgroundHolder.movie != null) {
                    movieDuration = BackgroundHolder.movie.duration();
                } else {
                    // If decoding gives null, the duration falls back to 100 ms so updateMovieTime
                    // still has a nonzero period.
                    movieDuration = 100;
                }
            }


        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // --- For onSharedPreferenceChanged() to work
            prefs = PreferenceManager.getDefaultSharedPreferences(SunsetClock.this);
            prefs.registerOnSharedPreferenceChangeListener(this);

            // Read BackGround Image path.
            imagePath = prefs.getString("bgImagePref", null);
            bgImagePath = imagePath;
            if (bgImagePath != null) {
                // The type is chosen from the path: a name ending in .png is decoded as a Bitmap
                // and any movie is dropped; otherwise a name containing .gif is decoded as a
                // Movie, and any bitmap is recycled and cleared so only one kind of background is
                // held.
                if (bgImagePath.endsWith(".png")) {
                    // --- If BG image path set load Bitmap.

                    try {
                        // --- Set BitmapFactory options & decode Bitmap file.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 1 decodes at full resolution; scaling to the screen
                        // happens later in onSurfaceCreated.
                        options.inSampleSize = 1;
                        BackgroundHolder.bitmap = BitmapFactory.decodeFile(bgImagePath, options);
                        BackgroundHolder.movie = null;
                        // --- Scaling done in onSurfaceCreated()
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (bgImagePath.contains(".gif")) {
                        // --- If BG image path set load Movie.
                        loadMovie(bgImagePath);
                    }
                    if (BackgroundHolder.bitmap != null) {
                        try {
                            BackgroundHolder.bitmap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            BackgroundHolder.bitmap = null;
                        }
                    }
                }
            }

            // RGBA_8888 gives the surface a full 8-bit alpha channel.
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if (visible) {

				/*
				 *  Load the bitmap again if it has been destroyed.
				 *  Loads the image path from sharedPreference.
				 */
                imagePath = prefs.getString("bgImagePref", null);
                // Reloads only when both holders are empty, using the same png/gif rules as
                // onCreate, so a changed preference is not picked up while an image is still held.
                if (BackgroundHolder.bitmap == null && BackgroundHolder.movie == null) {
                    imagePath = prefs.getString("bgImagePref", null);
                    bgImagePath = imagePath;
                    if (bgImagePath != null) {
                        if (bgImagePath.endsWith(".png")) {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 1;
                                BackgroundHolder.bitmap = BitmapFactory.decodeFile(bgImagePath, options);
                                BackgroundHolder.movie = null;
                                // --- Scaling done in onSurfaceCreated()
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (bgImagePath.contains(".gif")) {
                                loadMovie(bgImagePath);
                            }
                            if (BackgroundHolder.bitmap != null) {
                                try {
                                    BackgroundHolder.bitmap.recycle();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    BackgroundHolder.bitmap = null;
                                }
                            }
                        }
                    }

                }
                // Starts the frame loop; when hidden, pending frame messages are removed, and
                // drawFrame's early return covers a frame already running.
                handler.sendEmptyMessage(0);
            } else {
                handler.removeMessages(0);
                System.gc();
            }

        }

        public void onDestroy() {
            handler.removeMessages(0);

            // --- For onSharedPreferenceChanged() to work
            PreferenceManager.getDefaultSharedPreferences(SunsetClock.this)
                    .unregisterOnSharedPreferenceChangeListener(this);

            System.gc();
            super.onDestroy();
        }

        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            super.onSurfaceChanged(surfaceHolder, format, width, height);

            // --- Rescale the movie to the new surface size.
            if (BackgroundHolder.movie != null) {
                // Stretches the movie to the new surface on each axis: a 200 by 100 movie on a
                // 1080 by 1920 surface gives scaleX 5.4 and scaleY 19.2. Outside preview,
                // drawMovie's one-time scaleMovie later replaces these.
                scaleX = width / ((float) BackgroundHolder.movie.width() * 1.0f);
                scaleY = height / ((float) BackgroundHolder.movie.height() * 1.0f);
            }

            System.gc();
        }

        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);

            System.gc();

            Canvas c = null;
            try {
                // The canvas is locked only to read the surface size for scaling; it is posted
                // back unchanged and then the frame loop is started.
                c = holder.lockCanvas();
                // --- Get screen width here.
                screenWidth = c.getWidth();
                screenHeight = c.getHeight();

				// --- Scaling done here
                if (BackgroundHolder.bitmap != null) {
                    // The scaled copy replaces the held bitmap.
                    BackgroundHolder.bitmap = scaleBitmap(BackgroundHolder.bitmap);
                } else if (BackgroundHolder.movie != null) {
                    scaleMovie(BackgroundHolder.movie);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null)
                    try {
                        holder.unlockCanvasAndPost(c);
                        handler.sendEmptyMessage(0);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
            }
        }

        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            System.gc();
        }

        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

            this.offset = xOffset;
            if (BackgroundHolder.bitmap != null) {
                // xOffset runs 0..1 across launcher pages; with a 1080 px screen and a 2160 px
                // wide bitmap, offset 0.5 gives scrollX = 0.5 * (1080 - 2160) = -540, shifting the
                // image left by half its extra width.
                this.scrollX = (int) (this.offset * (screenWidth - BackgroundHolder.bitmap.getWidth()));
            } else if (BackgroundHolder.movie != null) {
                // For a movie the on-screen width is its width times scaleX.
                this.scrollX = (int) (this.offset * (screenWidth - (BackgroundHolder.movie.width() * scaleX)));
            }

            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        /**
         * Registered in onCreate but does nothing, so preference changes take effect only through
         * the reloads in onCreate and onVisibilityChanged.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        }

        // ******************************** //
        // Custom Methods //
        // ******************************** //

        void drawFrame() {
            // Returning without reposting ends the loop while hidden; onVisibilityChanged restarts
            // it.
            if (!visible) return;

            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;

            try {
                c = holder.lockCanvas();
                if (c != null) {
                    screenHeight = c.getHeight();
                    // --- Clear the canvas before drawing the next frame.
                    c.drawColor(Color.BLACK);

                    if (BackgroundHolder.bitmap != null)
                        drawBitmap(c);

                    // If both a bitmap and a movie are held, the movie is drawn over the bitmap.
                    if (BackgroundHolder.movie != null) {
                        updateMovieTime();
                        drawMovie(c);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null)
                    try {
                        holder.unlockCanvasAndPost(c);
                        // The next frame is scheduled only after a successful post, so a null
                        // canvas from lockCanvas also stops the loop.
                        handler.sendEmptyMessageDelayed(0, frameDelay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }

        private void drawBitmap(Canvas canvas) {
            canvas.save();
            canvas.translate(scrollX, 0);
            if (BackgroundHolder.bitmap != null) {
                canvas.drawBitmap(BackgroundHolder.bitmap, 0f, 0f, null);
            }
            canvas.restore();
        }

        private Bitmap scaleBitmap(Bitmap bitmap) {
            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();

            // Fits the screen height and keeps the aspect ratio, but never narrower than the
            // screen: a 1000 by 500 bitmap on a 1080 by 1920 screen becomes 3840 wide, while a 400
            // by 1000 bitmap would be 768 and is widened to 1080, stretching it.
            this.bitmapWidth = (int) (bitmapWidth * ((double) screenHeight / (double) bitmapHeight));
            if (this.bitmapWidth < screenWidth)
                this.bitmapWidth = screenWidth;


            // If a movie is also held, its scale factors are set to the same target size.
            if (BackgroundHolder.movie != null) {
                scaleX = this.bitmapWidth / ((float) BackgroundHolder.movie.width() * 1.0f);
                scaleY = screenHeight / ((float) BackgroundHolder.movie.height() * 1.0f);
            }

            // Passing false skips bilinear filtering when scaling.
            return Bitmap.createScaledBitmap(bitmap, this.bitmapWidth, screenHeight, false);
        }

        private void scaleMovie(Movie movie) {
            int movieHeight = movie.height();
            int movieWidth = movie.width();

            // Same fit as scaleBitmap, stored as scale factors instead of a new image: a 480 by
            // 270 movie on a 1080 by 1920 screen gives width 3413, so scaleX and scaleY are both
            // about 7.11.
            bitmapWidth = (int) (movieWidth * ((double) screenHeight / (double) movieHeight));
            if (bitmapWidth < screenWidth)
                bitmapWidth = screenWidth;

            scaleX = bitmapWidth / ((float) BackgroundHolder.movie.width() * 1.0f);
            scaleY = screenHeight / ((float) BackgroundHolder.movie.height() * 1.0f);
        }

        void updateMovieTime() {
            long now;
            if (movieTime == -1) {
                startTime = SystemClock.uptimeMillis();
                movieTime = 0;
            } else {
                now = SystemClock.uptimeMillis();
                if (movieDuration != 0) {
                    // The elapsed time wraps at the movie length so the GIF loops: with duration
                    // 1000 and 2350 ms elapsed, the frame time is 350. A duration of 0 pins the
                    // time at 0 instead of taking a remainder by zero, which would throw.
                    movieTime = (int) ((now - startTime) % movieDuration);
                } else {
                    movieTime = 0;
                }
            }
        }

        void drawMovie(Canvas canvas) {

            int x = 0;
            int y = 0;

            // The first frame outside preview rescales the movie to the screen-fit size from
            // scaleMovie, overriding the stretch set in onSurfaceChanged.
            if (!movieStarted && !isPreview()) {
                scaleMovie(BackgroundHolder.movie);
                movieStarted = true;
            }

            canvas.save();
            // Translate precedes scale, so scrollX shifts the screen by scrollX pixels, the unit
            // onOffsetsChanged gives it in.
            canvas.translate(scrollX, 0);
            canvas.scale(scaleX, scaleY);
            if (BackgroundHolder.movie != null) {
                BackgroundHolder.movie.setTime(movieTime);
                // The movie is drawn at the origin of the translated and scaled canvas, at the
                // frame chosen by setTime.
                BackgroundHolder.movie.draw(canvas, x, y);
            }
            canvas.restore();
        }

    }


}
