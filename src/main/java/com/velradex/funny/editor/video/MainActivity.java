/*
 * Runs the photo editing screen. It loads one base image, lets the user pan, zoom, rotate and warp
 * it, layers still, animated, painted and text stickers over it, and exports the result as a PNG
 * or an animated GIF for sharing. onCreate decodes or loads the image into mainImage, and the
 * first layout pass sizes the canvas and captures its untouched look as baseBitmap for undo.
 * Stickers live both in canvasLayout and in stickerList, and nearly every tool works on the last
 * entry of that list. Each committed action pushes a letter onto undoStack, which the undo button
 * reverses newest first. editMode records the open panel so onBackPressed closes only that panel.
 * Brush, warp and scale settings are static fields set by the sliders here.
 */
package com.velradex.funny.editor.video;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velradex.funny.editor.video.activity.HomeActivity;
import com.velradex.funny.editor.video.search.FacebookImagesFragment;
import com.velradex.funny.editor.video.search.GoogleImagesFragment;
import com.velradex.funny.editor.video.search.InstagramFragment;
import com.velradex.funny.editor.video.model.GifItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Brush colour for the paint tool, set by the paint colour picker. Being static, it and the
     * other static brush fields keep their values after this activity finishes and are shared by
     * every instance.
     */
    public static int paintColor = Color.WHITE;
    /**
     * Paint brush width taken straight from the paint size slider; changing it redraws the live
     * paint view when one exists.
     */
    public static int brushSize = 50;
    /**
     * Paint alpha from 0 to 255, starting fully opaque. The paint opacity slider writes it without
     * redrawing anything, so only later strokes see the change.
     */
    public static int brushOpacity = 0xFF;
    /**
     * True between onCreate and onDestroy. buildGif tests it before every frame, so closing the
     * screen stops a running export and makes it return null. Because it is static, a newer
     * instance's onCreate or an older instance's onDestroy also changes it.
     */
    private static boolean isAlive = false;
    /**
     * Axis rule for pinch scaling in StickerTouchListener: 0 scales both axes, 1 only x, 2 only y.
     * The value -1, set after a sticker is committed or text is cancelled, matches none of these,
     * so a pinch then rotates without scaling.
     */
    static int scaleMode = 0;
    public static float[] warpGridX = new float[882];
    public static float[] warpGridY = new float[882];
    public static float[] warpGridZ = new float[882];
    /**
     * Warp brush radius. It is rebuilt from the radius slider as progress × 60 / 100 + 40 in
     * integer arithmetic, so progress 0 gives 40 and the default of 70 is what progress 50 gives.
     */
    public static double warpRadius = 70.0;
    /**
     * Warp tool selection written by the warp buttons: 1 clockwise, 2 anticlockwise, 3 zoom out, 4
     * zoom in, 5 reset. Opening the warp tool selects 3.
     */
    public static int warpMode = 0;
    /**
     * Eraser feather, set from the brush dialog's second slider and never below 1.
     * BrushPreviewView uses it to decide how far the white fade reaches past the circle.
     */
    public static float brushFeather = 50.0f;
    /**
     * Eraser radius as a percentage, set from the brush dialog's first slider and never below 1.
     * It also sizes the preview circle.
     */
    public static int brushRadius = 50;
    LinearLayout topSeekbarLayout;
    RelativeLayout canvasLayout;
    RelativeLayout outerLayout;
    LinearLayout editBottomLayout;
    LinearLayout mainBottomLayout;
    /**
     * Screen size comes from display metrics. The canvas size and the bottom bar height are filled
     * in by the first global layout pass, so they are 0 until then.
     */
    int screenWidth, screenHeight, canvasWidth, canvasHeight, bottomBarHeight;
    CustomButton textButton;
    CustomButton yesButton;
    CustomButton noButton;
    CustomButton flipButton;
    CustomButton brightButton;
    CustomButton colorButton;
    CustomButton textYesButton;
    CustomButton textNoButton;
    CustomButton warpButton;
    CustomButton rotateButton;
    CustomButton itemsButton;
    Bitmap stickerBitmap;
    RelativeLayout.LayoutParams fullLayoutParams;
    RelativeLayout.LayoutParams canvasLayoutParams;
    protected int eraseCount;
    protected EraserView eraserView;
    protected int featherDialogCount;
    protected BrushPreviewView featherPreview;
    protected boolean rgbOpen;
    protected boolean brightOpen;
    Button paintOpacityButton;
    public Button paintUndoButton;
    public Button paintRedoButton;
    public Button paintResetButton;
    Bundle intentExtras;
    ProgressBar loadingBar;
    RelativeLayout.LayoutParams rgbLayoutParams;
    RelativeLayout.LayoutParams brightLayoutParams;
    int rgbToggleCount;
    DiscreteSeekBar brightSeekbar, redSeekbar, greenSeekbar, blueSeekbar;
    RelativeLayout.LayoutParams canvasMarginParams;
    Typeface currentTypeface;
    Animation slideTopIn;
    Animation slideDownOut;
    Animation slideLeftIn;
    Animation slideRightOut;
    LinearLayout rgbSeekbarLayout;
    protected boolean rgbLayoutShown;
    protected int opacityCount;
    protected RelativeLayout.LayoutParams opacityLayoutParams;
    private Button opacityButton;
    private Button eraserButton;
    private LinearLayout opacityLayout;
    private DiscreteSeekBar opacitySeekbar;
    private RelativeLayout eraserLayout;
    private LinearLayout eraseLayout;
    private RelativeLayout paintLayout;
    private LinearLayout paintOptions;
    private DrawView paintView;
    /**
     * Pixel size of each exported GIF frame before the 75% downscale. It is copied from the canvas
     * size once layout is done.
     */
    private int exportWidth, exportHeight;
    private RelativeLayout savingLayout;
    private CircleProgressBar circleProgress;
    private RelativeLayout textLayout;
    private LinearLayout fontLayout;
    private LinearLayout shadowLayout;
    private LinearLayout borderLayout;
    private DiscreteSeekBar textOpacitySeek;
    /**
     * Every sticker view added to canvasLayout, in stacking order. The last entry is the one that
     * the colour, opacity, flip, scale, eraser and undo code works on.
     */
    private ArrayList<TransformImageView> stickerList;
    private ArrayList<String> undoStack;
    /**
     * Channel multipliers fed to the colour matrix. Each one is its slider value divided by 128,
     * so 128 means unchanged.
     */
    private float savedRed, savedGreen, savedBlue;
    private Button scaleButton;
    private Button horizontalButton;
    private Button verticalButton;
    private Button equalButton;
    private Button scaleResetButton;
    private RelativeLayout warpLayout;
    private LinearLayout warpWrapLayout;
    private Button warpClockwiseButton;
    private Button warpAntiClockwiseButton;
    private Button warpZoomOutButton;
    private Button warpZoomInButton;
    private LinearLayout scaleOptionsLayout;
    private Button warpResetButton;
    private LinearLayout warpSeekbarLayout;
    private DiscreteSeekBar warpRadiusSeekbar;
    /**
     * Shared decode settings for sticker artwork. inSampleSize 2 asks the decoder for half the
     * width and height of the source, a quarter of the pixels.
     */
    private BitmapFactory.Options decodeOptions;
    private Button undoButton;
    private ClassicView customTextView;
    private DiscreteSeekBar borderGapSeekbar, shadowGapSeekbar;
    private LinearLayout gifBottomLayout;
    private LinearLayout showLayout;
    private LinearLayout textOpacityLayout;
    private RelativeLayout optionsLayout;
    private LinearLayout paintOpacityLayout;
    private LinearLayout paintSizeLayout;
    private Handler handler;
    ImageView mainImage, otherImage;
    StickerView activeSticker;
    Bitmap currentImage;
    /**
     * One UndoSnapshot per rotate click, holding imageMatrix as it was before that rotate. The R
     * case of undo pops the newest one.
     */
    ArrayList<UndoSnapshot> matrixHistory;
    public WarpView warpView;
    // Current editing panel; onBackPressed dispatches on it.
    int editMode = 0;
    /**
     * Panel codes stored in editMode. The same dispatch also uses bare numbers: 12 font strip, 13
     * border strip, 14 shadow strip, 15 text opacity strip, 16 animated sticker toolbar.
     */
    final int stickerPanel = 1;
    final int warpPanel = 2;
    final int textPanel = 3;
    protected final int scalePanel = 4;
    private final int eraserPanel = 5;
    private final int paintPanel = 6;
    private final int brightnessPanel = 7;
    private final int rgbPanel = 8;
    private final int opacityPanel = 9;
    private final int paintOpacityPanel = 10;
    private final int paintSizePanel = 11;
    /**
     * Set when the warp tool opens. Applying the warp captures warpLayout only while this is set,
     * and back from the warp panel clears it so nothing is kept.
     */
    boolean warpApplied = false;
    /**
     * Scratch bitmap for the current operation: the rendered paint layer, the eraser's copy of a
     * sticker, or the colour-filtered copy. Commits set it back to null.
     */
    Bitmap workingBitmap = null;
    /**
     * Snapshot of the canvas before stickers were added. Undo with an empty stack and the W undo
     * case both put it back on screen.
     */
    Bitmap baseBitmap = null;
    /**
     * Live transform of the base image view. savedMatrix holds its value at the start of each
     * gesture, and warpMatrix keeps its value from the moment warp opened so the W undo can
     * restore it.
     */
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    Matrix warpMatrix = new Matrix();
    int colorClickCount = 0;
    int stickerCount = 0;
    int stickerAdded = 0;
    int rotateApplied = 0;
    /**
     * Brightness offset added to every colour channel by the colour matrix. The slider stores it
     * shifted by 64, so slider 64 means an offset of 0.
     */
    private float brightnessValue = 50.0f;
    /**
     * Direction switch for syncColorSeekbars. When true, a sticker's stored colour values are
     * copied into the sliders; when false, the sliders are copied into the sticker.
     */
    private boolean isUndoing = false;
    /**
     * Display names for the font picker. Their order matches the case numbers in loadTypeface, and
     * the array length sets how many font buttons onCreate builds.
     */
    String[] fontNames = {
            "AIKELSO-BL",
            "ALBERTINO",
            "ANTIPASTO REGULAR",
            "BERLIN EMAILl SCHADOW",
            "BRASSL",
            "CARBONO_PW",
            "CHELIVES",
            "FORDSCRIPT",
            "HAWKEYE",
            "HOMINIS",
            "SCIFI2K2",
            "SCIFI2KU",
    };
    /**
     * Index into stickerList. Most handlers reset it to size - 1, or to 0 when the list is empty,
     * before touching a sticker.
     */
    int selectedIndex = 0;
    /**
     * Set when a sticker is added, so that the next syncColorSeekbars call resets the sliders to
     * neutral first.
     */
    private boolean isNewSticker = false;
    /**
     * True until the first rotate click. That click copies the canvas into otherImage and switches
     * gestures to it.
     */
    protected boolean isFirstImage = true;
    Matrix scaleMatrix = new Matrix();
    // True until the untouched canvas has been captured as the base bitmap.
    private boolean needsBaseCapture = true;
    /**
     * Most recently built dialog. The text entry dialog and the permission dialog both store
     * themselves here, and their buttons dismiss whatever it holds at that moment.
     */
    Dialog activeDialog = null;
    protected boolean opacityOpen = false;
    protected boolean brushToastShown = false;
    /**
     * Guard that stops addBitmapSticker from running inside itself. It is set and cleared within
     * the same call.
     */
    private boolean isAddingSticker = false;
    private int fontIndex = 0;
    private int shadowColor = Color.BLACK;
    private int borderColor = Color.CYAN;
    private float borderWidth = 0.0f;
    private float shadowWidth = 0.0f;
    private float textAlpha = 1.0f;
    int textColor = Color.WHITE;
    /**
     * Where the base image comes from, read from the isfrom extra: 1 and 2 decode a file path, 3,
     * 4 and 6 load a URL from a search fragment's list, and 5 picks a bundled drawable.
     */
    private int sourceType = 0;
    private String imagePath = null;
    /**
     * Which action asked for storage access; 0 is the export button. onRequestPermissionsResult
     * chooses its notice from this value when both permissions are denied and no rationale is due.
     */
    private int permissionAction = 0;
    /**
     * True from the start of an export until its result reaches shareFile, or until onResume. A
     * second tap in between only shows a toast.
     */
    boolean saveInProgress = false;
    /**
     * Which toolbar opened the scale panel: 0 the still-sticker bar, 1 the animated-sticker bar.
     * Closing the panel shows that same bar again.
     */
    int scaleTarget = 0;
    private DiscreteSeekBar.OnProgressChangeListener progressListener = new DiscreteSeekBar.OnProgressChangeListener() {

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // Shared by the RGB and brightness sliders. It checks the sticker at selectedIndex,
            // and any slider move on a still image sticker re-reads all the sliders into the last
            // sticker and refilters it.
            TransformImageView sticker = stickerList.get(selectedIndex);
            if (sticker.imageSticker && !sticker.animated) {
                syncColorSeekbars();
            }
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        }
    };
    /**
     * Path of the last GIF written by buildGif. It is reset to null at the start of each build and
     * stays null if writing fails.
     */
    String gifPath = null;
    /**
     * Posted 100 ms after the rationale dialog is dismissed. It asks for both storage permissions
     * with request code 0, so the answer reaches the storage branch of onRequestPermissionsResult.
     */
    Runnable permissionRetry = new Runnable() {
        @Override
        public void run() {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    };

    /**
     * Reads the EXIF orientation of the file at path and returns the rotation in degrees as 90,
     * 180 or 270. Any other orientation value, a missing tag or an unreadable file leaves the
     * result at 0. The URI, when given, only receives a change notification.
     */
    public int getImageRotation(Context context, Uri contentUri, String path) {
        int rotation = 0;
        try {
            if (contentUri != null) {
                context.getContentResolver().notifyChange(contentUri, null);
            }
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int rotationFlag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (rotationFlag) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotation;
    }

    /**
     * Pushes the current font, colours, border, shadow and alpha into the text preview. Nothing
     * happens while the preview's text is null; the fields keep their values and the next call
     * applies them.
     */
    private void updateText() {
        if (customTextView != null && customTextView.text != null) {
            customTextView.setText(customTextView.text, currentTypeface,
                    textColor, shadowColor, borderColor, borderWidth, shadowWidth, textAlpha);
            customTextView.invalidate();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isAlive = true;
        // The interstitial is shown when the timer is off and none has been shown yet, or when the
        // timer is on and at least one has been shown. It also needs the ad object to exist and
        // isLoaded() to be true.
        if ((!HomeActivity.adTimerFinished && HomeActivity.adShownCount == 0 || HomeActivity.adTimerFinished && HomeActivity.adShownCount > 0)
                && HomeActivity.interstitialAd != null && HomeActivity.interstitialAd.isLoaded()) {
            HomeActivity.interstitialAd.show();
        }
        savingLayout = (RelativeLayout) findViewById(R.id.loading_lay);
        circleProgress = (CircleProgressBar) findViewById(R.id.video_complition_seek);
        circleProgress.setRadius(8.0f);
        // Registered here and unregistered in onDestroy; the callback itself does nothing.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        handler = new Handler();
        // These statics may still hold a previous session's values, so each new screen starts with
        // uniform scaling and warp mode 0.
        scaleMode = 0;
        warpMode = 0;
        stickerList = new ArrayList<>();
        undoStack = new ArrayList<>();
        warpWrapLayout = (LinearLayout) findViewById(R.id.wrapRelative);
        mainImage = (ImageView) findViewById(R.id.image);
        otherImage = (ImageView) findViewById(R.id.otherImage);
        mainBottomLayout = (LinearLayout) findViewById(R.id.bottom_relative1);
        editBottomLayout = (LinearLayout) findViewById(R.id.bottom_relative2);
        gifBottomLayout = (LinearLayout) findViewById(R.id.gif_bottom_relative2);
        textLayout = (RelativeLayout) findViewById(R.id.text_layout);
        canvasLayout = (RelativeLayout) findViewById(R.id.mid_relative);
        outerLayout = (RelativeLayout) findViewById(R.id.relative);
        rotateButton = (CustomButton) findViewById(R.id.rotate);
        textButton = (CustomButton) findViewById(R.id.text);
        itemsButton = (CustomButton) findViewById(R.id.items);
        yesButton = (CustomButton) findViewById(R.id.yes);
        textYesButton = (CustomButton) findViewById(R.id.text_yes);
        noButton = (CustomButton) findViewById(R.id.no);
        CustomButton itemYesButton = (CustomButton) findViewById(R.id.item_yes);
        CustomButton itemNoButton = (CustomButton) findViewById(R.id.item_no);
        textNoButton = (CustomButton) findViewById(R.id.text_no);
        flipButton = (CustomButton) findViewById(R.id.flip);
        brightButton = (CustomButton) findViewById(R.id.bright);
        colorButton = (CustomButton) findViewById(R.id.color);
        brightSeekbar = (DiscreteSeekBar) findViewById(R.id.seekBar_brightness);
        topSeekbarLayout = (LinearLayout) findViewById(R.id.seekbarTopLinear);
        warpLayout = (RelativeLayout) findViewById(R.id.warp_layout);
        scaleOptionsLayout = (LinearLayout) findViewById(R.id.bottom_relative4);
        warpSeekbarLayout = (LinearLayout) findViewById(R.id.seekbar_warp);
        warpRadiusSeekbar = (DiscreteSeekBar) findViewById(R.id.seekbar_warp_radius);
        warpButton = (CustomButton) findViewById(R.id.warp);
        scaleButton = (Button) findViewById(R.id.scale);
        verticalButton = (Button) findViewById(R.id.vertical);
        horizontalButton = (Button) findViewById(R.id.horizontal);
        equalButton = (Button) findViewById(R.id.equal);
        scaleResetButton = (Button) findViewById(R.id.scale_reset);
        Button scaleCancelButton = (Button) findViewById(R.id.scale_cancel);
        warpClockwiseButton = (Button) findViewById(R.id.warp_clockwise);
        warpAntiClockwiseButton = (Button) findViewById(R.id.warp_anti_clockwise);
        warpZoomOutButton = (Button) findViewById(R.id.warp_zoom_out);
        warpZoomInButton = (Button) findViewById(R.id.warp_zoom_in);
        warpResetButton = (Button) findViewById(R.id.warp_reset);
        Button warpDiscard = (Button) findViewById(R.id.warp_discard);
        undoButton = (Button) findViewById(R.id.undo);
        opacityButton = (Button) findViewById(R.id.opacity);
        eraserButton = (Button) findViewById(R.id.item_eraser);
        opacityLayout = (LinearLayout) findViewById(R.id.seekbar_opacity);
        opacitySeekbar = (DiscreteSeekBar) findViewById(R.id.seekbar_opacity_radius);
        optionsLayout = (RelativeLayout) findViewById(R.id.optionsRelative);
        eraseLayout = (LinearLayout) findViewById(R.id.eraseRelative);
        Button eraserBrushSizeBttn = (Button) findViewById(R.id.eraser_brush_size);
        Button eraserResetBttn = (Button) findViewById(R.id.eraser_reset);
        Button eraserBackBttn = (Button) findViewById(R.id.eraser_back);
        paintLayout = (RelativeLayout) findViewById(R.id.paint_layout);
        Button paintBttn = (Button) findViewById(R.id.paint);
        paintOptions = (LinearLayout) findViewById(R.id.paint_options);
        Button paintOkBttn = (Button) findViewById(R.id.paint_ok);
        Button paintColorBttn = (Button) findViewById(R.id.paint_color);
        paintUndoButton = (Button) findViewById(R.id.paint_undo);
        paintRedoButton = (Button) findViewById(R.id.paint_redo);
        paintResetButton = (Button) findViewById(R.id.paint_reset);
        Button paintBrushSizeBttn = (Button) findViewById(R.id.paint_brush_size);
        paintSizeLayout = (LinearLayout) findViewById(R.id.paint_brush_size_seek_lay);
        DiscreteSeekBar paintBrushSizeSeekBar = (DiscreteSeekBar) findViewById(R.id.paint_brush_size_seek);
        paintOpacityButton = (Button) findViewById(R.id.paint_opacity);
        paintOpacityLayout = (LinearLayout) findViewById(R.id.paint_brush_opacity_lay);
        DiscreteSeekBar paintBrushOpacitySeekBar = (DiscreteSeekBar) findViewById(R.id.paint_brush_opacity);
        CustomButton option = (CustomButton) findViewById(R.id.show_options);
        rgbSeekbarLayout = (LinearLayout) findViewById(R.id.rgb_seekbar_lay);
        redSeekbar = (DiscreteSeekBar) findViewById(R.id.sb_red);
        greenSeekbar = (DiscreteSeekBar) findViewById(R.id.sb_green);
        blueSeekbar = (DiscreteSeekBar) findViewById(R.id.sb_blue);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        shadowLayout = (LinearLayout) findViewById(R.id.shadow_lay);
        borderLayout = (LinearLayout) findViewById(R.id.border_lay);
        customTextView = (ClassicView) findViewById(R.id.customtext);
        Button gifScaleButton = (Button) findViewById(R.id.gif_scale);
        Button gifFlipButton = (Button) findViewById(R.id.gif_flip);
        showLayout = (LinearLayout) findViewById(R.id.show);
        fullLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 2;
        // Precondition: the launching intent carries extras, including isfrom. getInt on a null
        // bundle would throw a NullPointerException.
        Bundle extras = getIntent().getExtras();
        sourceType = extras.getInt("isfrom");
        if (sourceType == 1) {
            String imagePath = extras.getString("path");
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Uri imageUri = pickIntent.getData();
            int rotation = getImageRotation(MainActivity.this, imageUri, imagePath);
            int width, height;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions, and no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            width = options.outWidth;
            height = options.outHeight;
            options.inJustDecodeBounds = false;

            // Sample size for large images applies only when the longer side is over 3320 px. It
            // is longer / 1000, raised by one if the result would still exceed 1000 px. For 4500
            // px: 4500 / 1000 = 4, and 4500 / 4 = 1125 > 1000, so 5. For 5000 px: 5, and 5000 / 5
            // = 1000 stays. BitmapFactory rounds non-power-of-two sample sizes down to a power of
            // two, so 5 decodes like 4.
            if (Math.max(width, height) > 3320) {
                options.inSampleSize = (Math.max(width, height) / 1000);

                if ((Math.max(width, height) / options.inSampleSize) > 1000) {
                    options.inSampleSize = options.inSampleSize + 1;
                }
            } else {
                // Images up to 3320 px on the longer side decode at full size.
                options.inSampleSize = 1;
            }

            // Catching OutOfMemoryError as well leaves currentImage null. That skips the rotation
            // below and puts an empty image on screen instead of crashing.
            try {
                currentImage = BitmapFactory.decodeFile(imagePath, options);
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
            }

            if (currentImage != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                try {
                    // Rebuilds the bitmap through a rotation matrix so the pixels match the EXIF
                    // orientation. A 90 or 270 degree turn swaps width and height, so 3000 × 4000
                    // becomes 4000 × 3000. If the rebuild fails, the unrotated decode stays.
                    currentImage = Bitmap.createBitmap(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), matrix, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        } else if (sourceType == 2) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This source always decodes at a quarter of the width and height, with no size check
            // first.
            options.inSampleSize = 4;
            imagePath = getIntent().getStringExtra("imagePath");
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Uri imageUri = pickIntent.getData();
            int rotation = getImageRotation(MainActivity.this, imageUri, imagePath);
            currentImage = BitmapFactory.decodeFile(imagePath, options);
            if (currentImage != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                try {
                    currentImage = Bitmap.createBitmap(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), matrix, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        } else if (sourceType == 3) {
            intentExtras = getIntent().getExtras();
            int position = intentExtras.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);

            // Loader options: an empty URL or a failed load shows the blank placeholder, results
            // are cached on disk and decoded as RGB_565 to the view's exact size, and images fade
            // in over 300 ms. The listener only toggles the progress spinner, and currentImage
            // stays null for this source.
            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.pink_blank_icon)
                    .showImageOnFail(R.drawable.pink_blank_icon)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
            ImageLoader.getInstance().displayImage(FacebookImagesFragment.imageUrls.get(position), mainImage, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loadingBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadingBar.setVisibility(View.GONE);
                }
            });


        } else if (sourceType == 4) {
            intentExtras = getIntent().getExtras();
            int position = intentExtras.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);

            // Same loader options as the first URL source, reading the URL list of a different
            // search fragment.
            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.pink_blank_icon)
                    .showImageOnFail(R.drawable.pink_blank_icon)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
            ImageLoader.getInstance().displayImage(InstagramFragment.imageUrls.get(position), mainImage, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loadingBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadingBar.setVisibility(View.GONE);
                }
            });

        } else if (sourceType == 5) {
            // The path extra picks one of four bundled images by the strings 1 to 4. Any other
            // string falls back to the first image, and a missing extra leaves currentImage null.
            String predefinedType = extras.getString("path");
            if (null != predefinedType)
                switch (predefinedType) {
                    case "1":
                        currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.predefined_1);
                        break;
                    case "2":
                        currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.predefined_2);
                        break;
                    case "3":
                        currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.predefined_3);
                        break;
                    case "4":
                        currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.predefined_4);
                        break;
                    default:
                        currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.predefined_1);
                        break;
                }

        } else if (sourceType == 6) {
            intentExtras = getIntent().getExtras();
            int position = intentExtras.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);

            // Same loader options again, for the third search fragment's URL list.
            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.pink_blank_icon)
                    .showImageOnFail(R.drawable.pink_blank_icon)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
            ImageLoader.getInstance().displayImage(GoogleImagesFragment.imageUrls.get(position), mainImage, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loadingBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadingBar.setVisibility(View.GONE);
                }
            });

        }
        // Sources 3, 4 and 6 are left entirely to the asynchronous loader.
        if (sourceType != 3 && sourceType != 4 && sourceType != 6) {
            mainImage.setImageBitmap(currentImage);
        }
        // The base view fills canvasLayout and pans, zooms and rotates through imageMatrix via
        // StickerTouchListener. Adding a sticker removes that listener.
        mainImage.setAdjustViewBounds(true);
        mainImage.setLayoutParams(fullLayoutParams);
        mainImage.setOnTouchListener(new StickerTouchListener());
        matrixHistory = new ArrayList<>();
        this.slideTopIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_in);
        this.slideDownOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out);
        this.slideLeftIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_in);
        this.slideRightOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_out);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Sizes the canvas once the window is laid out. canvasHeight is the outer height minus the
        // main bottom bar, for example 1800 - 200 = 1600. canvasLayout keeps the full 1800 height
        // but gets a 200 px bottom margin, so nothing draws under the bar. The export size copies
        // the canvas size.
        canvasLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removing itself keeps this sizing to the first layout pass.
                        outerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int measuredWidth = outerLayout.getMeasuredWidth();
                        int measuredHeight = outerLayout.getMeasuredHeight();
                        bottomBarHeight = mainBottomLayout.getHeight();
                        canvasWidth = measuredWidth;
                        canvasHeight = measuredHeight - bottomBarHeight;
                        exportWidth = canvasWidth;
                        exportHeight = canvasHeight;

                        // Full-size placement given to stickers. The colour, brightness and
                        // opacity panels swap in shorter params and restore these when they close.
                        canvasLayoutParams = new RelativeLayout.LayoutParams(
                                canvasWidth, measuredHeight);
                        canvasMarginParams = new RelativeLayout.LayoutParams(
                                canvasWidth, measuredHeight);

                        canvasMarginParams.setMargins(0, 0, 0, bottomBarHeight);
                        canvasLayout.setLayoutParams(canvasMarginParams);
                        canvasLayout.setGravity(Gravity.CENTER);


                        // The paint overlay spans the outer layout minus the paint options bar at
                        // the bottom.
                        RelativeLayout.LayoutParams paintLayoutParams = new RelativeLayout.LayoutParams(
                                measuredWidth, measuredHeight);
                        paintLayoutParams.setMargins(0, 0, 0, paintOptions.getHeight());
                        paintLayout.setLayoutParams(paintLayoutParams);
                        // Waits 100 ms so the loaded image has been drawn before the canvas is
                        // captured as baseBitmap. Tools used inside that window call captureCanvas
                        // themselves, guarded by needsBaseCapture.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                baseBitmap = captureView(canvasLayout);
                                needsBaseCapture = false;
                            }
                        }, 100);

                    }
                });
        // Undo starts disabled. The first action that pushes onto undoStack or matrixHistory
        // enables it.
        this.undoButton.setAlpha(0.5F);
        this.undoButton.setClickable(false);
        currentTypeface = loadTypeface(0);
        fontLayout = (LinearLayout) findViewById(R.id.font_lay);
        LinearLayout fontLay = (LinearLayout) findViewById(R.id.fonts);
        LayoutInflater inflater = getLayoutInflater();
        // Builds one sample button per font name, each showing the same text in its own font. k is
        // a final copy of j, so each click selects its own index. The loop leaves currentTypeface
        // on the last font, and the lines after it reset it to font 0.
        for (int j = 0; j < fontNames.length; j++) {
            View layout = inflater.inflate(R.layout.custom_spinner,
                    fontLay, false);

            Button sampleButton = (Button) layout
                    .findViewById(R.id.text_main_seen);
            sampleButton.setText(" Hi ! ");
            sampleButton.setTextColor(Color.BLACK);
            sampleButton.setTextSize(20);
            final int k = j;
            sampleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fontIndex = k;
                    currentTypeface = loadTypeface(fontIndex);
                    updateText();
                }
            });
            currentTypeface = loadTypeface(j);
            sampleButton.setTypeface(currentTypeface);
            fontLay.addView(layout);
        }
        fontIndex = 0;
        currentTypeface = loadTypeface(fontIndex);
        CustomButton editButton = (CustomButton) findViewById(R.id.text_edit);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTextEditDialog();
            }
        });
        CustomButton textFontButton = (CustomButton) findViewById(R.id.font);
        textFontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the font strip and records it in editMode (12 while open), so back
                // closes only the strip. The other three text strips are hidden so that one strip
                // shows at a time.
                if (fontLayout.getVisibility() == View.VISIBLE) {
                    fontLayout.startAnimation(slideDownOut);
                    fontLayout.setVisibility(View.INVISIBLE);
                    editMode = textPanel;
                } else {
                    fontLayout.startAnimation(slideTopIn);
                    fontLayout.setVisibility(View.VISIBLE);
                    editMode = 12;
                }
                if (shadowLayout.getVisibility() == View.VISIBLE) {
                    shadowLayout.startAnimation(slideDownOut);
                    shadowLayout.setVisibility(View.INVISIBLE);
                }
                if (textOpacityLayout.getVisibility() == View.VISIBLE) {
                    textOpacityLayout.startAnimation(slideDownOut);
                    textOpacityLayout.setVisibility(View.INVISIBLE);
                }
                if (borderLayout.getVisibility() == View.VISIBLE) {
                    borderLayout.startAnimation(slideDownOut);
                    borderLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        CustomButton textColorButton = (CustomButton) findViewById(R.id.text_color);
        textColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Colour picking happens in a dialog, so all four text strips are closed first and
                // editMode is left as it is.
                if (fontLayout.getVisibility() == View.VISIBLE) {
                    fontLayout.startAnimation(slideDownOut);
                    fontLayout.setVisibility(View.INVISIBLE);
                }
                if (shadowLayout.getVisibility() == View.VISIBLE) {
                    shadowLayout.startAnimation(slideDownOut);
                    shadowLayout.setVisibility(View.INVISIBLE);
                }
                if (textOpacityLayout.getVisibility() == View.VISIBLE) {
                    textOpacityLayout.startAnimation(slideDownOut);
                    textOpacityLayout.setVisibility(View.INVISIBLE);
                }
                if (borderLayout.getVisibility() == View.VISIBLE) {
                    borderLayout.startAnimation(slideDownOut);
                    borderLayout.setVisibility(View.INVISIBLE);
                }

                ColorPickerDialog dialog = new ColorPickerDialog(MainActivity.this, getApplicationContext(),
                        textColor, false,
                        new ColorPickerDialog.ColorListener() {

                            @Override
                            public void onColorSelected(ColorPickerDialog dialog,
                                                        int color) {
                                // The picked colour goes to the preview at once. A sticker only
                                // takes it when the text is confirmed.
                                textColor = color;
                                updateText();
                            }
                        });
                dialog.show();
            }
        });
        CustomButton textBorderButton = (CustomButton) findViewById(R.id.text_border);
        textBorderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle pattern as the font strip, for the border strip with code 13.
                if (borderLayout.getVisibility() == View.VISIBLE) {
                    borderLayout.startAnimation(slideDownOut);
                    borderLayout.setVisibility(View.INVISIBLE);
                    editMode = textPanel;
                } else {
                    borderLayout.startAnimation(slideTopIn);
                    borderLayout.setVisibility(View.VISIBLE);
                    editMode = 13;
                }
                if (fontLayout.getVisibility() == View.VISIBLE) {
                    fontLayout.startAnimation(slideDownOut);
                    fontLayout.setVisibility(View.INVISIBLE);
                }
                if (shadowLayout.getVisibility() == View.VISIBLE) {
                    shadowLayout.startAnimation(slideDownOut);
                    shadowLayout.setVisibility(View.INVISIBLE);
                }
                if (textOpacityLayout.getVisibility() == View.VISIBLE) {
                    textOpacityLayout.startAnimation(slideDownOut);
                    textOpacityLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        borderGapSeekbar = (DiscreteSeekBar) findViewById(R.id.text_border_gap);
        borderGapSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value,
                          boolean fromUser) {
                // Converts the slider value to a border width in tenths: 25 gives 2.5.
                // resetTextSettings and loadTextSticker multiply by 10 to move the slider back.
                borderWidth = (float) value / 10;
                updateText();
            }
        });
        CustomButton borderColorButton = (CustomButton) findViewById(R.id.border_color);
        borderColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = new ColorPickerDialog(MainActivity.this, getApplicationContext(),
                        borderColor, false,
                        new ColorPickerDialog.ColorListener() {

                            @Override
                            public void onColorSelected(ColorPickerDialog dialog,
                                                        int color) {
                                borderColor = color;
                                updateText();
                            }
                        });
                dialog.show();
            }
        });
        CustomButton textShadowButton = (CustomButton) findViewById(R.id.text_shadow);
        textShadowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle pattern for the shadow strip, with code 14.
                if (shadowLayout.getVisibility() == View.VISIBLE) {
                    shadowLayout.startAnimation(slideDownOut);
                    shadowLayout.setVisibility(View.INVISIBLE);
                    editMode = textPanel;
                } else {
                    shadowLayout.startAnimation(slideTopIn);
                    shadowLayout.setVisibility(View.VISIBLE);
                    editMode = 14;
                }
                if (fontLayout.getVisibility() == View.VISIBLE) {
                    fontLayout.startAnimation(slideDownOut);
                    fontLayout.setVisibility(View.INVISIBLE);
                }
                if (textOpacityLayout.getVisibility() == View.VISIBLE) {
                    textOpacityLayout.startAnimation(slideDownOut);
                    textOpacityLayout.setVisibility(View.INVISIBLE);
                }
                if (borderLayout.getVisibility() == View.VISIBLE) {
                    borderLayout.startAnimation(slideDownOut);
                    borderLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        shadowGapSeekbar = (DiscreteSeekBar) findViewById(R.id.text_shadow_gap);
        shadowGapSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value,
                          boolean fromUser) {
                // Converts the slider value to a shadow width in fifths: 10 gives 2.0. Elsewhere
                // the value goes back to the slider by multiplying by 5.
                shadowWidth = ((float) value / 5);
                updateText();
            }
        });
        CustomButton shadowColorButton = (CustomButton) findViewById(R.id.shadow_color);
        shadowColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = new ColorPickerDialog(MainActivity.this, getApplicationContext(),
                        shadowColor, false,
                        new ColorPickerDialog.ColorListener() {

                            @Override
                            public void onColorSelected(ColorPickerDialog dialog,
                                                        int color) {
                                shadowColor = color;
                                updateText();
                            }
                        });
                dialog.show();
            }
        });
        textOpacityLayout = (LinearLayout) findViewById(R.id.opacity_lay);
        textOpacitySeek = (DiscreteSeekBar) findViewById(R.id.text_opacity_seek);
        textOpacitySeek
                .setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                    @Override
                    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value,
                                  boolean fromUser) {
                        // Converts the slider's 0–255 value to an alpha fraction: 255 gives 1.0
                        // and 128 about 0.5.
                        textAlpha = ((float) value / 255);
                        updateText();
                    }
                });
        CustomButton textOpacityButton = (CustomButton) findViewById(R.id.text_opacity);
        textOpacityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle pattern for the text opacity strip, with code 15.
                if (textOpacityLayout.getVisibility() == View.VISIBLE) {
                    textOpacityLayout.startAnimation(slideDownOut);
                    textOpacityLayout.setVisibility(View.INVISIBLE);
                    editMode = textPanel;
                } else {
                    textOpacityLayout.startAnimation(slideTopIn);
                    textOpacityLayout.setVisibility(View.VISIBLE);
                    editMode = 15;
                }
                if (fontLayout.getVisibility() == View.VISIBLE) {
                    fontLayout.startAnimation(slideDownOut);
                    fontLayout.setVisibility(View.INVISIBLE);
                }
                if (shadowLayout.getVisibility() == View.VISIBLE) {
                    shadowLayout.startAnimation(slideDownOut);
                    shadowLayout.setVisibility(View.INVISIBLE);
                }
                if (borderLayout.getVisibility() == View.VISIBLE) {
                    borderLayout.startAnimation(slideDownOut);
                    borderLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Exporting checks both storage permissions first, but only when
        // BackgroundHolder.runtimePermissions is set. permissionAction 0 marks the request as coming
        // from this button.
        option.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (BackgroundHolder.runtimePermissions
                        && (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)) {

                    permissionAction = 0;
                    showPermissionDialog();

                } else {
                    // With permissions present, or with checks switched off, export starts
                    // straight away.
                    shareImage();
                }

            }
        });

        // Opens paint mode over the canvas. Undo, redo and reset start dimmed and stay that way
        // until enablePaintUndo or enablePaintReset, or the buttons' own handlers, turn them back
        // on.
        paintBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needsBaseCapture) {
                    captureCanvas();
                }
                editMode = paintPanel;
                showLayout.setVisibility(View.INVISIBLE);
                mainBottomLayout.startAnimation(slideDownOut);
                mainBottomLayout.setVisibility(View.INVISIBLE);
                paintUndoButton.setAlpha(0.5f);
                paintUndoButton.setClickable(false);
                paintRedoButton.setAlpha(0.5f);
                paintRedoButton.setClickable(false);
                paintResetButton.setAlpha(0.5f);
                paintResetButton.setClickable(false);
                // A new DrawView sized to the canvas is only made when the options bar is hidden,
                // so a second tap while painting does not stack another view.
                if (paintOptions.getVisibility() == View.INVISIBLE) {
                    paintOptions.setVisibility(View.VISIBLE);
                    paintOptions.startAnimation(slideTopIn);
                    paintView = new DrawView(MainActivity.this, canvasWidth, canvasHeight);
                    paintLayout.addView(paintView);
                    paintLayout.setVisibility(View.VISIBLE);
                    paintView.invalidate();
                    paintLayout.invalidate();
                    System.gc();
                }
            }
        });
        paintBrushSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar viewSeek, int brushS, boolean fromUser) {
                // Brush width follows the slider directly. The live paint view is redrawn when one
                // exists.
                brushSize = brushS;
                if (paintView != null)
                    paintView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar viewSeek) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar viewSeek) {
            }

        });
        paintBrushOpacitySeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar viewSeek, int opacity, boolean fromUser) {
                // Only later strokes use the new alpha; nothing is redrawn here.
                brushOpacity = opacity;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar viewSeek) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar viewSeek) {
            }
        });
        paintBrushSizeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editMode paintSizePanel makes back close just this strip and return to
                // paintPanel. The opacity strip is hidden so that only one strip shows.
                editMode = paintSizePanel;
                if (paintOpacityLayout.getVisibility() == View.VISIBLE) {
                    paintOpacityLayout.startAnimation(slideDownOut);
                    paintOpacityLayout.setVisibility(View.INVISIBLE);
                }
                if (paintSizeLayout.getVisibility() == View.INVISIBLE) {
                    paintSizeLayout.setVisibility(View.VISIBLE);
                    paintSizeLayout.startAnimation(slideTopIn);
                } else {
                    paintSizeLayout.startAnimation(slideDownOut);
                    paintSizeLayout.setVisibility(View.INVISIBLE);
                }

            }
        });
        paintOpacityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the size strip, for the paint opacity strip.
                editMode = paintOpacityPanel;
                if (paintSizeLayout.getVisibility() == View.VISIBLE) {
                    paintSizeLayout.startAnimation(slideDownOut);
                    paintSizeLayout.setVisibility(View.INVISIBLE);
                }
                if (paintOpacityLayout.getVisibility() == View.INVISIBLE) {
                    paintOpacityLayout.setVisibility(View.VISIBLE);
                    paintOpacityLayout.startAnimation(slideTopIn);
                } else {
                    paintOpacityLayout.startAnimation(slideDownOut);
                    paintOpacityLayout.setVisibility(View.INVISIBLE);
                }

            }
        });
        paintColorBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paintOpacityLayout.getVisibility() == View.VISIBLE) {
                    paintOpacityLayout.startAnimation(slideDownOut);
                    paintOpacityLayout.setVisibility(View.INVISIBLE);
                }
                if (paintSizeLayout.getVisibility() == View.VISIBLE) {
                    paintSizeLayout.startAnimation(slideDownOut);
                    paintSizeLayout.setVisibility(View.INVISIBLE);
                }

                ColorPickerDialog dialog = new ColorPickerDialog(MainActivity.this, getApplicationContext(),
                        paintColor, false,
                        new ColorPickerDialog.ColorListener() {
                            @Override
                            public void onColorSelected(ColorPickerDialog dialog,
                                                        int color) {
                                // Only the colour of later strokes changes; nothing is redrawn.
                                paintColor = color;
                            }
                        });
                dialog.show();
            }
        });
        paintUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DrawView keeps strokes in static lists. Undo moves the last stroke to the redo
                // list, so redo and reset become available. Undo is dimmed once no strokes remain.
                if (DrawView.paths.size() > 0) {
                    paintResetButton.setAlpha(1f);
                    paintResetButton.setClickable(true);
                    paintRedoButton.setAlpha(1f);
                    paintRedoButton.setClickable(true);
                    DrawView.undo();
                    paintView.invalidate();
                }
                if (DrawView.paths.size() <= 0) {
                    paintUndoButton.setAlpha(0.5f);
                    paintUndoButton.setClickable(false);
                }
            }
        });
        paintRedoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redo moves a stroke back and makes undo available again. Redo is dimmed when
                // nothing is left to redo.
                if (DrawView.undonePaths.size() > 0) {
                    paintUndoButton.setAlpha(1f);
                    paintUndoButton.setClickable(true);
                    DrawView.redo();
                    paintView.invalidate();
                }
                if (DrawView.undonePaths.size() <= 0) {
                    paintRedoButton.setAlpha(0.5f);
                    paintRedoButton.setClickable(false);
                }
            }
        });
        paintResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reset empties both stroke lists and dims all three buttons.
                    DrawView.paths.clear();
                    DrawView.undonePaths.clear();
                    paintView.invalidate();
                    paintUndoButton.setAlpha(0.5f);
                    paintUndoButton.setClickable(false);
                    paintRedoButton.setAlpha(0.5f);
                    paintRedoButton.setClickable(false);
                    paintResetButton.setAlpha(0.5f);
                    paintResetButton.setClickable(false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        // Commits the painting. The strokes are rendered to a canvas-sized bitmap that becomes a
        // new StickerView marked imageSticker, and P is pushed so undo can remove it. Afterwards
        // the stroke lists are cleared and the paint view is dropped.
        paintOkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showLayout.setVisibility(View.VISIBLE);
                    // Without a paint view there is nothing to commit. The finally block still
                    // closes the paint panels.
                    if (paintView == null) {
                        return;
                    }
                    // The rendered bitmap also becomes stickerBitmap, which later colour filters
                    // and flips start from.
                    stickerBitmap = workingBitmap = paintView.renderBitmap(canvasWidth, canvasHeight);
                    if (stickerBitmap != null) {
                        undoStack.add("P");
                        isUndoing = false;
                        StickerView iv = new StickerView(
                                getApplicationContext());
                        iv.setImageBitmap(stickerBitmap);
                        iv.setEnabled(true);
                        iv.setLayoutParams(canvasLayoutParams);
                        iv.imageSticker = true;
                        // Existing stickers are disabled before the add. The second loop runs
                        // after the add, so the new paint layer is disabled too and selectedIndex
                        // ends on it.
                        int size = stickerList.size();
                        if (size > 0) {
                            for (int j = 0; j < size; j++) {
                                TransformImageView dimg = stickerList.get(j);
                                dimg.setEnabled(false);
                            }
                            selectedIndex = size - 1;
                        } else {
                            selectedIndex = 0;
                        }

                        canvasLayout.addView(iv);

                        stickerList.add(iv);
                        int size1 = stickerList.size();
                        if (size1 > 0) {
                            for (int j = 0; j < size1; j++) {
                                TransformImageView dimg = stickerList.get(j);
                                dimg.setEnabled(false);
                            }
                            selectedIndex = size1 - 1;
                        } else {
                            selectedIndex = 0;
                        }
                        // Once a sticker is on the canvas, the base image no longer takes
                        // gestures.
                        mainImage.setOnTouchListener(null);
                        otherImage.setOnTouchListener(null);
                        stickerCount++;
                        stickerAdded = 1;
                        rotateButton.setClickable(true);
                        rotateButton.setAlpha(1f);
                        undoButton.setClickable(true);
                        undoButton.setAlpha(1f);
                        workingBitmap = null;
                        editMode = 0;
                        paintLayout.removeAllViews();
                        paintView = null;
                        DrawView.paths.clear();
                        DrawView.undonePaths.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether the commit worked, threw or returned early, so the paint panels
                    // always close and the main bar returns.
                    if (paintSizeLayout.getVisibility() == View.VISIBLE) {
                        paintSizeLayout.startAnimation(slideDownOut);
                        paintSizeLayout.setVisibility(View.INVISIBLE);
                    }
                    if (paintOpacityLayout.getVisibility() == View.VISIBLE) {
                        paintOpacityLayout.startAnimation(slideDownOut);
                        paintOpacityLayout.setVisibility(View.INVISIBLE);
                    }
                    paintOptions.setVisibility(View.INVISIBLE);
                    paintOptions.startAnimation(slideDownOut);
                    paintLayout.setVisibility(View.INVISIBLE);
                    mainBottomLayout.setVisibility(View.VISIBLE);
                    mainBottomLayout.startAnimation(slideTopIn);
                }
                System.gc();
            }
        });


        itemsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Captures the untouched canvas first if the delayed capture has not run yet, then
                // opens the sticker picker. Its result arrives in onActivityResult with request
                // code 565.
                if (needsBaseCapture) {
                    captureCanvas();
                }
                Intent intent = new Intent(getApplicationContext(),
                        ListActivity.class);
                MainActivity.this.startActivityForResult(intent, 565);
                System.gc();
            }
        });


        textButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (needsBaseCapture) {
                    captureCanvas();
                }
                // Starts a new text: the preview is cleared, the entry dialog opens, and every
                // style setting returns to its default.
                customTextView.reset();
                showTextEditDialog();
                editMode = textPanel;
                textLayout.setVisibility(View.VISIBLE);
                showLayout.setVisibility(View.INVISIBLE);
                resetTextSettings();
            }
        });
        textYesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty text is refused with a toast and the panel stays open. Otherwise the
                // preview is captured as the sticker bitmap. Its text, font index, colours,
                // border, shadow and alpha are stored on the sticker so undo can reopen it for
                // editing.
                if (customTextView.text.length() == 0) {
                    Toast.makeText(getApplicationContext(),
                            "Please Enter some Text..!", Toast.LENGTH_LONG)
                            .show();
                } else {
                    Bitmap textBitmap = captureView(customTextView);
                    Paint fillPaint = new Paint();
                    Paint strokePaint = new Paint();
                    fillPaint.setTypeface(currentTypeface);
                    strokePaint.setTypeface(currentTypeface);
                    fillPaint.setTextSize(100);
                    strokePaint.setTextSize(100);
                    fillPaint.setAntiAlias(true);
                    strokePaint.setAntiAlias(true);
                    fillPaint.setTextAlign(Paint.Align.CENTER);
                    strokePaint.setTextAlign(Paint.Align.CENTER);
                    fillPaint.setColor(textColor);
                    fillPaint.setTextSize(100);
                    fillPaint.setShadowLayer(1.5f, shadowWidth, shadowWidth,
                            shadowColor);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeWidth(borderWidth);
                    strokePaint.setColor(borderColor);
                    StickerView iv = new StickerView(
                            getApplicationContext());
                    iv.setImageBitmap(textBitmap);
                    iv.setLayoutParams(canvasLayoutParams);
                    iv.textColor = textColor;
                    iv.text = customTextView.text;
                    iv.setFontType(fontIndex);
                    iv.setBorderProgress(borderWidth);
                    iv.setBorderColor(borderColor);
                    iv.setShadowColor(shadowColor);
                    iv.setShadowProgress(shadowWidth);
                    // The text alpha becomes the view's own alpha, and loadTextSticker reads it
                    // back with getAlpha.
                    iv.setAlpha(textAlpha);

                    int size = stickerList.size();
                    scaleMode = 0;
                    if (stickerList.size() > 0) {
                        for (int j = 0; j < size; j++) {
                            TransformImageView dimg = stickerList.get(j);
                            dimg.setEnabled(false);
                        }
                        selectedIndex = size - 1;
                    } else {
                        selectedIndex = 0;
                    }

                    mainImage.setOnTouchListener(null);
                    otherImage.setOnTouchListener(null);
                    rotateButton.setClickable(true);
                    rotateButton.setAlpha(1f);
                    undoButton.setClickable(true);
                    undoButton.setAlpha(1f);

                    workingBitmap = null;
                    editMode = 0;
                    showLayout.setVisibility(View.VISIBLE);
                    if (fontLayout.getVisibility() == View.VISIBLE) {
                        fontLayout.startAnimation(slideDownOut);
                        fontLayout.setVisibility(View.INVISIBLE);
                    }
                    if (borderLayout.getVisibility() == View.VISIBLE) {
                        borderLayout.startAnimation(slideDownOut);
                        borderLayout.setVisibility(View.INVISIBLE);
                    }
                    if (shadowLayout.getVisibility() == View.VISIBLE) {
                        shadowLayout.startAnimation(slideDownOut);
                        shadowLayout.setVisibility(View.INVISIBLE);
                    }
                    if (textOpacityLayout.getVisibility() == View.VISIBLE) {
                        textOpacityLayout.startAnimation(slideDownOut);
                        textOpacityLayout.setVisibility(View.INVISIBLE);
                    }
                    int s = stickerList.size();
                    if (s > 0) {
                        TransformImageView dimg = stickerList.get(s - 1);
                        dimg.setEnabled(false);
                        selectedIndex = s - 1;
                    } else {
                        selectedIndex = 0;
                    }
                    stickerList.add(iv);
                    if (s > 0) {
                        selectedIndex = s - 1;
                    } else {
                        selectedIndex = 0;
                    }

                    canvasLayout.addView(iv);
                    // Pushing T lets the next undo take this text back into the editor.
                    undoStack.add("T");
                    scaleMode = 0;
                    isUndoing = false;
                    iv.setEnabled(false);
                    textLayout.setVisibility(View.INVISIBLE);
                    mainBottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Cancels text entry without adding a sticker. When undoStack is empty, the canvas goes
        // back to its first three children: the list and the stack are cleared.
        textNoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLayout.setVisibility(View.VISIBLE);
                scaleMode = -1;
                try {
                    int size = stickerList.size();
                    if (size > 0) {
                        selectedIndex = size - 1;
                    } else {
                        selectedIndex = 0;
                    }
                } catch (Exception ae) {
                    ae.printStackTrace();
                }
                isUndoing = false;
                int size = stickerList.size();
                if (size > 0) {
                    selectedIndex = size - 1;
                    try {
                        stickerList.get(selectedIndex).setEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    selectedIndex = 0;
                }

                textLayout.setVisibility(View.INVISIBLE);
                mainBottomLayout.setVisibility(View.VISIBLE);
                stickerAdded = 0;
                if (undoStack.size() > 0) {
                    undoButton.setAlpha(1f);
                    undoButton.setClickable(true);
                } else {
                    undoButton.setAlpha(0.5f);
                    undoButton.setClickable(false);
                    try {
                        stickerList.clear();
                        undoStack.clear();
                    } catch (Exception ae) {
                        ae.printStackTrace();
                    }

                    // Removes every child after index 2, from the end backwards. With 5 children,
                    // index 4 goes first and then index 3.
                    int childCount = canvasLayout.getChildCount();
                    if (childCount > 3) {

                        for (int i = childCount - 1; i > 2; i--) {
                            canvasLayout.removeViewAt(i);
                        }
                    }
                }
                rotateButton.setClickable(true);
                rotateButton.setAlpha(1f);
                workingBitmap = null;
                editMode = 0;
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts free rotation of the base image. The current imageMatrix is saved first
                // so the R undo can return to it, and the rest is posted to canvasLayout so it
                // runs after the pending layout.
                scaleMode = 0;
                UndoSnapshot snap = new UndoSnapshot();
                snap.matrix.set(imageMatrix);
                matrixHistory.add(snap);
                undoButton.setClickable(true);
                undoButton.setAlpha(1f);
                canvasLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        // On the first rotate only, the stickers are hidden while the canvas is
                        // captured, so currentImage holds the background alone. otherImage then
                        // shows that capture at full size, mainImage is hidden, and later gestures
                        // transform otherImage instead.
                        if (isFirstImage) {
                            if (stickerList.size() > 0) {
                                for (int i = 0; i < stickerList
                                        .size(); i++) {
                                    stickerList.get(i).setVisibility(View.INVISIBLE);
                                }

                            }
                            if (needsBaseCapture) {
                                captureCanvas();
                            }
                            currentImage = captureView(canvasLayout);
                            if (stickerList.size() > 0) {
                                for (int i = 0; i < stickerList
                                        .size(); i++) {
                                    stickerList.get(i).setVisibility(View.VISIBLE);
                                }

                            }
                            otherImage.setVisibility(View.VISIBLE);
                            otherImage.setImageBitmap(currentImage);
                            mainImage.setVisibility(View.INVISIBLE);
                            otherImage.setLayoutParams(fullLayoutParams);
                            isFirstImage = false;
                        }
                        // Pushes R and disables the rotate button until undo or a commit
                        // re-enables it. otherImage receives a fresh touch listener.
                        undoStack.add("R");
                        otherImage
                                .setOnTouchListener(new StickerTouchListener());
                        rotateButton.setClickable(false);
                        rotateButton.setAlpha(0.5f);
                        undoButton.setClickable(true);
                        undoButton.setAlpha(1f);

                    }
                });
                rotateApplied = 1;
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the RGB slider strip for the last sticker. While it is open, the other
                // adjustment tools are dimmed and unclickable, and editMode rgbPanel lets back
                // close it.
                opacityOpen = false;
                rgbOpen = !rgbOpen;
                if (rgbOpen) {
                    editMode = rgbPanel;
                } else {
                    editMode = stickerPanel;
                }
                if (opacityLayout.getVisibility() == View.VISIBLE) {
                    opacityLayout.startAnimation(slideDownOut);
                    opacityLayout.setVisibility(View.INVISIBLE);
                }
                if (rgbOpen) {
                    rgbSeekbarLayout.startAnimation(slideTopIn);
                    rgbSeekbarLayout.setVisibility(View.VISIBLE);

                } else {
                    rgbSeekbarLayout.startAnimation(slideDownOut);
                    rgbSeekbarLayout.setVisibility(View.INVISIBLE);
                }
                if (topSeekbarLayout.getVisibility() == View.VISIBLE) {
                    topSeekbarLayout.startAnimation(slideDownOut);
                    topSeekbarLayout.setVisibility(View.INVISIBLE);
                }
                // Gives the sticker a shorter box that ends above the strip. For a 1600 px canvas
                // and a 300 px strip, the box is 1300 px high with a 300 px bottom margin. Closing
                // restores canvasLayoutParams.
                int height = rgbSeekbarLayout.getHeight();
                rgbLayoutParams = new RelativeLayout.LayoutParams(
                        canvasWidth, canvasHeight - height);
                rgbLayoutParams.setMargins(0, 0, 0, height);
                int size = stickerList.size();

                if (rgbSeekbarLayout.getVisibility() == View.VISIBLE) {

                    rgbLayoutShown = true;
                    if (size > 0) {
                        TransformImageView sticker = stickerList
                                .get(size - 1);
                        sticker.setLayoutParams(rgbLayoutParams);
                    }

                } else {
                    rgbLayoutShown = false;
                    if (size > 0) {
                        TransformImageView sticker = stickerList
                                .get(size - 1);
                        sticker.setLayoutParams(canvasLayoutParams);
                    }
                }
                // The shared progressListener is attached on every toggle, and it refilters the
                // sticker as the sliders move.
                redSeekbar.setOnProgressChangeListener(progressListener);
                greenSeekbar.setOnProgressChangeListener(progressListener);
                blueSeekbar.setOnProgressChangeListener(progressListener);
                if (rgbOpen) {
                    opacityButton.setAlpha(0.5f);
                    opacityButton.setClickable(false);
                    brightButton.setAlpha(0.5f);
                    brightButton.setClickable(false);
                    scaleButton.setAlpha(0.5f);
                    scaleButton.setClickable(false);
                    flipButton.setAlpha(0.5f);
                    flipButton.setClickable(false);
                    eraserButton.setAlpha(0.5f);
                    eraserButton.setClickable(false);
                    // Applies the current slider values to the sticker as the strip opens.
                    syncColorSeekbars();
                } else {
                    opacityButton.setAlpha(1f);
                    opacityButton.setClickable(true);
                    brightButton.setAlpha(1f);
                    brightButton.setClickable(true);
                    scaleButton.setAlpha(1f);
                    scaleButton.setClickable(true);
                    flipButton.setAlpha(1f);
                    flipButton.setClickable(true);
                    eraserButton.setAlpha(1f);
                    eraserButton.setClickable(true);
                }
                // rgbToggleCount only needs to be non-zero. Once it is, the opacity and brightness
                // handlers hide the RGB strip when it is showing.
                colorClickCount++;
                rgbToggleCount++;
            }
        });
        opacityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the opacity slider for the last sticker and dims the other tools while
                // it is open.
                opacityOpen = !opacityOpen;
                int size = stickerList.size();
                if (size > 0) {
                    selectedIndex = size - 1;
                } else {
                    selectedIndex = 0;
                }
                if (topSeekbarLayout.getVisibility() == View.VISIBLE) {
                    topSeekbarLayout.startAnimation(slideDownOut);
                    topSeekbarLayout.setVisibility(View.GONE);
                }
                if (rgbToggleCount != 0 && rgbSeekbarLayout.getVisibility() == View.VISIBLE) {
                    rgbSeekbarLayout.startAnimation(slideDownOut);
                    rgbSeekbarLayout.setVisibility(View.GONE);
                }

                // Closes only when the strip is showing and has been opened before. opacityCount
                // is 0 on the first click, so the first click always opens the strip.
                if (opacityLayout.getVisibility() != View.INVISIBLE
                        && opacityLayout.getVisibility() != View.GONE
                        && opacityCount != 0) {
                    if (opacityLayout.getVisibility() == View.VISIBLE) {
                        opacityOpen = false;
                        opacityLayout.startAnimation(slideDownOut);
                        opacityLayout.setVisibility(View.INVISIBLE);
                        try {
                            stickerList.get(selectedIndex).setLayoutParams(
                                    canvasLayoutParams);
                        } catch (Exception ae) {
                            ae.printStackTrace();
                        }

                    }
                } else {
                    opacityOpen = true;
                    editMode = opacityPanel;
                    opacityLayout.setVisibility(View.VISIBLE);
                    opacityLayout.startAnimation(slideTopIn);
                }
                // Same shortened box as for the RGB strip, sized from the opacity strip's height.
                int height = opacityLayout.getHeight();
                opacityLayoutParams = new RelativeLayout.LayoutParams(
                        canvasWidth, canvasHeight - height);
                opacityLayoutParams.setMargins(0, 0, 0, height);
                try {
                    if (opacityLayout.getVisibility() == View.VISIBLE) {
                        stickerList.get(selectedIndex).setLayoutParams(
                                opacityLayoutParams);
                    } else {
                        stickerList.get(selectedIndex).setLayoutParams(
                                canvasLayoutParams);
                    }
                } catch (Exception ae) {
                    ae.printStackTrace();
                }

                if (opacityOpen) {
                    colorButton.setAlpha(0.5f);
                    colorButton.setClickable(false);
                    brightButton.setAlpha(0.5f);
                    brightButton.setClickable(false);
                    scaleButton.setAlpha(0.5f);
                    scaleButton.setClickable(false);
                    flipButton.setAlpha(0.5f);
                    flipButton.setClickable(false);
                    eraserButton.setAlpha(0.5f);
                    eraserButton.setClickable(false);
                    syncColorSeekbars();
                } else {
                    // On close, colour, brightness and eraser come back only for stickers that are
                    // not animated. Scale and flip come back for all stickers.
                    boolean isSelectedSticker = stickerList.get(selectedIndex).animated;
                    if (!isSelectedSticker) {
                        colorButton.setAlpha(1f);
                        colorButton.setClickable(true);
                        brightButton.setAlpha(1f);
                        brightButton.setClickable(true);
                        eraserButton.setAlpha(1f);
                        eraserButton.setClickable(true);
                    }
                    scaleButton.setAlpha(1f);
                    scaleButton.setClickable(true);
                    flipButton.setAlpha(1f);
                    flipButton.setClickable(true);
                }
                opacitySeekbar
                        .setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                            @Override
                            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                            }

                            @Override
                            public void onProgressChanged(DiscreteSeekBar seekBar,
                                          int value, boolean fromUser) {
                                // Opacity goes to the sticker as progress over 255, but only for
                                // stickers with imageSticker set. The same slider value also feeds
                                // applyColorFilter.
                                if (stickerList.get(selectedIndex).imageSticker) {
                                    stickerList.get(selectedIndex)
                                            .setOpacity(value / 255f);
                                }
                            }
                        });
                // Counts clicks so that later clicks can close the strip.
                opacityCount = opacityCount + 1;
            }
        });
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipSticker();
            }
        });
        gifFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipSticker();
            }
        });
        eraserButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts erasing the last sticker, with a one-time toast showing the brush hint.
                // The sticker's pixels are copied into an EraserView inside a new full-size layout
                // on top of the canvas, and the real sticker is hidden. Erasing works on the copy
                // until eraser back writes it back.
                editMode = eraserPanel;
                if (!brushToastShown) {
                    Toast toast = new Toast(MainActivity.this.getApplicationContext());
                    LinearLayout toastlayout = new LinearLayout(MainActivity.this.getApplicationContext());
                    toastlayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
                    TextView textView = new TextView(MainActivity.this.getApplicationContext());
                    textView.setText(R.string.brush_size);
                    textView.setTextSize(22);
                    textView.setGravity(Gravity.CENTER);
                    textView.setBackgroundColor(Color.BLACK);
                    toastlayout.addView(textView);
                    toast.setView(toastlayout);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                    brushToastShown = true;
                }
                opacityOpen = false;
                eraseCount++;
                eraserLayout = new RelativeLayout(MainActivity.this.getApplicationContext());
                eraserLayout.setLayoutParams(fullLayoutParams);
                optionsLayout.setVisibility(View.INVISIBLE);
                int size = stickerList.size();
                if (size > 0) {
                    selectedIndex = size - 1;
                    try {
                        if (opacityLayout.getVisibility() == View.VISIBLE) {
                            opacityLayout.startAnimation(slideDownOut);
                            opacityLayout.setVisibility(View.INVISIBLE);
                        }
                        if (topSeekbarLayout.getVisibility() == View.VISIBLE) {
                            topSeekbarLayout.startAnimation(slideDownOut);
                            topSeekbarLayout.setVisibility(View.INVISIBLE);
                        }
                        if (rgbSeekbarLayout.getVisibility() == View.VISIBLE) {
                            rgbSeekbarLayout.startAnimation(slideDownOut);
                            rgbSeekbarLayout.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception ae) {
                        ae.printStackTrace();
                    }

                    editBottomLayout.startAnimation(slideDownOut);
                    editBottomLayout.setVisibility(View.INVISIBLE);
                    eraseLayout.startAnimation(slideTopIn);
                    eraseLayout.setVisibility(View.VISIBLE);
                    TransformImageView sticker = stickerList.get(selectedIndex);
                    Bitmap bitmap;
                    try {
                        // captureView draws the sticker at its measured size. If that throws, the
                        // sticker's drawing cache is used instead.
                        bitmap = workingBitmap = captureView(sticker);
                    } catch (Exception e1) {
                        sticker.buildDrawingCache();
                        bitmap = sticker.getDrawingCache();
                    }
                    eraserView = new EraserView(
                            MainActivity.this.getApplicationContext(), bitmap,
                            canvasWidth, canvasHeight);
                    stickerList.get(selectedIndex)
                            .setVisibility(View.INVISIBLE);
                    eraserLayout.addView(eraserView);
                    canvasLayout.addView(eraserLayout);
                    System.gc();
                } else {
                    selectedIndex = 0;
                    Toast.makeText(getApplicationContext(),
                            "stickers not selected", Toast.LENGTH_SHORT).show();

                }
            }
        });
        eraserBrushSizeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bottom sheet dialog with two sliders: seek1 sets brushRadius and seek2 sets
                // brushFeather, both floored at 1. The preview circle and the eraser redraw as
                // they move.
                Dialog dialog = new Dialog(MainActivity.this,
                        R.style.DialogSlideAnimationTopDown);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = (LayoutInflater) MainActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                dialog.setContentView(
                        inflater.inflate(R.layout.feather, null));

                dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));

                DiscreteSeekBar seek1 = (DiscreteSeekBar) dialog.findViewById(R.id.seek1);
                DiscreteSeekBar seek2 = (DiscreteSeekBar) dialog.findViewById(R.id.SeekBar01);
                seek1.setProgress(brushRadius);
                seek2.setProgress((int) brushFeather);
                RelativeLayout previewLayout = (RelativeLayout) dialog.findViewById(R.id.preview);
                featherPreview = new BrushPreviewView(getApplicationContext());
                previewLayout.addView(featherPreview);

                seek1.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seek, int value, boolean fromUser) {
                        if (value <= 0) {
                            brushRadius = 1;
                        } else {
                            brushRadius = value;
                        }
                        if (eraserView != null) {
                            eraserView.invalidate();
                        }
                        if (featherPreview != null) {
                            featherPreview.invalidate();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(DiscreteSeekBar seek) {

                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seek) {
                    }
                });
                seek2.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seek, int value, boolean fromUser) {
                        if (value <= 0) {
                            brushFeather = 1.0f;
                        } else {
                            brushFeather = (float) value;
                        }
                        if (featherPreview != null) {
                            featherPreview.invalidate();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(DiscreteSeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seek) {
                    }
                });

                // featherDialogCount chooses between showing and dismissing: 0 or any even value
                // shows the dialog, and an odd value dismisses it.
                if (featherDialogCount == 0) {
                    dialog.show();
                } else if (featherDialogCount % 2 != 0) {
                    dialog.dismiss();
                } else {
                    dialog.show();
                }


            }

        });
        eraserResetBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the eraser strokes only while an eraser session and at least one sticker
                // exist.
                if (eraserView != null && stickerList.size() > 0) {
                    eraserView.clearStrokes();
                    System.gc();
                }
            }
        });
        eraserBackBttn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Eraser back commits the erasure. active is cleared before captureView draws the
                // layout, so the capture is drawn in that state.
                if (eraserView != null) {
                    eraserView.active = false;
                    eraserView.invalidate();
                }
                // The capture spans the whole eraser layout and replaces both the sticker's image
                // and stickerBitmap, so later colour filters and flips start from the erased
                // pixels.
                workingBitmap = stickerBitmap = captureView(eraserLayout);
                eraserLayout.removeView(eraserView);
                int size2 = stickerList.size();
                if (size2 > 0) {
                    selectedIndex = size2 - 1;
                } else {
                    selectedIndex = 0;
                }
                try {
                    stickerList.get(selectedIndex).setImageBitmap(stickerBitmap);
                    stickerList.get(selectedIndex).onIdle();
                    stickerList.get(selectedIndex).setVisibility(View.VISIBLE);
                    stickerList.get(selectedIndex).invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                optionsLayout.setVisibility(View.VISIBLE);
                if (eraseLayout.getVisibility() == View.VISIBLE) {
                    eraseLayout.startAnimation(slideDownOut);
                    eraseLayout.setVisibility(View.INVISIBLE);
                }
                // Makes all five adjustment sliders visible again for the next panel.
                if (opacitySeekbar.getVisibility() == View.INVISIBLE) {
                    opacitySeekbar.setVisibility(View.VISIBLE);
                }
                if (brightSeekbar.getVisibility() == View.INVISIBLE) {
                    brightSeekbar.setVisibility(View.VISIBLE);
                }
                if (blueSeekbar.getVisibility() == View.INVISIBLE) {
                    blueSeekbar.setVisibility(View.VISIBLE);
                }
                if (greenSeekbar.getVisibility() == View.INVISIBLE) {
                    greenSeekbar.setVisibility(View.VISIBLE);
                }
                if (redSeekbar.getVisibility() == View.INVISIBLE) {
                    redSeekbar.setVisibility(View.VISIBLE);
                }
                editBottomLayout.startAnimation(slideTopIn);
                editBottomLayout.setVisibility(View.VISIBLE);

                try {
                    canvasLayout.removeView(eraserLayout);
                } catch (Exception ae) {
                    ae.printStackTrace();
                }

                editMode = stickerPanel;
                System.gc();

            }
        });

        brightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the brightness strip for the last sticker and dims the other tools while
                // it is open. The brightOpen branch runs after the first visibility toggle, so it
                // decides whether the strip finally shows.
                brightOpen = !brightOpen;
                if (brightOpen) {
                    editMode = brightnessPanel;
                } else {
                    editMode = stickerPanel;
                }
                opacityOpen = false;
                if (opacityLayout.getVisibility() == View.VISIBLE) {
                    opacityLayout.startAnimation(slideDownOut);
                    opacityLayout.setVisibility(View.INVISIBLE);
                }
                int size = stickerList.size();
                if (size > 0) {
                    selectedIndex = size - 1;
                } else {
                    selectedIndex = 0;
                }
                if (rgbToggleCount != 0 && rgbSeekbarLayout.getVisibility() == View.VISIBLE) {
                    rgbSeekbarLayout.startAnimation(slideDownOut);
                    rgbSeekbarLayout.setVisibility(View.GONE);
                }
                if (topSeekbarLayout.getVisibility() == View.INVISIBLE) {
                    topSeekbarLayout.startAnimation(slideTopIn);
                    topSeekbarLayout.setVisibility(View.VISIBLE);
                    optionsLayout.setVisibility(View.INVISIBLE);
                } else {
                    topSeekbarLayout.startAnimation(slideDownOut);
                    topSeekbarLayout.setVisibility(View.INVISIBLE);
                    optionsLayout.setVisibility(View.VISIBLE);
                    try {
                        stickerList.get(selectedIndex).setLayoutParams(
                                canvasLayoutParams);
                    } catch (Exception ae) {
                        ae.printStackTrace();
                    }
                }
                if (brightOpen) {
                    topSeekbarLayout.startAnimation(slideTopIn);
                    topSeekbarLayout.setVisibility(View.VISIBLE);
                    opacityButton.setAlpha(0.5f);
                    opacityButton.setClickable(false);
                    colorButton.setAlpha(0.5f);
                    colorButton.setClickable(false);
                    scaleButton.setAlpha(0.5f);
                    scaleButton.setClickable(false);
                    flipButton.setAlpha(0.5f);
                    flipButton.setClickable(false);
                    eraserButton.setAlpha(0.5f);
                    eraserButton.setClickable(false);
                    syncColorSeekbars();
                } else {
                    topSeekbarLayout.startAnimation(slideDownOut);
                    topSeekbarLayout.setVisibility(View.INVISIBLE);
                    try {
                        stickerList.get(selectedIndex).setLayoutParams(
                                canvasLayoutParams);
                    } catch (Exception ae) {
                        ae.printStackTrace();
                    }
                    opacityButton.setAlpha(1f);
                    opacityButton.setClickable(true);
                    colorButton.setAlpha(1f);
                    colorButton.setClickable(true);
                    scaleButton.setAlpha(1f);
                    scaleButton.setClickable(true);
                    flipButton.setAlpha(1f);
                    flipButton.setClickable(true);
                    eraserButton.setAlpha(1f);
                    eraserButton.setClickable(true);
                }

                // Same shortened sticker box as for the RGB strip, sized from the brightness
                // strip's height.
                int height = topSeekbarLayout.getHeight();
                brightLayoutParams = new RelativeLayout.LayoutParams(
                        canvasWidth, canvasHeight - height);
                brightLayoutParams.setMargins(0, 0, 0, height);
                try {
                    if (topSeekbarLayout.getVisibility() == View.VISIBLE) {
                        stickerList.get(selectedIndex).setLayoutParams(
                                brightLayoutParams);
                    } else {
                        stickerList.get(selectedIndex).setLayoutParams(
                                canvasLayoutParams);
                    }
                } catch (Exception ae) {
                    ae.printStackTrace();
                }
                brightSeekbar.setOnProgressChangeListener(progressListener);
            }
        });
        warpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the warp tool on the base image. Radius slider 50 gives warpRadius 50 × 60
                // / 100 + 40 = 70, and zoom out (3) is preselected.
                editMode = warpPanel;
                warpApplied = true;
                warpRadiusSeekbar.setProgress(50);
                warpRadius = warpRadiusSeekbar.getProgress() * (100 - 40) / 100 + 40;
                warpMode = 3;
                try {
                    // Stickers are taken off the canvas during the capture so the warp works on
                    // the background alone, then they are put back.
                    for (TransformImageView vw : stickerList) {
                        canvasLayout.removeView(vw);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bitmap warpBaseBitmap;
                // If the delayed capture has not happened yet, this background also becomes
                // baseBitmap.
                if (needsBaseCapture) {
                    baseBitmap = captureView(canvasLayout);
                    warpBaseBitmap = baseBitmap;
                    needsBaseCapture = false;
                } else {
                    warpBaseBitmap = captureView(canvasLayout);
                }
                try {
                    for (TransformImageView vw : stickerList) {
                        canvasLayout.addView(vw);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Keeps the pre-warp transform for the W undo.
                warpMatrix.set(imageMatrix);
                // One WarpView is built the first time, sized to warpLayout, and later reused with
                // a fresh image.
                if (warpView == null) {
                    warpView = new WarpView(getApplicationContext(),
                            warpBaseBitmap, warpLayout.getWidth(),
                            warpLayout.getHeight());
                } else {
                    warpView.setImage(warpBaseBitmap);
                }
                showLayout.setVisibility(View.INVISIBLE);
                // Swaps the main bar for the warp slider and tool strip. Rotate and undo stay
                // available, and the base image stops taking gestures.
                if (warpApplied) {
                    warpLayout.addView(warpView);
                    warpRadiusSeekbar.setVisibility(View.VISIBLE);
                    rotateButton.setClickable(true);
                    rotateButton.setAlpha(1f);
                    undoButton.setClickable(true);
                    undoButton.setAlpha(1f);
                    otherImage.setOnTouchListener(null);
                    mainBottomLayout.startAnimation(slideDownOut);
                    mainBottomLayout.setVisibility(View.INVISIBLE);
                    warpSeekbarLayout.startAnimation(slideTopIn);
                    warpSeekbarLayout.setVisibility(View.VISIBLE);
                    warpWrapLayout.startAnimation(slideTopIn);
                    warpWrapLayout.setVisibility(View.VISIBLE);
                    warpClockwiseButton.setAlpha(1f);
                    warpAntiClockwiseButton.setAlpha(1f);
                    warpZoomOutButton.setAlpha(0.5f);
                    warpZoomInButton.setAlpha(1f);
                    warpResetButton.setAlpha(1f);

                }

            }
        });
        warpClockwiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each warp button selects its warpMode and dims itself to show the choice,
                // undimming the other four.
                warpMode = 1;
                warpClockwiseButton.setAlpha(0.5f);
                warpAntiClockwiseButton.setAlpha(1f);
                warpZoomOutButton.setAlpha(1f);
                warpZoomInButton.setAlpha(1f);
                warpResetButton.setAlpha(1f);
            }
        });
        warpAntiClockwiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpMode = 2;
                warpClockwiseButton.setAlpha(1f);
                warpAntiClockwiseButton.setAlpha(0.5f);
                warpZoomOutButton.setAlpha(1f);
                warpZoomInButton.setAlpha(1f);
                warpResetButton.setAlpha(1f);
            }
        });
        warpZoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpMode = 3;
                warpClockwiseButton.setAlpha(1f);
                warpAntiClockwiseButton.setAlpha(1f);
                warpZoomOutButton.setAlpha(0.5f);
                warpZoomInButton.setAlpha(1f);
                warpResetButton.setAlpha(1f);
            }
        });
        warpZoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpMode = 4;
                warpClockwiseButton.setAlpha(1f);
                warpAntiClockwiseButton.setAlpha(1f);
                warpZoomOutButton.setAlpha(1f);
                warpZoomInButton.setAlpha(0.5f);
                warpResetButton.setAlpha(1f);
            }
        });
        warpResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpMode = 5;
                warpClockwiseButton.setAlpha(1f);
                warpAntiClockwiseButton.setAlpha(1f);
                warpZoomOutButton.setAlpha(1f);
                warpZoomInButton.setAlpha(1f);
                warpResetButton.setAlpha(0.5f);
            }
        });
        warpDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the warp. The cursor flag is cleared first so the capture of warpLayout
                // is drawn with showCursor false. The warped capture replaces currentImage, the
                // image transform resets, both image views show it, and W is pushed.
                showLayout.setVisibility(View.VISIBLE);
                warpView.showCursor = false;
                warpView.invalidate();
                warpRadiusSeekbar.startAnimation(slideDownOut);
                warpRadiusSeekbar.setVisibility(View.INVISIBLE);
                if (warpApplied) {
                    currentImage = captureView(warpLayout);
                    warpApplied = false;
                }
                // Clearing warpLayout also removes the WarpView; the next warp session adds it
                // back.
                warpLayout.removeAllViews();
                imageMatrix.reset();
                otherImage.setImageBitmap(currentImage);
                otherImage.setImageMatrix(imageMatrix);
                mainImage.setImageBitmap(currentImage);
                undoStack.add("W");
                warpWrapLayout.startAnimation(slideDownOut);
                warpWrapLayout.setVisibility(View.INVISIBLE);
                warpSeekbarLayout.startAnimation(slideDownOut);
                warpSeekbarLayout.setVisibility(View.INVISIBLE);
                mainBottomLayout.startAnimation(slideTopIn);
                mainBottomLayout.setVisibility(View.VISIBLE);
                textButton.setClickable(true);
                itemsButton.setClickable(true);
                rotateButton.setClickable(true);
                textButton.setAlpha(1f);
                itemsButton.setAlpha(1f);
                rotateButton.setAlpha(1f);
                undoButton.setClickable(true);
                undoButton.setAlpha(1f);
                editMode = 0;
            }
        });
        warpRadiusSeekbar
                .setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                    @Override
                    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value,
                                  boolean fromUser) {
                        // Integer arithmetic: progress 55 gives 55 × 60 = 3300, then / 100 = 33,
                        // then + 40 = 73.
                        warpRadius = warpRadiusSeekbar.getProgress() * (100 - 40) / 100 + 40;
                        if (warpView != null) {
                            warpView.invalidate();
                        }
                    }
                });
        // Both confirm buttons, on the still and the animated toolbar, end sticker editing the
        // same way.
        itemYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageEdit();
            }
        });
        // Both reject buttons drop the sticker that was just added.
        itemNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLastSticker();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageEdit();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLastSticker();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo. isUndoing is set first, so any syncColorSeekbars call during the reversal
                // reads the sticker's stored values into the sliders.
                isUndoing = true;
                int size = undoStack.size();
                // With an empty stack, the base image returns to baseBitmap with an identity
                // transform and stops taking gestures.
                if (size <= 0) {
                    imageMatrix.reset();
                    otherImage.setImageBitmap(baseBitmap);
                    otherImage.setImageMatrix(imageMatrix);
                    otherImage.setOnTouchListener(null);
                    undoButton.setAlpha(0.5f);
                    undoButton.setClickable(false);
                    rotateButton.setClickable(true);
                    rotateButton.setAlpha(1f);
                } else {
                    // Peeks at the newest action; it is removed after the switch.
                    String action = undoStack.get(size - 1);
                    int size2 = stickerList.size();
                    switch (action) {
                        case "I":
                            if (size2 > 0) {
                                try {
                                    scaleMode = 0;
                                    if (stickerList.get(size2 - 1).imageSticker) {
                                        // stickerGroup holds the sticker-set group (0 to 8) and
                                        // stickerIndex holds the index within that group.
                                        // addBitmapSticker stores both.
                                        int currentGroupIndex = stickerList.get(size2 - 1).stickerGroup;
                                        int currentStickerIndex = stickerList.get(size2 - 1).stickerIndex;
                                        if (!stickerList.get(size2 - 1).animated && currentGroupIndex != -1) {
                                            if (currentGroupIndex == 0) {
                                                loadStickerSet1(currentStickerIndex);
                                            } else if (currentGroupIndex == 1) {
                                                loadStickerSet2(currentStickerIndex);
                                            } else if (currentGroupIndex == 2) {
                                                loadStickerSet3(currentStickerIndex);
                                            } else if (currentGroupIndex == 3) {
                                                loadStickerSet4(currentStickerIndex);
                                            } else if (currentGroupIndex == 4) {
                                                loadStickerSet5(currentStickerIndex);
                                            } else if (currentGroupIndex == 5) {
                                                loadStickerSet6(currentStickerIndex);
                                            } else if (currentGroupIndex == 6) {
                                                loadStickerSet7(currentStickerIndex);
                                            } else if (currentGroupIndex == 7) {
                                                loadStickerSet8(currentStickerIndex);
                                            } else if (currentGroupIndex == 8) {
                                                loadStickerSet9(currentStickerIndex);
                                            }
                                            syncColorSeekbars();
                                        }
                                        boolean isSelectedSticker = stickerList.get(size2 - 1).animated;
                                        if (!isSelectedSticker) {
                                            editBottomLayout.startAnimation(slideTopIn);
                                            editBottomLayout.setVisibility(View.VISIBLE);
                                            optionsLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            gifBottomLayout.startAnimation(slideTopIn);
                                            gifBottomLayout.setVisibility(View.VISIBLE);
                                            optionsLayout.setVisibility(View.INVISIBLE);
                                        }

                                        mainBottomLayout.startAnimation(slideDownOut);
                                        mainBottomLayout.setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Whatever happened above, the last sticker is refreshed and
                                    // made touchable again.
                                    int size3 = stickerList.size();
                                    if (size3 > 0) {
                                        stickerList.get(size3 - 1).onUpdate();
                                        stickerList.get(size3 - 1).setEnabled(true);
                                        selectedIndex = size3 - 1;
                                    } else {
                                        selectedIndex = 0;
                                    }
                                    showLayout.setVisibility(View.INVISIBLE);
                                }
                            }
                            // isUndoing is cleared so that slider moves write to the sticker
                            // again.
                            isUndoing = false;
                            break;
                        // T removes a text sticker through loadTextSticker and reopens the text
                        // panel with its settings, so confirming creates a new sticker. Any other
                        // last sticker is just re-enabled.
                        case "T":
                            showLayout.setVisibility(View.INVISIBLE);
                            isUndoing = true;
                            if (size2 > 0) {
                                // Text stickers are the ones created without imageSticker being
                                // set. Paint, image and GIF stickers all set it.
                                if (!stickerList.get(size2 - 1).imageSticker) {
                                    editMode = textPanel;
                                    loadTextSticker((StickerView) stickerList.get(size2 - 1));
                                    textLayout.setVisibility(View.VISIBLE);
                                    mainBottomLayout.startAnimation(slideTopIn);
                                    mainBottomLayout.setVisibility(View.VISIBLE);
                                    editBottomLayout.startAnimation(slideDownOut);
                                    editBottomLayout.setVisibility(View.INVISIBLE);
                                    optionsLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    int s = stickerList.size();
                                    stickerList.get(s - 1).setEnabled(true);
                                }
                                int siz = stickerList.size();
                                workingBitmap = null;
                                selectedIndex = siz - 1;
                            }
                            break;
                        // R restores the transform from before the last rotate, taken from
                        // matrixHistory, and the base image stops taking gestures. The last
                        // sticker also restores its own matrix.
                        case "R":
                            rotateButton.setAlpha(1f);
                            rotateButton.setClickable(true);
                            imageMatrix.reset();
                            if (matrixHistory.size() > 0) {
                                UndoSnapshot snap = matrixHistory.get(matrixHistory.size() - 1);
                                imageMatrix.set(snap.matrix);
                                try {
                                    matrixHistory.remove(matrixHistory.size() - 1);
                                } catch (Exception ae) {
                                    ae.printStackTrace();
                                }
                            }
                            otherImage.setImageMatrix(imageMatrix);
                            otherImage.setOnTouchListener(null);
                            if (size2 > 0) {
                                stickerList.get(size2 - 1).restoreMatrix();
                            }
                            isUndoing = false;
                            break;
                        // W brings back the pre-warp look: baseBitmap, with the matrix saved when
                        // warp opened.
                        case "W":
                            currentImage = null;
                            currentImage = baseBitmap;
                            otherImage.setImageBitmap(baseBitmap);
                            imageMatrix.set(warpMatrix);
                            otherImage.setImageMatrix(imageMatrix);
                            mainImage.setImageBitmap(baseBitmap);
                            break;
                        // P removes the last sticker from both the canvas and the list.
                        case "P":
                            if (size2 > 0) {
                                try {
                                    canvasLayout.removeView(stickerList.get(size2 - 1));
                                    canvasLayout.invalidate();
                                    stickerList.remove(size2 - 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    int size1 = stickerList.size();
                                    selectedIndex = size1 - 1;
                                }
                            }
                            isUndoing = false;
                            break;
                        default:
                            break;
                    }
                    if (size > 0) {
                        try {
                            // Pops the handled action. Once the stack is empty, undo is dimmed and
                            // rotate is re-enabled.
                            undoStack.remove(size - 1);
                        } catch (Exception ae) {
                            ae.printStackTrace();
                        }

                    } else {

                        rotateButton.setAlpha(1f);
                        rotateButton.setClickable(true);
                    }
                    if (undoStack.size() <= 0) {
                        undoButton.setAlpha(0.5f);
                        undoButton.setClickable(false);
                        rotateButton.setAlpha(1f);
                        rotateButton.setClickable(true);
                    }
                    System.gc();
                }
            }
        });
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the scale panel for a still sticker; the animated toolbar's button passes
                // 1 instead.
                showScaleOptions(0);
            }
        });
        gifScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScaleOptions(1);
            }
        });
        equalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Equal, horizontal and vertical set scaleMode to 0, 1 and 2 and dim the chosen
                // button.
                scaleMode = 0;
                verticalButton.setAlpha(1f);
                horizontalButton.setAlpha(1f);
                equalButton.setAlpha(0.5f);
                scaleResetButton.setAlpha(1f);
            }
        });
        horizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleMode = 1;
                verticalButton.setAlpha(1f);
                horizontalButton.setAlpha(0.5f);
                equalButton.setAlpha(1f);
                scaleResetButton.setAlpha(1f);
            }
        });
        verticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleMode = 2;
                verticalButton.setAlpha(0.5f);
                horizontalButton.setAlpha(1f);
                equalButton.setAlpha(1f);
                scaleResetButton.setAlpha(1f);
            }
        });
        scaleResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the last sticker's matrix back to scaleMatrix, the copy taken when the
                // panel opened or last closed, and returns to equal scaling.
                int size2 = stickerList.size();
                if (size2 > 0) {
                    stickerList.get(size2 - 1).matrix
                            .set(scaleMatrix);
                    stickerList.get(size2 - 1).setImageMatrix(stickerList.get(size2 - 1).matrix);
                    selectedIndex = size2 - 1;
                } else {
                    selectedIndex = 0;
                }
                verticalButton.setAlpha(1f);
                horizontalButton.setAlpha(1f);
                equalButton.setAlpha(0.5f);
                scaleResetButton.setAlpha(1f);
                scaleMode = 0;
            }
        });
        scaleCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the panel and keeps the sticker's current size: that matrix is copied
                // into scaleMatrix as the new reset point. Back from the panel restores
                // scaleMatrix instead.
                editMode = 0;
                scaleOptionsLayout.startAnimation(slideDownOut);
                scaleOptionsLayout.setVisibility(View.INVISIBLE);
                if (scaleTarget == 0) {
                    editBottomLayout.startAnimation(slideTopIn);
                    editBottomLayout.setVisibility(View.VISIBLE);
                    optionsLayout.setVisibility(View.VISIBLE);
                } else {
                    gifBottomLayout.startAnimation(slideTopIn);
                    gifBottomLayout.setVisibility(View.VISIBLE);
                    optionsLayout.setVisibility(View.INVISIBLE);
                }
                int size = stickerList.size();
                if (size > 0) {
                    scaleMatrix.reset();
                    scaleMatrix.set(stickerList.get(size - 1).matrix);
                    selectedIndex = size - 1;
                } else {
                    selectedIndex = 0;
                }
                scaleMode = 0;
            }
        });
    }

    /**
     * Export entry point. The frame count is the largest getNoOfFrames over all stickers, and at
     * least 1: stickers with 1, 12 and 8 frames give 12.
     */
    private void shareImage() {
        if (saveInProgress) {
            Toast.makeText(this, "Please Wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        saveInProgress = true;
        int totalFrames = 1;
        for (TransformImageView imageView : stickerList) {
            int noOfFrames = imageView.getNoOfFrames();
            if (noOfFrames > totalFrames) {
                totalFrames = noOfFrames;
            }
        }
        Bitmap frameBitmap;
        // For several frames, the stickers are hidden while the canvas is captured, so frameBitmap
        // is the background and buildGif draws the stickers frame by frame. For one frame, the
        // capture already includes the stickers and becomes a PNG.
        if (totalFrames > 1) {
            for (TransformImageView imageView : stickerList)
                imageView.setVisibility(View.INVISIBLE);
            frameBitmap = captureView(canvasLayout);
            for (TransformImageView imageView : stickerList)
                imageView.setVisibility(View.VISIBLE);
        } else {
            frameBitmap = captureView(canvasLayout);
        }
        // Every sticker rewinds, so the GIF starts on each sticker's first frame.
        for (TransformImageView imageView : stickerList)
            imageView.resetFrame();
        // The empty String array is the task's parameter list; buildShareFile does not read it.
        new SaveGifTask(totalFrames, frameBitmap).execute(new String[0]);
    }

    /**
     * Rejects the sticker just added: it is removed from the canvas and the list and its frames
     * are released, the adjustment strips close, and the main bar returns. With undoStack empty,
     * the canvas is cleared back to its first three children.
     */
    private void removeLastSticker() {
        try {
            showLayout.setVisibility(View.VISIBLE);
            int size = stickerList.size();
            if (size > 0) {
                TransformImageView dimg = stickerList.get(size - 1);
                canvasLayout.removeView(dimg);
                dimg.releaseFrames();
                stickerList.remove(size - 1);
                int s = stickerList.size();
                if (s > 0) {
                    selectedIndex = s - 1;
                } else {
                    selectedIndex = 0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (opacityLayout.getVisibility() == View.VISIBLE) {
                opacityLayout.startAnimation(slideDownOut);
                opacityLayout.setVisibility(View.INVISIBLE);
            }
            if (topSeekbarLayout.getVisibility() == View.VISIBLE) {
                topSeekbarLayout.startAnimation(slideDownOut);
                topSeekbarLayout.setVisibility(View.INVISIBLE);
            }
            if (rgbSeekbarLayout.getVisibility() == View.VISIBLE) {
                rgbSeekbarLayout.startAnimation(slideDownOut);
                rgbSeekbarLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ae) {
            ae.printStackTrace();
        }
        optionsLayout.setVisibility(View.INVISIBLE);
        mainBottomLayout.startAnimation(slideTopIn);
        mainBottomLayout.setVisibility(View.VISIBLE);
        if (editBottomLayout.getVisibility() == View.VISIBLE) {
            editBottomLayout.startAnimation(slideDownOut);
            editBottomLayout.setVisibility(View.INVISIBLE);
        }
        if (gifBottomLayout.getVisibility() == View.VISIBLE) {
            gifBottomLayout.startAnimation(slideDownOut);
            gifBottomLayout.setVisibility(View.INVISIBLE);
        }
        stickerAdded = 0;
        rotateButton.setClickable(true);
        rotateButton.setAlpha(1f);
        if (undoStack.size() > 0) {
            undoButton.setAlpha(1f);
            undoButton.setClickable(true);
        } else {
            undoButton.setAlpha(0.5f);
            undoButton.setClickable(false);
            try {
                stickerList.clear();
                undoStack.clear();
            } catch (Exception ae) {
                ae.printStackTrace();
            }
            int childCount = canvasLayout.getChildCount();
            if (childCount > 3) {
                for (int i = childCount - 1; i > 2; i--) {
                    canvasLayout.removeViewAt(i);
                }
            }
        }
        workingBitmap = null;
        scaleMode = -1;
        editMode = 0;
    }

    private void startImageEdit() {
        showLayout.setVisibility(View.VISIBLE);
        undoStack.add("I");
        mainBottomLayout.startAnimation(slideTopIn);
        mainBottomLayout.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.INVISIBLE);
        if (editBottomLayout.getVisibility() == View.VISIBLE) {
            editBottomLayout.startAnimation(slideDownOut);
            editBottomLayout.setVisibility(View.INVISIBLE);
        }
        if (gifBottomLayout.getVisibility() == View.VISIBLE) {
            gifBottomLayout.startAnimation(slideDownOut);
            gifBottomLayout.setVisibility(View.INVISIBLE);
        }
        try {
            if (opacityLayout.getVisibility() == View.VISIBLE) {
                opacityLayout.startAnimation(slideDownOut);
                opacityLayout.setVisibility(View.INVISIBLE);
            }
            if (topSeekbarLayout.getVisibility() == View.VISIBLE) {
                topSeekbarLayout.startAnimation(slideDownOut);
                topSeekbarLayout.setVisibility(View.INVISIBLE);
            }
            if (rgbSeekbarLayout.getVisibility() == View.VISIBLE) {
                rgbSeekbarLayout.startAnimation(slideDownOut);
                rgbSeekbarLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ae) {
            ae.printStackTrace();
        }
        int size = stickerList.size();
        if (size > 0) {
            for (int j = 0; j < size; j++) {
                TransformImageView dimg = stickerList.get(j);
                dimg.setEnabled(false);
            }
            selectedIndex = size - 1;
        } else {
            selectedIndex = 0;
        }
        rotateButton.setClickable(true);
        rotateButton.setAlpha(1f);
        undoButton.setAlpha(1f);
        undoButton.setClickable(true);
        workingBitmap = null;
        scaleMode = -1;
        editMode = 0;
    }

    /**
     * currentImage and baseBitmap end up as the same bitmap object.
     */
    private void captureCanvas() {
        currentImage = baseBitmap = captureView(canvasLayout);
        needsBaseCapture = false;
    }

    /**
     * Defaults for a new text: font 0, no border, no shadow, fully opaque. Slider positions use
     * the inverse scales: × 10 for the border, × 5 for the shadow and 255 for opacity.
     */
    private void resetTextSettings() {
        fontIndex = 0;
        currentTypeface = loadTypeface(fontIndex);
        borderWidth = 0.0f;
        borderGapSeekbar.setProgress((int) (borderWidth * 10));
        shadowWidth = 0.0f;
        shadowGapSeekbar.setProgress((int) (shadowWidth * 5));
        textAlpha = 1.0f;
        textOpacitySeek.setProgress(255);
    }

    /**
     * Mirrors the last sticker if it is colour-adjustable or animated. For colour-adjustable stickers
     * stickerBitmap is mirrored too, so a later filter pass keeps the flip.
     */
    private void flipSticker() {
        opacityOpen = false;
        int size = stickerList.size();
        if (size > 0) {
            selectedIndex = size - 1;
            if (stickerList.get(selectedIndex).imageSticker || stickerList.get(selectedIndex).animated) {
                if (!stickerList.get(selectedIndex).animated) {
                    stickerBitmap = flipBitmap(stickerBitmap);
                }
                stickerList.get(selectedIndex).flipFrames();
            }
        }
    }

    /**
     * target 0 is the still-sticker toolbar and 1 the animated one. The last sticker's matrix is
     * copied to scaleMatrix for reset and back, and the sticker gets full-parent params so a
     * shortened box from another panel does not clip it.
     */
    private void showScaleOptions(int target) {
        scaleTarget = target;
        editMode = scalePanel;

        opacityOpen = false;

        if (opacityLayout.getVisibility() == View.VISIBLE) {
            opacityLayout.startAnimation(slideDownOut);
            opacityLayout.setVisibility(View.INVISIBLE);
        }
        scaleMode = 0;
        int s = stickerList.size();
        if (s > 0) {
            scaleMatrix.reset();
            scaleMatrix
                    .set(stickerList.get(s - 1).matrix);
            stickerList.get(s - 1).setLayoutParams(fullLayoutParams);
            selectedIndex = s - 1;
        } else {
            selectedIndex = 0;
        }
        if (topSeekbarLayout.getVisibility() == View.VISIBLE) {
            try {
                topSeekbarLayout.startAnimation(slideDownOut);
                topSeekbarLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (rgbSeekbarLayout.getVisibility() == View.VISIBLE) {
            try {
                rgbSeekbarLayout.startAnimation(slideDownOut);
                rgbSeekbarLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the toolbar that opened the panel is hidden.
        if (target == 0) {
            if (editBottomLayout.getVisibility() == View.VISIBLE) {
                editBottomLayout.startAnimation(slideDownOut);
                editBottomLayout.setVisibility(View.INVISIBLE);
            }
        } else if (gifBottomLayout.getVisibility() == View.VISIBLE) {
            gifBottomLayout.startAnimation(slideDownOut);
            gifBottomLayout.setVisibility(View.INVISIBLE);
        }
        optionsLayout.setVisibility(View.INVISIBLE);
        scaleOptionsLayout.startAnimation(slideTopIn);
        scaleOptionsLayout.setVisibility(View.VISIBLE);
        // Dims the button for the active scaleMode to mark it.
        if (scaleMode == 0) {
            equalButton.setAlpha(0.5f);
        } else {
            equalButton.setAlpha(1f);
        }
        if (scaleMode == 1) {
            horizontalButton.setAlpha(0.5f);
        } else {
            horizontalButton.setAlpha(1f);
        }
        if (scaleMode == 2) {
            verticalButton.setAlpha(0.5f);
        } else {
            verticalButton.setAlpha(1f);
        }
    }

    /**
     * Moves a text sticker back into the editor. Its stored text, font, colours, widths and alpha
     * become the current settings, and the preview and sliders follow. The sticker then leaves the
     * canvas and the list, so confirming builds a new one.
     */
    private void loadTextSticker(StickerView sticker) {
        customTextView.text = sticker.text;
        fontIndex = sticker.getFontType();
        currentTypeface = loadTypeface(fontIndex);
        textColor = sticker.textColor;
        shadowColor = sticker.getShadowColor();
        borderColor = sticker.getBorderColor();
        borderWidth = sticker.getBorderProgress();
        shadowWidth = sticker.getShadowProgress();
        textAlpha = sticker.getAlpha();
        updateText();
        textOpacitySeek.setProgress((int) (textAlpha * 255));
        borderGapSeekbar.setProgress((int) (borderWidth * 10));
        shadowGapSeekbar.setProgress((int) (shadowWidth * 5));
        try {
            canvasLayout.removeView(sticker);
            stickerList.remove(sticker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a font index to its asset file, 0 to 11 in fontNames order; any other value falls back
     * to the second font. Each call creates a new Typeface from assets.
     */
    private Typeface loadTypeface(int i) {
        Typeface t;
        switch (i) {
            case 0:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/AIKELSO-BL.ttf");
                break;
            case 1:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/ALBERTINO.ttf");
                break;
            case 2:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/ANTIPASTO REGULAR.otf");
                break;
            case 3:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/BERLIN EMAILl SCHADOW.ttf");
                break;
            case 4:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/BRASSL.ttf");
                break;
            case 5:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/CARBONO_PW.ttf");
                break;
            case 6:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/CHELIVES.ttf");
                break;
            case 7:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/FORDSCRIPT.ttf");
                break;
            case 8:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/HAWKEYE.ttf");
                break;
            case 9:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/HOMINIS.ttf");
                break;
            case 10:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/SCIFI2K2.ttf");
                break;
            case 11:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/SCIFI2KU.ttf");
                break;
            default:
                t = Typeface.createFromAsset(getAssets(),
                        "fonts/ALBERTINO.ttf");
                break;

        }
        return t;
    }

    /**
     * Builds a new text entry dialog on each call and keeps it in activeDialog. OK copies
     * non-empty input into the preview, while empty input keeps the previous text. Both buttons
     * dismiss the dialog.
     */
    private void showTextEditDialog() {
        activeDialog = new Dialog(this);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edittext, null);
        activeDialog.setContentView(view);
        activeDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        activeDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        activeDialog.setCancelable(true);
        final EditText edittext = (EditText) activeDialog
                .findViewById(R.id.edittext);
        ImageButton okButton = (ImageButton) activeDialog
                .findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String enteredText = edittext.getText().toString();
                if (enteredText.length() > 0) {
                    customTextView.text = enteredText;
                    updateText();
                }
                activeDialog.dismiss();
            }
        });
        ImageButton closeButton = (ImageButton) activeDialog
                .findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activeDialog.dismiss();
            }
        });
        activeDialog.show();
    }

    private void addBitmapSticker(int stickerIndex, int groupIndex) {
        if (!isAddingSticker) {
            isAddingSticker = true;
            editMode = stickerPanel;
            // Scale and flip share the toolbar equally, with weight 1 each.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT);
            buttonParams.weight = 1.0f;
            scaleButton.setLayoutParams(buttonParams);
            flipButton.setLayoutParams(buttonParams);
            scaleButton.invalidate();
            flipButton.invalidate();
            scaleMode = 0;
            isNewSticker = true;
            StickerView iv = new StickerView(getApplicationContext());
            iv.setImageBitmap(stickerBitmap);
            iv.setEnabled(true);
            // canvasLayoutParams is null until the first layout pass, so a full-parent box is used
            // until then.
            if (canvasLayoutParams != null) {
                iv.setLayoutParams(canvasLayoutParams);
            } else {
                iv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            iv.imageSticker = true;
            iv.stickerIndex = stickerIndex;
            iv.stickerGroup = groupIndex;
            // The view has not been laid out yet, so getWidth() and getHeight() are 0 and the
            // target is the canvas centre itself, for example (540, 800) on a 1080 × 1600 canvas.
            iv.moveTo(canvasLayout.getWidth() / 2 - iv.getWidth() / 2, canvasHeight / 2 - iv.getHeight() / 2);
            int size = stickerList.size();
            if (size > 0) {
                for (int j = 0; j < size; j++) {
                    TransformImageView dimg = stickerList.get(j);
                    dimg.setEnabled(false);

                }
                selectedIndex = size - 1;
            } else {
                selectedIndex = 0;
            }
            canvasLayout.addView(iv);
            stickerList.add(iv);
            // isNewSticker was just set. Unless an undo is under way, the sliders go to neutral
            // and the sticker is filtered with factor 1, offset 0 and full opacity, which leaves
            // its colours as they were.
            syncColorSeekbars();
            if (activeSticker != null) {
                activeSticker.setEnabled(false);
            }
            mainImage.setOnTouchListener(null);
            otherImage.setOnTouchListener(null);
            if (needsBaseCapture) {
                baseBitmap = captureView(canvasLayout);
                needsBaseCapture = false;
            }
            colorButton.setAlpha(1f);
            colorButton.setClickable(true);
            brightButton.setAlpha(1f);
            brightButton.setClickable(true);
            scaleButton.setAlpha(1f);
            scaleButton.setClickable(true);
            flipButton.setAlpha(1f);
            flipButton.setClickable(true);
            eraserButton.setAlpha(1f);
            eraserButton.setClickable(true);
            opacityButton.setAlpha(1f);
            opacityButton.setClickable(true);
            optionsLayout.setVisibility(View.VISIBLE);
            editBottomLayout.startAnimation(slideTopIn);
            editBottomLayout.setVisibility(View.VISIBLE);
            mainBottomLayout.startAnimation(slideDownOut);
            mainBottomLayout.setVisibility(View.INVISIBLE);
            undoButton.setAlpha(1f);
            undoButton.setClickable(true);
            isAddingSticker = false;
            showLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Makes paint undo clickable and opaque again; public, so callers outside this class can use
     * it.
     */
    public void enablePaintUndo() {
        paintUndoButton.setAlpha(1f);
        paintUndoButton.setClickable(true);
    }

    /**
     * Dims paint redo and makes it unclickable.
     */
    public void disablePaintRedo() {
        paintRedoButton.setAlpha(0.5f);
        paintRedoButton.setClickable(false);
    }

    /**
     * Makes paint reset clickable and opaque again.
     */
    public void enablePaintReset() {
        paintResetButton.setAlpha(1f);
        paintResetButton.setClickable(true);
    }

    /**
     * Decodes sticker artwork at half size into stickerBitmap. Only the upper bound of index is
     * checked, and an index past the end leaves stickerBitmap unchanged. The other eight loaders
     * do the same for their own sets.
     */
    void loadStickerSet1(int index) {
        if (index < ListActivity.headIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.headIcons[index].intValue(),
                    decodeOptions);
        }
    }

    private void loadStickerSet2(int index) {
        if (index < ListActivity.eyeIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.eyeIcons[index].intValue(),
                    decodeOptions);
        }
    }

    private void loadStickerSet3(int index) {
        if (index < ListActivity.hairIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.hairIcons[index].intValue(),
                    decodeOptions);
        }
    }

    private void loadStickerSet4(int index) {
        if (index < ListActivity.lipIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.lipIcons[index].intValue(),
                    decodeOptions);
        }
    }

    private void loadStickerSet5(int index) {
        if (index < ListActivity.earIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.earIcons[index].intValue(),
                    decodeOptions);
        }
    }

    private void loadStickerSet6(int index) {
        if (index < ListActivity.maskIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.maskIcons[index].intValue(),
                    decodeOptions);
        }
    }

    private void loadStickerSet7(int index) {
        if (index < ListActivity.specsIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.specsIcons[index].intValue(),
                    decodeOptions);
        }
    }

    private void loadStickerSet8(int index) {
        if (index < ListActivity.capIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.capIcons[index].intValue(),
                    decodeOptions);
        }
    }

    private void loadStickerSet9(int index) {
        if (index < ListActivity.noseIcons.length) {
            stickerBitmap = BitmapFactory.decodeResource(
                    this.getResources(), ListActivity.noseIcons[index].intValue(),
                    decodeOptions);
        }
    }

    /**
     * Keeps the RGB, brightness and opacity sliders and the last sticker's stored values in step,
     * then reapplies the filter. It works in only one direction per call. While undoing it copies
     * the sticker's values into the sliders; otherwise it copies the sliders into the sticker. It
     * does nothing to stickers that are not colour-adjustable (imageSticker set and animated clear).
     */
    private void syncColorSeekbars() {
        int size = stickerList.size();
        if (size > 0) {
            selectedIndex = size - 1;
            TransformImageView sticker = stickerList
                    .get(selectedIndex);
            if (sticker.imageSticker && !sticker.animated) {
                // A freshly added sticker starts from neutral sliders. 128 maps to a channel
                // factor of 128/128 = 1.0, brightness 64 to an offset of 0, and opacity 255 is
                // fully opaque. The flag is cleared so later calls keep the user's values.
                if (isNewSticker) {
                    redSeekbar.setProgress(128);
                    greenSeekbar.setProgress(128);
                    blueSeekbar.setProgress(128);
                    brightSeekbar.setProgress(64);
                    opacitySeekbar.setProgress(255);
                    isNewSticker = false;
                }
                // The sticker's colour fields are read back here so the sliders show what that
                // sticker was last given.
                if (isUndoing) {
                    savedRed = sticker.redFactor;
                    savedGreen = sticker.greenFactor;
                    savedBlue = sticker.blueFactor;
                    brightnessValue = sticker.brightnessOffset;
                    opacitySeekbar.setProgress(sticker.opacity);
                    // Brightness goes back to the slider: stored offsets up to 36 become slider
                    // offset + 64, so 20 gives 84. Larger offsets put the slider at 100 and set
                    // brightnessValue to 100. Channels go back as factor × 128, so 1.25 gives 160.
                    brightSeekbar
                            .setProgress((int) (brightnessValue <= 36 ? brightnessValue + 64
                                    : 100));
                    brightnessValue = (brightnessValue > 36 ? 100
                            : brightnessValue);
                    redSeekbar.setProgress((int) (savedRed * 128));
                    greenSeekbar.setProgress((int) (savedGreen * 128));
                    blueSeekbar.setProgress((int) (savedBlue * 128));

                } else {
                    // Forward direction: slider 84 gives offset 20 and red slider 160 gives factor
                    // 1.25. These values and the opacity slider are stored on the sticker so a
                    // later undo can restore them.
                    brightnessValue = brightSeekbar.getProgress() - 64f;
                    savedRed = redSeekbar.getProgress() / 128f;
                    savedGreen = greenSeekbar.getProgress() / 128f;
                    savedBlue = blueSeekbar.getProgress() / 128f;
                    int opacity = opacitySeekbar.getProgress();
                    sticker.redFactor = savedRed;
                    sticker.greenFactor = savedGreen;
                    sticker.blueFactor = savedBlue;
                    sticker.brightnessOffset = brightnessValue;
                    sticker.opacity = opacity;
                }
                applyColorFilter();
            }
        } else {
            selectedIndex = 0;

        }

    }

    /**
     * Rebuilds the sticker's on-screen bitmap from stickerBitmap. The 4 × 5 colour matrix sets
     * each output channel to its own factor times the input plus brightnessValue and leaves alpha
     * unchanged. With red factor 1.25 and brightness 20, R = 100 becomes 145, and results clamp to
     * 255.
     */
    private void applyColorFilter() {
        workingBitmap = stickerBitmap
                .copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(workingBitmap);

        float[] matrixRGBY = new float[]{savedRed, 0, 0, 0,
                brightnessValue, 0, savedGreen, 0, 0, brightnessValue,
                0, 0, savedBlue, 0, brightnessValue, 0, 0, 0, 1,
                0};
        ColorMatrix cm = new ColorMatrix();
        cm.set(matrixRGBY);
        paint.setColorFilter(new ColorMatrixColorFilter(matrixRGBY));
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(stickerBitmap, new Matrix(), paint);
        // opacity << 24 & ~0xffffff puts the slider value in the alpha byte and zeroes RGB. Under
        // DST_IN, 128 gives 0x80000000 and halves every pixel's alpha, while 255 leaves alpha
        // unchanged.
        canvas.drawColor(opacitySeekbar.getProgress() << 24 & ~0xffffff,
                PorterDuff.Mode.DST_IN);

        // The result goes to the sticker at selectedIndex, which syncColorSeekbars has just set to
        // the last one.
        stickerList.get(selectedIndex).setImageBitmap(workingBitmap);
        System.gc();

    }


    /**
     * Returns a horizontally mirrored copy of src at the same size; src itself is not changed.
     */
    public Bitmap flipBitmap(Bitmap src) {
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        System.gc();
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    /**
     * Eraser brush preview drawn in the brush dialog: a blurred circle, a white radial fade and a
     * red outline. All three are centred and sized from brushRadius and brushFeather.
     */
    class BrushPreviewView extends View {

        private int viewWidth;
        private int viewHeight;
        private Paint strokePaint = new Paint();
        private Paint gradientPaint;
        private Paint blurPaint;

        public BrushPreviewView(Context context) {
            super(context);
            strokePaint.setColor(Color.RED);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3);
            strokePaint.setAntiAlias(true);
            gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gradientPaint.setStyle(Paint.Style.FILL);
            gradientPaint.setStrokeWidth(3);
            gradientPaint.setColor(Color.WHITE);
            blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blurPaint.setStyle(Paint.Style.FILL);
            blurPaint.setColor(0x80FFFFFF);
        }

        /**
         * Sets up the first circle with a black fill and an inner blur of the given radius.
         */
        void setBlurRadius(float radius) {
            blurPaint.setColor(Color.BLACK);
            blurPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER));
        }

        /**
         * The white is solid out to half the radius, half transparent at 80% and clear at the
         * edge. Its centre uses the size stored by the latest onDraw, so onDraw sets viewWidth and
         * viewHeight before calling this.
         */
        void setGradientRadius(float radius) {
            final int[] colors = {Color.WHITE, Color.WHITE, 0x80FFFFFF, 0x00FFFFFF};
            final float[] positions = {0.0f, 0.5f, 0.8f, 1.0f};
            RadialGradient gradient = new RadialGradient(viewWidth / 2, viewHeight / 2, radius,
                    colors, positions, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            viewWidth = canvas.getWidth();
            viewHeight = canvas.getHeight();
            // The circle radius is half the longer side minus 5, scaled by brushRadius percent. A
            // 400 × 300 view at 50 gives (200 - 5) × 0.5 = 97.5.
            float radius = (viewWidth > viewHeight ? (float) (viewWidth / 2 - 5) : viewHeight / 2 - 5)
                    * brushRadius / 100f;
            // Feather widens the fade: gradientRadius = (100 - feather) × radius / 150 + radius.
            // Feather 100 puts the end of the fade at the circle's edge. Feather 50 gives 32.5 +
            // 97.5 = 130, so the circle shows only the inner 75% of the fade. The floor of 1 keeps
            // the gradient radius positive.
            float gradientRadius = (100f - brushFeather) * radius / 150f + radius;
            if (gradientRadius <= 0) {
                gradientRadius = 1.0f;
            }
            blurPaint.setColor(0x80FFFFFF);
            setBlurRadius(radius);

            // Drawn in the order blur, fade, outline, so the outline stays on top.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, blurPaint);
            setGradientRadius(gradientRadius);

            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, gradientPaint);

            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, strokePaint);

        }
    }

    /**
     * Draws v at its measured size into a new ARGB_8888 bitmap. A null view gives null, and so
     * does a size of 0, which makes createBitmap throw; the failure is only logged.
     */
    public static Bitmap captureView(View v) {
        Bitmap screenshot = null;
        try {
            if (v != null) {
                int measuredWidth = v.getMeasuredWidth();
                int measuredHeight = v.getMeasuredHeight();
                screenshot = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(screenshot);
                v.draw(c);
            }
        } catch (Exception e) {
            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
        }
        System.gc();
        return screenshot;
    }


    /**
     * Adds an animated or resource-backed sticker from the picker. It starts paused and begins
     * animating once added, and editMode 16 routes back to finishEditing(1). stickerIndex -1 and
     * group 0 mark it as not coming from the still sets, and the animated toolbar opens instead of
     * the still one.
     */
    void addGifSticker(GifItem gifObject) {
        FrameAnimationView iv = new FrameAnimationView(getApplicationContext());
        if (gifObject.isAnimated()) {
            iv.setImageFrames(gifObject.getFrames());
        } else {
            iv.setImageResourceType(gifObject.getResourceType());
        }
        iv.pause();
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setEnabled(true);
        // The box takes mainImage's current width and height, so the sticker covers the base image
        // area.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mainImage.getWidth(), mainImage.getHeight());
        iv.setLayoutParams(p);
        editMode = 16;
        scaleMode = 0;
        isNewSticker = true;
        iv.setEnabled(true);
        iv.imageSticker = true;
        iv.stickerIndex = -1;
        iv.stickerGroup = 0;

        int size = stickerList.size();
        if (size > 0) {
            for (int j = 0; j < size; j++) {
                TransformImageView dimg = stickerList.get(j);
                dimg.setEnabled(false);

            }
            selectedIndex = size - 1;
        } else {
            selectedIndex = 0;

        }
        canvasLayout.addView(iv);
        canvasLayout.invalidate();
        // Animation starts only after the view is attached to the canvas.
        iv.startAnimation();
        stickerList.add(iv);
        LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        b.weight = 3.0f;
        scaleButton.invalidate();
        flipButton.invalidate();
        syncColorSeekbars();
        if (activeSticker != null) {
            activeSticker.setEnabled(false);
        }
        mainImage.setOnTouchListener(null);
        otherImage.setOnTouchListener(null);
        if (needsBaseCapture) {
            baseBitmap = captureView(canvasLayout);
            needsBaseCapture = false;
        }
        gifBottomLayout.startAnimation(slideTopIn);
        gifBottomLayout.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.INVISIBLE);
        mainBottomLayout.startAnimation(slideDownOut);
        mainBottomLayout.setVisibility(View.INVISIBLE);
        undoButton.setAlpha(1f);
        undoButton.setClickable(true);
        isAddingSticker = false;
        showLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles the sticker picker's result (request 565). grp_pos 0 carries a GifItem, and grp_pos
     * 1 to 9 pick the still sets 0 to 8, so grp_pos 3 calls loadStickerSet3. A missing position
     * leaves -1 and nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 565) {
            Bundle bundle = data.getExtras();
            int groupPosition = bundle.getInt("grp_pos", -1);
            int childPosition = bundle.getInt("sticker_pos", -1);
            if (groupPosition != -1 && childPosition != -1) {
                if (groupPosition == 0) {
                    GifItem gifObject = (GifItem) bundle.getSerializable("gif_obj");
                    if (gifObject != null) {
                        addGifSticker(gifObject);
                    }

                } else {
                    int group = groupPosition - 1;
                    switch (group) {
                        case 0:
                            loadStickerSet1(childPosition);
                            break;
                        case 1:
                            loadStickerSet2(childPosition);
                            break;
                        case 2:
                            loadStickerSet3(childPosition);
                            break;
                        case 3:
                            loadStickerSet4(childPosition);
                            break;
                        case 4:
                            loadStickerSet5(childPosition);
                            break;
                        case 5:
                            loadStickerSet6(childPosition);
                            break;
                        case 6:
                            loadStickerSet7(childPosition);
                            break;
                        case 7:
                            loadStickerSet8(childPosition);
                            break;
                        case 8:
                            loadStickerSet9(childPosition);
                            break;
                        default:
                            break;
                    }
                    addBitmapSticker(childPosition, group);
                }
            }
        }
    }

    /**
     * Back first closes whatever panel editMode names, and only leaves the screen from the main
     * view.
     */
    @Override
    public void onBackPressed() {
        // From the main view, the activity finishes with RESULT_OK and an empty deleted_path extra
        // on the launching intent.
        if (editMode == 0) {
            Intent resultIntent = getIntent();
            resultIntent.putExtra("deleted_path", "");
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else if (editMode == scalePanel) {
            // Back from scale discards the change: the last sticker's matrix goes back to
            // scaleMatrix.
            scaleOptionsLayout.startAnimation(slideDownOut);
            scaleOptionsLayout.setVisibility(View.INVISIBLE);
            if (scaleTarget == 0) {
                editBottomLayout.startAnimation(slideTopIn);
                editBottomLayout.setVisibility(View.VISIBLE);
                optionsLayout.setVisibility(View.VISIBLE);
            } else {
                gifBottomLayout.startAnimation(slideTopIn);
                gifBottomLayout.setVisibility(View.VISIBLE);
                optionsLayout.setVisibility(View.INVISIBLE);
            }
            scaleMode = 0;
            int size = stickerList.size();
            if (size > 0) {
                stickerList.get(size - 1).setImageMatrix(scaleMatrix);
                stickerList.get(size - 1).invalidate();
                selectedIndex = size - 1;
            } else {
                selectedIndex = 0;
            }
            editMode = 0;

        } else if (editMode == warpPanel) {
            // Back from warp discards it: the warp view is removed, the image transform resets,
            // and the stickers are added to the canvas again, each add in its own try.
            showLayout.setVisibility(View.VISIBLE);
            warpApplied = false;
            if (warpRadiusSeekbar.getVisibility() == View.VISIBLE) {
                warpRadiusSeekbar.startAnimation(slideDownOut);
                warpRadiusSeekbar.setVisibility(View.INVISIBLE);
            }
            warpLayout.removeAllViews();
            imageMatrix.reset();
            warpWrapLayout.startAnimation(slideDownOut);
            warpWrapLayout.setVisibility(View.INVISIBLE);
            warpSeekbarLayout.startAnimation(slideDownOut);
            warpSeekbarLayout.setVisibility(View.INVISIBLE);
            mainBottomLayout.startAnimation(slideTopIn);
            mainBottomLayout.setVisibility(View.VISIBLE);
            int size = stickerList.size();
            for (int i = 0; i < size; i++) {
                try {
                    canvasLayout.addView(stickerList.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            textButton.setClickable(true);
            itemsButton.setClickable(true);
            rotateButton.setClickable(true);
            textButton.setAlpha(1f);
            itemsButton.setAlpha(1f);
            rotateButton.setAlpha(1f);
            if (undoStack.size() <= 0) {
                undoButton.setClickable(false);
                undoButton.setAlpha(0.5f);
            } else {
                undoButton.setClickable(true);
                undoButton.setAlpha(1f);
            }
            editMode = 0;

        } else if (editMode == stickerPanel) {
            // Back from a new sticker's toolbar removes that sticker. Mode 0 is the still toolbar
            // and 1 the animated one.
            finishEditing(0);
        } else if (editMode == 16) {
            finishEditing(1);
        } else if (editMode == textPanel) {
            // Back from the text panel removes the last sticker from the canvas and the list, then
            // closes the panel.
            showLayout.setVisibility(View.VISIBLE);
            scaleMode = -1;
            try {
                int size2 = stickerList.size();
                if (size2 > 0) {
                    canvasLayout.removeView(stickerList.remove(size2 - 1));
                    int s = stickerList.size();
                    if (s > 0) {
                        selectedIndex = s - 1;
                    } else {
                        selectedIndex = 0;
                    }
                }
            } catch (Exception ae) {
                ae.printStackTrace();
            }

            isUndoing = false;
            int size = stickerList.size();
            if (size > 0) {
                selectedIndex = size - 1;
                try {
                    stickerList.get(selectedIndex).setEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                selectedIndex = 0;
            }
            mainBottomLayout.startAnimation(slideTopIn);
            mainBottomLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.INVISIBLE);
            stickerAdded = 0;

            if (undoStack.size() > 0) {
                undoButton.setAlpha(1f);
                undoButton.setClickable(true);
            } else {
                undoButton.setAlpha(0.5f);
                undoButton.setClickable(false);
            }
            rotateButton.setClickable(true);
            rotateButton.setAlpha(1f);
            workingBitmap = null;
            editMode = 0;
        } else if (editMode == eraserPanel) {
            // Back from the eraser throws the erasure away: the eraser view goes and the untouched
            // sticker is shown again.
            editMode = stickerPanel;
            try {
                eraserLayout.removeView(eraserView);
            } catch (Exception ae) {
                ae.printStackTrace();
            }
            int size = stickerList.size();
            if (size > 0) {
                selectedIndex = size - 1;
            } else {
                selectedIndex = 0;
            }
            try {
                stickerList.get(selectedIndex).setVisibility(
                        View.VISIBLE);
            } catch (Exception ae) {
                ae.printStackTrace();
            }

            if (eraseLayout.getVisibility() == View.VISIBLE) {
                eraseLayout.startAnimation(slideDownOut);
                eraseLayout.setVisibility(View.INVISIBLE);
            }
            if (opacitySeekbar.getVisibility() == View.INVISIBLE) {
                opacitySeekbar.setVisibility(View.VISIBLE);
            }
            if (brightSeekbar.getVisibility() == View.INVISIBLE) {
                brightSeekbar.setVisibility(View.VISIBLE);
            }
            if (blueSeekbar.getVisibility() == View.INVISIBLE) {
                blueSeekbar.setVisibility(View.VISIBLE);
            }
            if (greenSeekbar.getVisibility() == View.INVISIBLE) {
                greenSeekbar.setVisibility(View.VISIBLE);
            }
            if (redSeekbar.getVisibility() == View.INVISIBLE) {
                redSeekbar.setVisibility(View.VISIBLE);
            }
            editBottomLayout.startAnimation(slideTopIn);
            editBottomLayout.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
            try {
                canvasLayout.removeView(eraserLayout);
            } catch (Exception ae) {
                ae.printStackTrace();
            }

        } else if (editMode == paintPanel) {
            // Back from paint drops the paint view and all strokes without adding anything.
            showLayout.setVisibility(View.VISIBLE);
            paintLayout.removeAllViews();
            paintView = null;
            DrawView.paths.clear();
            DrawView.undonePaths.clear();
            paintOptions.startAnimation(slideDownOut);
            paintOptions.setVisibility(View.INVISIBLE);
            paintLayout.setVisibility(View.INVISIBLE);
            mainBottomLayout.setVisibility(View.VISIBLE);
            mainBottomLayout.startAnimation(slideTopIn);
            if (paintSizeLayout.getVisibility() == View.VISIBLE) {
                paintSizeLayout.startAnimation(slideDownOut);
                paintSizeLayout.setVisibility(View.INVISIBLE);
            }
            if (paintOpacityLayout.getVisibility() == View.VISIBLE) {
                paintOpacityLayout.startAnimation(slideDownOut);
                paintOpacityLayout.setVisibility(View.INVISIBLE);
            }
            editMode = 0;
        } else if (editMode == opacityPanel) {
            // Back from the opacity, brightness or RGB strip closes the strip, gives the sticker
            // its full box back and re-enables the other tools, staying in the sticker toolbar.
            opacityOpen = false;
            opacityLayout.startAnimation(slideDownOut);
            opacityLayout.setVisibility(View.INVISIBLE);
            try {
                stickerList.get(selectedIndex).setLayoutParams(
                        canvasLayoutParams);
            } catch (Exception ae) {
                ae.printStackTrace();
            }

            colorButton.setAlpha(1f);
            colorButton.setClickable(true);
            brightButton.setAlpha(1f);
            brightButton.setClickable(true);
            scaleButton.setAlpha(1f);
            scaleButton.setClickable(true);
            flipButton.setAlpha(1f);
            flipButton.setClickable(true);
            eraserButton.setAlpha(1f);
            eraserButton.setClickable(true);
            optionsLayout.setVisibility(View.VISIBLE);
            editMode = stickerPanel;
        } else if (editMode == brightnessPanel) {
            brightOpen = false;
            topSeekbarLayout.startAnimation(slideDownOut);
            topSeekbarLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
            try {
                stickerList.get(selectedIndex).setLayoutParams(
                        canvasLayoutParams);
            } catch (Exception ae) {
                ae.printStackTrace();
            }
            opacityButton.setAlpha(1f);
            opacityButton.setClickable(true);
            colorButton.setAlpha(1f);
            colorButton.setClickable(true);
            scaleButton.setAlpha(1f);
            scaleButton.setClickable(true);
            flipButton.setAlpha(1f);
            flipButton.setClickable(true);
            eraserButton.setAlpha(1f);
            eraserButton.setClickable(true);
            editMode = stickerPanel;
        } else if (editMode == rgbPanel) {
            rgbOpen = false;
            if (rgbSeekbarLayout.getVisibility() == View.VISIBLE) {
                rgbSeekbarLayout.startAnimation(slideDownOut);
                rgbSeekbarLayout.setVisibility(View.INVISIBLE);
            }
            optionsLayout.setVisibility(View.VISIBLE);
            opacityButton.setAlpha(1f);
            opacityButton.setClickable(true);
            brightButton.setAlpha(1f);
            brightButton.setClickable(true);
            scaleButton.setAlpha(1f);
            scaleButton.setClickable(true);
            flipButton.setAlpha(1f);
            flipButton.setClickable(true);
            eraserButton.setAlpha(1f);
            eraserButton.setClickable(true);
            editMode = stickerPanel;
        } else if (editMode == paintOpacityPanel) {
            // Sub-panels step back one level: the paint strips return to paintPanel, and text
            // strips 12 to 15 return to textPanel.
            if (paintOpacityLayout.getVisibility() == View.VISIBLE) {
                paintOpacityLayout.startAnimation(slideDownOut);
                paintOpacityLayout.setVisibility(View.INVISIBLE);
            }
            editMode = paintPanel;
        } else if (editMode == paintSizePanel) {
            if (paintSizeLayout.getVisibility() == View.VISIBLE) {
                paintSizeLayout.startAnimation(slideDownOut);
                paintSizeLayout.setVisibility(View.INVISIBLE);
            }
            editMode = paintPanel;
        } else if (editMode == 12) {
            if (fontLayout.getVisibility() == View.VISIBLE) {
                fontLayout.startAnimation(slideDownOut);
                fontLayout.setVisibility(View.INVISIBLE);
            }
            editMode = textPanel;
        } else if (editMode == 14) {
            if (shadowLayout.getVisibility() == View.VISIBLE) {
                shadowLayout.startAnimation(slideDownOut);
                shadowLayout.setVisibility(View.INVISIBLE);
            }
            editMode = textPanel;
        } else if (editMode == 13) {
            if (borderLayout.getVisibility() == View.VISIBLE) {
                borderLayout.startAnimation(slideDownOut);
                borderLayout.setVisibility(View.INVISIBLE);
            }
            editMode = textPanel;
        } else if (editMode == 15) {
            if (textOpacityLayout.getVisibility() == View.VISIBLE) {
                textOpacityLayout.startAnimation(slideDownOut);
                textOpacityLayout.setVisibility(View.INVISIBLE);
            }
            editMode = textPanel;
        }
        System.gc();
    }

    /**
     * Removes the last sticker, closes the adjustment strips and returns to the main bar. mode
     * picks which toolbar to hide: 0 still, 1 animated.
     */
    private void finishEditing(int mode) {
        showLayout.setVisibility(View.VISIBLE);
        try {
            int size = stickerList.size();
            if (size > 0) {
                canvasLayout.removeView(stickerList.remove(size - 1));
                int s = stickerList.size();
                if (s > 0) {
                    selectedIndex = s - 1;
                } else {
                    selectedIndex = 0;
                }
            }
        } catch (Exception ae) {
            ae.printStackTrace();
        }

        try {
            if (opacityLayout.getVisibility() == View.VISIBLE) {
                opacityLayout.startAnimation(slideDownOut);
                opacityLayout.setVisibility(View.INVISIBLE);
            }
            if (topSeekbarLayout.getVisibility() == View.VISIBLE) {
                topSeekbarLayout.startAnimation(slideDownOut);
                topSeekbarLayout.setVisibility(View.INVISIBLE);
            }
            if (rgbSeekbarLayout.getVisibility() == View.VISIBLE) {
                rgbSeekbarLayout.startAnimation(slideDownOut);
                rgbSeekbarLayout.setVisibility(View.GONE);
            }
        } catch (Exception ae) {
            ae.printStackTrace();
        }

        if (mainBottomLayout.getVisibility() == View.INVISIBLE) {
            mainBottomLayout.startAnimation(slideTopIn);
            mainBottomLayout.setVisibility(View.VISIBLE);
        }
        if (mode == 0) {
            if (editBottomLayout.getVisibility() == View.VISIBLE) {
                editBottomLayout.startAnimation(slideDownOut);
                editBottomLayout.setVisibility(View.INVISIBLE);
            }
            optionsLayout.setVisibility(View.INVISIBLE);
        } else {
            if (gifBottomLayout.getVisibility() == View.VISIBLE) {
                gifBottomLayout.startAnimation(slideDownOut);
                gifBottomLayout.setVisibility(View.INVISIBLE);
            }
            optionsLayout.setVisibility(View.INVISIBLE);
        }
        stickerAdded = 0;
        rotateButton.setClickable(true);
        rotateButton.setAlpha(1f);
        if (undoStack.size() > 0) {
            undoButton.setAlpha(1f);
            undoButton.setClickable(true);
        } else {
            undoButton.setAlpha(0.5f);
            undoButton.setClickable(false);
        }
        workingBitmap = null;
        editMode = 0;


    }


    /**
     * Gesture handler for the base image views. Every event goes to every sticker first. Then one
     * finger drags the touched view and two fingers scale and rotate it, each time rebuilding
     * imageMatrix from the matrix saved at the start of the gesture.
     */
    public class StickerTouchListener implements View.OnTouchListener {
        /**
         * 0 idle, 1 one-finger drag, 2 two-finger pinch and turn.
         */
        int touchMode = 0;
        float oldAngle = 0f;
        PointF startPoint = new PointF();
        PointF midPoint = new PointF();
        float oldDistance = 1f;
        /**
         * Non-null only while a two-finger gesture is under way. Its four coordinates are stored,
         * but only its presence is checked.
         */
        float[] oldPointers = null;
        float newRot = 0f;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int stickerSize2 = stickerList.size();
            if (stickerSize2 > 0) {
                // Each sticker receives the event before the base image reacts, and selectedIndex
                // is set to the last sticker.
                for (int index = 0; index < stickerSize2; index++) {
                    stickerList.get(index).onTouchEvent(
                            event);
                }
                selectedIndex = stickerSize2 - 1;
            } else {
                selectedIndex = 0;
            }
            ImageView imageView = (ImageView) view;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A first touch saves the current matrix. Every move rebuilds from it, so
                    // small errors do not build up.
                    savedMatrix.set(imageMatrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                    oldPointers = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        imageMatrix.set(savedMatrix);
                        // The drag offset is measured from the first touch: starting at (100, 100)
                        // with the finger now at (160, 80) moves the image by (60, -20).
                        imageMatrix.postTranslate(event.getX()
                                - startPoint.x, event.getY()
                                - startPoint.y);
                        break;
                    }
                    if (touchMode == 2
                            && event.getPointerCount() == 2) {
                        float newDistance = getSpacing(event);
                        imageMatrix.set(savedMatrix);
                        // Scale is the current finger spacing over the spacing at the second
                        // touch, applied around the starting midpoint: 200 px growing to 300 px
                        // gives 1.5. A spacing of 10 px or less applies no scale.
                        if (newDistance > 10f) {
                            float scales = newDistance / oldDistance;
                            if (scaleMode == 0) {
                                imageMatrix.postScale(scales, scales,
                                        midPoint.x, midPoint.y);
                            } else if (scaleMode == 1) {
                                imageMatrix.postScale(scales, 1,
                                        midPoint.x, midPoint.y);
                            } else if (scaleMode == 2) {
                                imageMatrix.postScale(1, scales,
                                        midPoint.x, midPoint.y);
                            }
                        }
                        // Rotation is the change in finger angle since the second touch, turned
                        // about the view's centre rather than the finger midpoint.
                        if (oldPointers != null) {
                            newRot = getAngle(event);
                            float degree = newRot - oldAngle;
                            imageMatrix
                                    .postRotate(
                                            degree,
                                            imageView.getMeasuredWidth() / 2,
                                            imageView.getMeasuredHeight() / 2);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger restarts the gesture from the current matrix and records
                    // spacing, midpoint and angle as the baselines.
                    oldDistance = getSpacing(event);
                    savedMatrix.set(imageMatrix);
                    midPoint(midPoint, event);
                    touchMode = 2;
                    oldPointers = new float[4];
                    oldPointers[0] = event.getX(0);
                    oldPointers[1] = event.getX(1);
                    oldPointers[2] = event.getY(0);
                    oldPointers[3] = event.getY(1);
                    oldAngle = getAngle(event);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either finger ends the gesture; the remaining finger does nothing
                    // until a new first touch.
                    touchMode = 0;
                    oldPointers = null;
                    break;
                default:
                    break;
            }
            // The touched view gets the rebuilt matrix after every event, including events that
            // change nothing.
            imageView.setImageMatrix(imageMatrix);
            return true;
        }

        /**
         * Angle of the line from the second pointer to the first, in degrees from -180 to 180.
         * Crossing that boundary turns a change like 170 to -170 into -340, which is the same turn
         * as +20.
         */
        private float getAngle(MotionEvent event) {
            double delta_x = (event.getX(0) - event.getX(1));
            double delta_y = (event.getY(0) - event.getY(1));
            double radians = Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(radians);
        }

        /**
         * Straight-line distance between the first two pointers.
         */
        private float getSpacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        private void midPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

    /**
     * Export worker. onPreExecute sets the progress maximum to the frame count, doInBackground
     * writes the GIF or PNG and returns its path, and onPostExecute opens the share screen with
     * it.
     */
    class SaveGifTask extends AsyncTask {
        final int frameCount;
        private final Bitmap frameBitmap;

        @Override
        protected Object doInBackground(Object[] params) {
            return buildShareFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            shareFile((String) result);
        }

        SaveGifTask(int frameCount, Bitmap baseBitmap) {
            this.frameCount = frameCount;
            this.frameBitmap = baseBitmap;

        }

        @Override
        protected void onPreExecute() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editMode = 0;
                    circleProgress.setMax(frameCount);
                    circleProgress.setProgress(0);
                }
            });
        }

        /**
         * With more than one frame, the saving overlay shows and a GIF is encoded. With one frame,
         * the capture is saved as a PNG. Any failure returns null.
         */
        protected String buildShareFile(String... params) {
            String shareImagePath = null;

            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                if (frameCount > 1) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            savingLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    // buildGif runs on this worker thread, and its progress updates go through
                    // runOnUiThread.
                    shareImagePath = buildGif(frameCount, frameBitmap);


                    shareIntent.setType("image/gif");

                } else if (frameBitmap != null) {
                    shareImagePath = saveTempPng(frameBitmap);

                    try {
                        shareIntent.setType("image/png");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return shareImagePath;
        }

        /**
         * Clears the export guard and hides the overlay in all cases. Only a non-null path opens
         * ShareActivity, with isPng set for paths ending in png.
         */
        protected void shareFile(String filePath) {
            saveInProgress = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    savingLayout.setVisibility(View.INVISIBLE);
                }
            });

            if (filePath != null) {
                Intent shareIntent = new Intent(getApplicationContext(),
                        ShareActivity.class);
                shareIntent.putExtra("share_path", filePath);
                if (filePath.endsWith("png")) {
                    shareIntent.putExtra("isPng", true);
                }
                startActivity(shareIntent);
            }
        }


    }

    /**
     * Writes result as a PNG into a fixed folder on external storage, replacing any earlier
     * temp.png, and returns its absolute path, or null if anything fails. PNG is lossless, so the
     * quality value 100 has no effect.
     */
    protected String saveTempPng(Bitmap result) {
        String imagePath = null;
        try {
            File destDir = new File(Environment.getExternalStorageDirectory()
                    .toString() + "/Funny Photo Editor Video");
            destDir.mkdirs();

            File file1 = new File(destDir, "temp.png");
            if (file1.exists()) {
                file1.delete();
            }
            try {
                FileOutputStream out = new FileOutputStream(file1);
                result.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                imagePath = file1.getAbsolutePath();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen, for example from sharing, allows a new export.
        saveInProgress = false;
    }


    /**
     * Encodes noOfFrames frames into memory, writes them to temp.gif and returns its path or null.
     * Each frame is a canvas-sized black bitmap with frameBitmap on top and the current frame of
     * each sticker over that. setDelay(20) sets the time per frame.
     */
    private String buildGif(int noOfFrames, Bitmap frameBitmap) {
        long startTime = System.currentTimeMillis();
        gifPath = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setQuality(100);
        encoder.setRepeat(0);
        encoder.setDelay(20);
        encoder.start(bos);

        Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainPaint.setDither(true);
        mainPaint.setAntiAlias(true);
        for (int n = 0; n < noOfFrames && isAlive; n++) {
            Bitmap b = Bitmap.createBitmap(
                    exportWidth,
                    exportHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.BLACK);
            if (frameBitmap != null) {
                c.drawBitmap(frameBitmap, 0.0f, 0.0f, mainPaint);
            }
            // Only stickers whose isPaused() returns true add a frame. Each is drawn with its
            // on-screen image matrix, so position, scale and rotation carry over.
            // A copy, since the UI thread may add or remove stickers meanwhile.
            for (TransformImageView im : new ArrayList<>(stickerList)) {
                if (im.isPaused()) {
                    Bitmap frame = im.getNext();
                    if (frame != null) {
                        c.drawBitmap(frame, im.getImageMatrix(), mainPaint);
                    }
                }
            }
            // Frames are stored at 75% size, so a 1080 × 1600 canvas gives 810 × 1200.
            encoder.addFrame(Bitmap.createScaledBitmap(b, (int) (exportWidth * 75 / 100f), (int) (exportHeight * 75 / 100f), true));
            try {
                b.recycle();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int frameNo = n;
            // Progress counts frames from 1, so the last update equals the maximum set in
            // onPreExecute.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    circleProgress.setProgress(frameNo + 1);
                }
            });

        }
        encoder.finish();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println(System.currentTimeMillis() + " " + startTime);
            }
        });
        // If the screen closed during the loop, no file is written.
        if (!isAlive) {
            return null;
        }
        byte[] byteArray = bos.toByteArray();
        try {
            // Always overwrites the same temp.gif. The folder exists here: animated stickers are
            // downloaded sets, which the download screen keeps in its .gifs subfolder.
            File saveFile = new File(Environment.getExternalStorageDirectory() + "/Funny Photo Editor Video/temp.gif");
            if (saveFile.exists()) {
                saveFile.delete();
            }
            try (FileOutputStream outputStream = new FileOutputStream(saveFile)) {
                outputStream.write(byteArray);
                gifPath = saveFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gifPath;
    }

    /**
     * When a rationale is due for any of the three permissions, an explanation dialog is shown first.
     * Otherwise the two storage permissions are requested straight away with request code 0.
     */
    private void showPermissionDialog() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Not now only shows a toast and dismisses the dialog; continue dismisses it and posts
            // the request again.
            activeDialog = new Dialog(this);
            activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activeDialog.setContentView(R.layout.permissions_dialog);
            TextView notNow = (TextView) activeDialog.findViewById(R.id.notnow);
            TextView dialogText = (TextView) activeDialog.findViewById(R.id.dialogtext);
            dialogText.setText("To Save Images and Animations on your device, allow Funny Photo Editor Video to Access photos");
            TextView cont = (TextView) activeDialog.findViewById(R.id.continue1);
            notNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(MainActivity.this, "Sorry.. Images cannot be Saved, please allow storage permission in app settings, to save images", Toast.LENGTH_LONG).show();
                    activeDialog.dismiss();
                }
            });
            cont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activeDialog.dismiss();
                    } finally {
                        // The finally block makes sure the request is posted even if dismiss
                        // throws.
                        handler.postDelayed(permissionRetry, 100);
                    }
                }
            });
            activeDialog.show();


        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    /**
     * Request code 0 covers the storage pair. Both granted resumes the export. Both denied shows a
     * toast or a BackgroundHolder dialog, depending on whether a rationale is due. Mixed results do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                shareImage();


            } else if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                // When neither storage permission has a rationale due after both were denied, a
                // BackgroundHolder notice chosen by permissionAction opens. Otherwise a toast
                // explains that nothing can be saved.
                boolean canGoNext;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    canGoNext = false;
                } else {
                    canGoNext = true;
                }

                if (!canGoNext) {
                    Toast.makeText(MainActivity.this, "Sorry.. Images cannot be saved, please allow storage permission in app settings, to save images", Toast.LENGTH_LONG).show();
                } else {
                    if (permissionAction == 1) {
                        BackgroundHolder.openNotice(this, BackgroundHolder.NOTICE_STORAGE);
                    } else if (permissionAction == 0) {
                        BackgroundHolder.openNotice(this, BackgroundHolder.NOTICE_SAVE);
                    }

                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running GIF loop.
        isAlive = false;
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        // For source 2, the input file at imagePath is passed to FileUtils.deleteFile when the
        // screen closes.
        if (sourceType == 2 && imagePath != null) {
            FileUtils.deleteFile(imagePath);
        }
        System.gc();
    }

    /**
     * Holds one saved copy of imageMatrix. Matrix.set copies the values, so later changes to
     * imageMatrix do not affect it.
     */
    class UndoSnapshot {
        Matrix matrix = new Matrix();
    }

}
