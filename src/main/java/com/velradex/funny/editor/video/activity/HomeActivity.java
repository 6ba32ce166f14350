/*
 * Home screen. onCreate sets up an interstitial ad and an 80-second timer, starts a 2-second
 * splash thread, wires the buttons, and, once storage permission is confirmed, runs
 * loadGalleryImages. That task scans DCIM, then the whole storage root if needed, for up to six
 * photos, and then calls loadCreations, which shows up to four saved gifs and pngs from the app's
 * output folder. Results from child activities use request codes 54, 345, 1 and 40 to reload
 * creations, open the editor, or finish. Permission requests use code 0 for storage and 6565 for
 * camera, and permissionType picks the dialog text and what happens after a grant.
 */
package com.velradex.funny.editor.video.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velradex.funny.editor.video.BackgroundHolder;
import com.velradex.funny.editor.video.CreationDisplay;
import com.velradex.funny.editor.video.CustomText;
import com.velradex.funny.editor.video.MainActivity;
import com.velradex.funny.editor.video.R;
import com.velradex.funny.editor.video.ShareActivity;
import com.velradex.funny.editor.video.adapter.CreationGridAdapter;
import com.velradex.funny.editor.video.adapter.HomeImageAdapter;
import com.velradex.funny.editor.video.exitpage.AdLoader;
import com.velradex.funny.editor.video.exitpage.ExitActivity;
import com.velradex.funny.editor.video.model.CreationItem;
import com.velradex.funny.editor.video.model.ImageItem;
import com.velradex.funny.editor.video.model.MyGridView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import pl.droidsonroids.gif.GifDrawable;

@SuppressWarnings("deprecation")
public class HomeActivity extends AppCompatActivity {

	/**
	 * Static, so the instance is reached through the class. Each onCreate replaces it, and its
	 * listener reloads it after every close.
	 */
	public static InterstitialAd interstitialAd;
	public static CountDownTimer interstitialTimer;
	/**
	 * Rebuilt before every load, on the first load, after each close and after each failure.
	 */
	AdRequest adRequest;
	private GridView creationsGrid;
	private MyGridView cameraImagesGrid;
	private HomeImageAdapter imageAdapter;
	private LinearLayout splashLayout;
	private TextView permissionText, permissionText1;
	private TextView noImagesText;
	/**
	 * Written by the background part of loadCreations when more than four creation files exist.
	 * The creations grid click handler reads it to decide whether the fourth tile opens the full
	 * list.
	 */
	public boolean hasMoreCreations = false;
	/**
	 * Set to true when a gallery or creations load finishes, or when permission is denied. onPause
	 * resets it.
	 */
	public boolean loadingDone = false;
	/**
	 * Only the splash thread sets this to true, and onPause sets it back to false. hideSplash does
	 * nothing while it is false.
	 */
	public boolean splashTimeElapsed = false;
	/**
	 * The same list object is handed to HomeImageAdapter in onCreate. After that it is only
	 * cleared and refilled in place, so the adapter always sees the current contents.
	 */
	ArrayList<ImageItem> galleryImages = new ArrayList<ImageItem>();
	/**
	 * stopScanning is set only during a pass with isScanning false, which is the DCIM pass.
	 * Nothing shown resets it. Once it is set, later scanFolder calls return at once, and later
	 * loads reuse foundFiles as already gathered.
	 */
	private boolean isScanning, stopScanning;
	/**
	 * Checks only that an active network exists. It does not test whether that network actually
	 * reaches the internet.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null;
	}
	/**
	 * Never cleared, so each scan adds to what earlier scans found. scanFolder skips files already
	 * here, so the root pass does not re-add the DCIM files.
	 */
	ArrayList<File> foundFiles = new ArrayList<File>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized first, and the app id is set right after from a string resource.
		FacebookSdk.sdkInitialize(getApplicationContext());
		FacebookSdk.setApplicationId( getString(R.string.fb_app_id));
		// Created on the main thread. The permission dialog uses it to post the actual permission
		// request 100 ms after the dialog closes.
		handler = new Handler();
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		// Runs for 80 seconds with 50 ms ticks. adTimerFinished stays false until it ends, and the
		// timer restarts each time an ad is closed (onAdClosed).
		interstitialTimer = new CountDownTimer(80000, 50) {
			@Override
			public void onTick(long millisUntilFinished) {
				adTimerFinished=false;

			}
			@Override
			public void onFinish() {
				adTimerFinished=true;
			}
		};
		// The request registers a test device id before it is built.
		adRequest = new AdRequest.Builder().addTestDevice("CCCFFF8D69DD3B6BDBC7FB0AF4C8BE96").build();
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(this.getResources().getString(R.string.wall_id));
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}
			@Override
			public void onAdClosed() {
				// Counts closed interstitials for the whole process, since the field is static.
				// The timer restarts and a fresh ad is requested at once.
				adShownCount++;
				interstitialTimer.start();
				adRequest = new AdRequest.Builder().addTestDevice("CCCFFF8D69DD3B6BDBC7FB0AF4C8BE96").build();
				interstitialAd.loadAd(adRequest);
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Retries immediately after each failure as long as some network is active. With
				// no network, the failure is left as it is.
				if (isNetworkConnected()) {
					adRequest = new AdRequest.Builder().addTestDevice("CCCFFF8D69DD3B6BDBC7FB0AF4C8BE96").build();
					interstitialAd.loadAd(adRequest);
				}
			}
		});

		// Runtime permissions apply from API 23. Below that, storage access is assumed and the
		// gallery loads directly.
		if (Build.VERSION.SDK_INT >= 23) {
			BackgroundHolder.runtimePermissions = true;
		} else {
			BackgroundHolder.runtimePermissions = false;
		}

		// Shared static typeface, loaded once here from assets.
		CustomText.typeface =	Typeface.createFromAsset(getAssets(),"fonts/tahoma.ttf");

		// Sizes four thumbnails per row and leaves 28 px for spacing. For example, a 1080 px wide
		// screen gives (1080 - 28) / 4 = 263.
		BackgroundHolder.thumbSize = (getResources().getDisplayMetrics().widthPixels - 28) / 4;

		splashLayout = (LinearLayout) findViewById(R.id.splash);
		permissionText1 = (TextView) findViewById(R.id.add_permission1);
		permissionText = (TextView) findViewById(R.id.add_permission);

		ImageView demoGIF = (ImageView) findViewById(R.id.logo);
		if (demoGIF != null) {
			demoGIF.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		// Runs off the UI thread so the 2-second wait does not block it, then posts hideSplash
		// back to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Must be set before hideSplash is posted, otherwise hideSplash would ignore the
				// call.
				splashTimeElapsed = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideSplash();
					}
				});
			}
		}).start();

		Button fb = (Button) findViewById(R.id.fb_like_us);
		if (fb != null) {
			fb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = HomeActivity.createFacebookIntent(getApplicationContext());
					startActivity(intent);
				}
			});
		}

		noImagesText = (TextView) findViewById(R.id.no_images);
		creationsGrid = (GridView) findViewById(R.id.creation_images);
		creationsGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When the grid holds exactly four tiles and more files exist, the fourth tile
				// opens CreationDisplay. Every other tile opens ShareActivity with that creation's
				// path and type.
				int count = creationsGrid.getAdapter().getCount();
				CreationItem item = ((CreationGridAdapter) creationsGrid.getAdapter()).getCreation(position);
				if (position == count - 1 && count == 4 && hasMoreCreations) {
					Intent intent = new Intent(HomeActivity.this, CreationDisplay.class);
					// Request code 54 makes onActivityResult reload creations when this activity
					// returns RESULT_OK.
					startActivityForResult(intent, 54);
				} else {
					Intent intent = new Intent(HomeActivity.this, ShareActivity.class);
					intent.putExtra("isCreation", true);
					// isPng is simply the opposite of isGif, so every non-gif creation is treated
					// as a png.
					intent.putExtra("isPng", !item.isGif());
					intent.putExtra("share_path", item.getPath());
					startActivityForResult(intent, 54);
				}

			}
		});

		// Built before the adapter so the adapter holds the list that later loads refill.
		galleryImages = new ArrayList<ImageItem>();
		imageAdapter = new HomeImageAdapter(this, galleryImages);
		cameraImagesGrid = (MyGridView) findViewById(R.id.camera_images);
		if (cameraImagesGrid != null) {
			cameraImagesGrid.setAdapter(imageAdapter);
		}
		// A missing read or write permission on API 23 and later sends the flow to
		// checkPermissions. Otherwise the gallery loads now.
		if (BackgroundHolder.runtimePermissions &&
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			// Type 1 selects the "get photos" dialog text, and after a grant it makes
			// onRequestPermissionsResult call loadGalleryImages.
			permissionType = 1;
			checkPermissions();
		}
		else {
			loadGalleryImages();
			// On the permission path, AdLoader is initialized instead after the grant, in
			// onRequestPermissionsResult.
			AdLoader.init(HomeActivity.this);
		}

		Button google = (Button) findViewById(R.id.google);
		if (google != null) {
			google.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tabs 0, 1 and 2 map to the google, facebook and instagram buttons.
					openImageSelection(0);
				}
			});
		}

		Button facebook = (Button) findViewById(R.id.facebook);
		if (facebook != null) {
			facebook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openImageSelection(1);
				}
			});
		}

		Button instagram = (Button) findViewById(R.id.instagram);
		if (instagram != null) {
			instagram.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openImageSelection(2);
				}
			});
		}

		Button rate_us = (Button) findViewById(R.id.rate_us);
		if (rate_us != null) {
			rate_us.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(getString(R.string.app_url));
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
				}
			});
		}

		ImageView im1 = (ImageView) findViewById(R.id.im1);
		if (im1 != null) {
			im1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The four preset images pass the strings "1" to "4" as their path.
					openEditor("1");
				}
			});
		}

		ImageView im2 = (ImageView) findViewById(R.id.im2);
		if (im2 != null) {
			im2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditor("2");
				}
			});
		}

		ImageView im3 = (ImageView) findViewById(R.id.im3);
		if (im3 != null) {
			im3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditor("3");
				}
			});
		}

		ImageView im4 = (ImageView) findViewById(R.id.im4);
		if (im4 != null) {
			im4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditor("4");
				}
			});
		}

		LinearLayout predefined_images = (LinearLayout) findViewById(R.id.predefined_images);
		// Makes the preset row exactly one thumbnail tall.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,BackgroundHolder.thumbSize);
		if (predefined_images != null) {
			predefined_images.setLayoutParams(layoutParams);
		}

		CardView more_1 = (CardView) findViewById(R.id.more_1);
		if (more_1 != null) {
			more_1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(getString(R.string.app_url_1));
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
				}
			});
		}

		CardView more_2 = (CardView) findViewById(R.id.more_2);
		if (more_2 != null) {
			more_2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(getString(R.string.app_url_2));
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
				}
			});
		}

		CardView more_3 = (CardView) findViewById(R.id.more_3);
		if (more_3 != null) {
			more_3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(getString(R.string.app_url_3));
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
				}
			});
		}
	}

	/**
	 * Opens the editor with the given string as the "path" extra and isfrom 5. Picked images use
	 * isfrom 1 and camera images use isfrom 2. Request 54 reloads creations on return.
	 */
	private void openEditor(String string) {
		Intent intent = new Intent(HomeActivity.this, MainActivity.class);
		intent.putExtra("path", string);
		intent.putExtra("isfrom", 5);
		startActivityForResult(intent, 54);
	}

	/**
	 * Depth-first recursive scan that adds matching image files to foundFiles. It skips the app's
	 * own output folder and hidden entries, and returns at once when stopScanning is set.
	 */
	void scanFolder(File f) {
		if (stopScanning) {
			return;
		}
		if (f.isDirectory() && !f.getName().equals("Funny Photo Editor Video")) {
			// Holds files as well as folders. Recursing into a file does nothing because
			// isDirectory is false for it.
			final File[] dirs = f.listFiles();
			File[] list = f.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Accepts a name only when it lacks "temp" and ends in .jpg, .jpeg or .png.
					// For example, "a.jpg" passes, while "temp_a.png" and "a.gif" do not. The
					// match is case-sensitive, so "a.JPG" is rejected.
					return !(name.contains("temp") || !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")));
				}
			});
			if (list != null && list.length > 0) {
				for (File file : list) {
					if (!foundFiles.contains(file)) {
						foundFiles.add(file);
					}
				}
			}
			// Takes effect only in the DCIM pass. Once more than six files are found, each
			// remaining child call returns at its first check.
			if (foundFiles.size() > 6 && !isScanning) {
				stopScanning = true;
			}
			for (File dir : dirs) {
				// Entries such as dot-named folders are skipped.
				if (!dir.isHidden()) {
					try {
						// An exception inside one child is caught here, so the scan goes on with
						// the next sibling.
						scanFolder(dir);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so the next load and splash cycle start fresh. loadGalleryImages, loadCreations
		// and the splash thread set them again.
		loadingDone = false;
		splashTimeElapsed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// wasStopped is set only in onStop, so the first resume after onCreate skips this block.
		if (wasStopped) {
			if (BackgroundHolder.runtimePermissions &&
					(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				permissionType = 1;
				checkPermissions();
			} else {
				// Waits 500 ms off the UI thread, then reloads only if the gallery list is still
				// empty.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (galleryImages.size() == 0) {
							runOnUiThread(new Runnable() {
								public void run() {
									loadGalleryImages();
								}
							});
						}
					}
				}).start();
			}
			wasStopped = false;
		}
	}

	private void loadGalleryImages() {
		// Hidden here because reaching this method means permission is held or not needed.
		hidePermissionViews();
		galleryImages.clear();
		loadingDone = false;
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {

				// The tiles are collected here and handed to the grid's list on the UI thread.
				// The camera tile always sits at index 0. The "more" tile is built now but
				// appended last, and only when more than 6 files were found.
				final ArrayList<ImageItem> images = new ArrayList<ImageItem>();
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.camera);
				ImageItem item = new ImageItem("", bitmap);
				images.add(item);

				bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.more);
				item = new ImageItem("", bitmap);
				ImageItem imageItem;

				ArrayList<File> sdCardImageList = new ArrayList<File>();
				File dcimDir;
				File rootDir;
				try {
					// mkdirs creates DCIM if it is missing, so the exists check fails only when
					// the folder cannot be created.
					dcimDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/");
					dcimDir.mkdirs();
					if (dcimDir.exists()) {
						// isScanning is false during the DCIM pass so that pass may stop early. It
						// is set to true before the root pass, so the root pass never sets
						// stopScanning.
						isScanning = false;
						scanFolder(dcimDir);
						isScanning = true;
						if (foundFiles.size() > 0) {
							// File's natural order compares paths, so after the reverse the list
							// is in descending path order, not by file time. For example,
							// ".../b.jpg" comes before ".../a.jpg".
							Collections.sort(foundFiles);
							Collections.reverse(foundFiles);
							if (foundFiles.size() > 6) {
								for (int i = 0; i < 6; i++) {
									sdCardImageList.add(foundFiles.get(i));
								}
							}
							else {
								for (int i = 0; i < foundFiles.size(); i++) {
									sdCardImageList.add(foundFiles.get(i));
								}
							}
						}
						// Falls back to scanning the whole storage root when DCIM gave fewer than
						// six. New files are appended after the sorted DCIM entries without being
						// sorted again.
						if (foundFiles.size() == 0 || sdCardImageList.size() < 6) {
							rootDir = new File(Environment.getExternalStorageDirectory() + "/");
							scanFolder(rootDir);
							if (foundFiles.size() > 0) {
								for (int i = 0; i < foundFiles.size(); i++) {
									// Fills up to six and skips paths already chosen. For example,
									// if DCIM gave 2 files and the root pass added 5, the first 4
									// new ones in scan order are taken.
									if (sdCardImageList.size() < 6) {
										String fileName = foundFiles.get(i).getAbsolutePath();
										boolean hasPath = false;
										for (File file : sdCardImageList) {
											if (file.getAbsolutePath().equals(fileName)) {
												hasPath = true;
												break;
											}
										}
										if (!hasPath) {
											sdCardImageList.add(foundFiles.get(i));
										}
									}
								}
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// The camera tile is already in images, so this block runs.
				if (images.size() > 0) {
					try {
						for (File file : sdCardImageList) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A bounds-only decode reads the width and height without loading the
							// pixels.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(file.getAbsolutePath(), options);
							int imageWidth = options.outWidth;
							int imageHeight = options.outHeight;

							// Gives a power of two, so the decoded thumbnail is roughly thumbSize
							// on its shorter side.
							int inSampleSize = calculateSampleSize(imageHeight, imageWidth);
							options.inJustDecodeBounds = false;
							options.inSampleSize = inSampleSize;
							try {
								Bitmap thumb = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
								imageItem = new ImageItem(file.getAbsolutePath(), thumb);
								images.add(imageItem);
							} catch (Exception | OutOfMemoryError e1) {
								e1.printStackTrace();
							}
						}
					}catch (Exception e1){
						e1.printStackTrace();
					}finally {
						// In finally, so the "more" tile is still added after an exception. It
						// depends on the full foundFiles count, not on how many tiles were
						// decoded.
						if(foundFiles.size()>6) {
							images.add(item);
						}
					}

					// The list is swapped on the UI thread because the adapter reads it there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							galleryImages.clear();
							galleryImages.addAll(images);
							if (cameraImagesGrid != null)
								imageAdapter.notifyDataSetChanged();
						}
					});
				}
				System.gc();
				return null;
			}

			@Override
			protected void onPostExecute(String m) {
				super.onPostExecute(m);

				// onPostExecute already runs on the UI thread, so runOnUiThread runs this right
				// away. Creations therefore load only after the gallery task ends.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadCreations();
					}
				});

			}

		}.execute();
	}

	/**
	 * Halves both sides until either one is at most thumbSize, doubling the sample size per step.
	 * With thumbSize 263, a 4000x3000 image goes 2000x1500, 1000x750, 500x375, 250x187 and returns
	 * 16. Both sides are treated alike, so argument order does not matter. Unreadable bounds (-1)
	 * return 1.
	 */
	private int calculateSampleSize(int imageHeight, int imageWidth) {
		int inSampleSize = 1;
		while (imageHeight > BackgroundHolder.thumbSize && imageWidth > BackgroundHolder.thumbSize) {
			imageHeight /= 2;
			imageWidth /= 2;
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Lists the app's output folder, shows or hides the grid and the empty text, and decodes up to
	 * four newest-named creations in a background task. Each path sets loadingDone and tries to
	 * hide the splash.
	 */
	private void loadCreations() {
		File sdCard = new File(Environment.getExternalStorageDirectory().toString() + "/Funny Photo Editor Video/");
		if (!sdCard.exists()) {
			sdCard.mkdirs();
		}

		// Keeps .gif and .png names without "temp". The match is case-sensitive.
		final File[] creationFiles = sdCard.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.endsWith(".gif") || name.endsWith(".png")) && !name.contains("temp");
			}
		});

		// listFiles returns null when the folder is not a directory or cannot be read. In that
		// case the views are left as they are.
		if (creationFiles == null) {
			loadingDone = true;
			if (isSplashVisible()) {
				hideSplash();
			}
			return;
		}
		else if (creationFiles.length == 0) {
			if (noImagesText != null) {
				noImagesText.setVisibility(View.VISIBLE);
			}
			// permissionText is hidden in both non-null branches, because creations can be listed
			// here.
			permissionText.setVisibility(View.GONE);
			if (creationsGrid != null) {
				creationsGrid.setVisibility(View.GONE);
			}
			loadingDone = true;
			if (isSplashVisible()) {
				hideSplash();
			}
		}
		else {
			if (creationsGrid != null) {
				creationsGrid.setVisibility(View.VISIBLE);
			}
			if (noImagesText != null) {
				noImagesText.setVisibility(View.GONE);
			}
			permissionText.setVisibility(View.GONE);
			new AsyncTask<String, String, CreationGridAdapter>() {
				@Override
				protected CreationGridAdapter doInBackground(String... params) {
					ArrayList<CreationItem> creations = new ArrayList<CreationItem>();
					ArrayList<File> files = new ArrayList<File>();
					for(File file : creationFiles)	{
						if(!file.getName().contains("temp"))
							files.add(file);
					}
					// Sorted by descending path, as in the gallery scan.
					Collections.sort(files);
					Collections.reverse(files);
					// Written on the background thread. The grid click handler reads it later on
					// the UI thread.
					hasMoreCreations = files.size() > 4;
					// Decodes at most four. For example, 7 files give hasMoreCreations true and
					// four items.
					for (int i = 0, max = Math.min(files.size(), 4); i < max; i++) {
						File file = files.get(i);
						// a file that cannot be read is skipped
						try {
							// A file may disappear between listing and decoding, in which case it
							// is skipped.
							if (file.exists()) {
								CreationItem item = new CreationItem(file.getAbsolutePath());
								item.setName(file.getName());
								if (file.getAbsolutePath().endsWith(".gif")) {
									// GifDrawable throws IOException for an unreadable gif, which
									// the catch below handles.
									GifDrawable gif = new GifDrawable(file.getAbsolutePath());
									item.setGif(true);
									item.setGifDrawable(gif);
								} else {
									item.setGif(false);
									BitmapFactory.Options opt = new BitmapFactory.Options();
									opt.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
									int imageWidth = opt.outWidth;
									int imageHeight = opt.outHeight;
									int inSampleSize = calculateSampleSize(imageWidth, imageHeight);
									opt.inJustDecodeBounds = false;
									opt.inSampleSize = inSampleSize;
									// decodeFile returns null for an undecodable file, so such an
									// item is still added with a null bitmap.
									item.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), opt));
								}
								creations.add(item);
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					return new CreationGridAdapter(HomeActivity.this, creations, hasMoreCreations);
				}

				@Override
				protected void onPostExecute(final CreationGridAdapter c) {
					try {
						// Already on the UI thread here, so this runs immediately.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (creationsGrid != null) {
									creationsGrid.setAdapter(c);
									creationsGrid.setNumColumns(4);
									creationsGrid.setHorizontalSpacing(1);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// In finally, so the splash and visibility are updated even if setting the
						// adapter threw. The adapter count decides which view is shown.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingDone = true;
								if (isSplashVisible()) {
									hideSplash();
								}
								if (c.getCount() > 0) {
									noImagesText.setVisibility(View.GONE);
									creationsGrid.setVisibility(View.VISIBLE);
								} else {
									noImagesText.setVisibility(View.VISIBLE);
									creationsGrid.setVisibility(View.GONE);
								}
							}
						});
					}
				}

			}.execute();
		}
	}

	/**
	 * The static tab index is set before the start so ImageSelectionActivity can read it.
	 */
	void openImageSelection(int tab) {
		ImageSelectionActivity.tabIndex = tab;
		startActivity(new Intent(this, ImageSelectionActivity.class));
	}

	/**
	 * Does nothing until the splash thread has set splashTimeElapsed.
	 */
	public void hideSplash() {
		if (splashLayout != null && splashTimeElapsed) {
			splashLayout.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isSplashVisible() {
		return splashLayout != null && splashLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Incremented on each interstitial close.
	 */
	public static int adShownCount = 0;
	/**
	 * Becomes true only once a full 80-second run finishes without a restart.
	 */
	public static boolean adTimerFinished = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 40 comes from ExitActivity. Any result from it finishes this activity.
		if (requestCode == 40) {
			finish();
		}
		else if(resultCode == RESULT_OK) {
			if (requestCode == 54) {
				// Permission is checked again before rereading the output folder, because it may
				// have been revoked in the meantime.
				if (BackgroundHolder.runtimePermissions &&
						(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
								|| ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
					permissionType = 1;
					checkPermissions();
				} else {
					loadCreations();
				}
			}
			else if (requestCode == 345) {
				// A cancelled pick returns no data, so nothing is done.
				if (data == null) {
					return;
				}

				new AsyncTask<String, String, String>() {
					// Created in onPreExecute and dismissed in onPostExecute, whether or not a
					// path was found.
					Dialog progressDialog;

					@Override
					protected String doInBackground(String... arg0) {
						// Resolves the picked content Uri to a file path through the MediaStore
						// DATA column. A null cursor leaves the path null.
						Uri selectedImage = data.getData();
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
						String filePath = null;
						if(cursor != null) {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							filePath = cursor.getString(columnIndex);
							cursor.close();
						}
						return filePath;
					}

					@SuppressWarnings("deprecation")
					@Override
					protected void onPreExecute() {
						progressDialog = new Dialog(HomeActivity.this);
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View dialogLayout = inflater.inflate(R.layout.custom_progressbar, null);
						progressDialog.setContentView(dialogLayout);
						Window window = progressDialog.getWindow();
						if(window != null) {
							WindowManager.LayoutParams lp = window.getAttributes();
							lp.width = 300;
							lp.height = 300;
							window.setGravity(Gravity.CENTER);
							window.setBackgroundDrawableResource(android.R.color.transparent);
						}
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						TextView myTitle = (TextView) progressDialog.findViewById(R.id.textView1);
						myTitle.setTypeface(null, Typeface.BOLD);
						progressDialog.show();
					}

					@Override
					protected void onPostExecute(String result) {
						// A null path skips the editor, but the dialog is still dismissed.
						if(result != null) {
							Intent intent = new Intent(HomeActivity.this, MainActivity.class);
							intent.putExtra("path", result);
							intent.putExtra("isfrom", 1);
							startActivityForResult(intent, 54);
						}
						progressDialog.dismiss();
					}
				}.execute();
			} else if (requestCode == 1) {
				// Request 1 looks for "temp_funny_face.jpg" in the source-file folder. If it is
				// absent, src stays the folder itself and the folder path is passed.
				File folder = new File(Environment.getExternalStorageDirectory().toString() + "/Funny Photo Editor Video/source file/");
				File src = folder;
				for (File file : folder.listFiles()) {
					if (file.getName().equals("temp_funny_face.jpg")) {
						src = file;
						break;
					}
				}
				Intent intent = new Intent(HomeActivity.this, MainActivity.class);
				intent.putExtra("imagePath", src.getAbsolutePath());
				// This launch uses the "imagePath" key with isfrom 2, while the picked-image and
				// preset launches use "path".
				intent.putExtra("isfrom", 2);
				startActivityForResult(intent, 54);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), ExitActivity.class);
		startActivityForResult(intent, 40);

	}

	@Override
	protected void onStop() {
		super.onStop();
		wasStopped = true;
	}

	/**
	 * Set in onStop and cleared in onResume, so onResume rechecks permission only after the
	 * activity was stopped.
	 */
	boolean wasStopped = false;

	/**
	 * getPackageInfo throws when the package is not installed, which selects the second URI
	 * resource. Either way the result is an ACTION_VIEW intent.
	 */
	public static Intent createFacebookIntent(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0); // Checks if FB is installed.
			return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.fb_installed)));
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.fb_not_installed)));
		}
	}

	/**
	 * 0, 1 and 2 select the save, gallery and camera dialog texts. Any value other than 2 requests
	 * storage permission.
	 */
	private int permissionType;
	private Dialog permissionDialog;
	private Handler handler;
	/**
	 * Uses request code 0, which onRequestPermissionsResult handles as storage.
	 */
	Runnable storagePermissionRunnable = new Runnable() {
		@Override
		public void run() {
			// You can directly ask for the permission.
			ActivityCompat.requestPermissions(HomeActivity.this,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
					0);
		}
	};
	/**
	 * Uses request code 6565, which onRequestPermissionsResult handles as camera.
	 */
	Runnable cameraPermissionRunnable = new Runnable() {
		@Override
		public void run() {
			ActivityCompat.requestPermissions(HomeActivity.this, new String[] { Manifest.permission.CAMERA },
					6565);
		}
	};

	/**
	 * If any of the three permissions wants a rationale, a custom dialog is shown first. Otherwise
	 * permission is requested directly. The camera rationale counts even when storage is the one
	 * being requested.
	 */
	private void checkPermissions() {
		boolean showReadRationale = ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		boolean showWriteRationale = ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean showCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
				Manifest.permission.CAMERA);
		if (showReadRationale || showWriteRationale || showCameraRationale) {
			// show a dialog explaining permission and then request permission directly
			permissionDialog = new Dialog(this);
			permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			permissionDialog.setContentView(R.layout.permissions_dialog);
			TextView notnow = (TextView) permissionDialog.findViewById(R.id.notnow);
			TextView tv = (TextView) permissionDialog.findViewById(R.id.dialogtext);
			if (permissionType == 0) {
				tv.setText("To Save images and get Photos on your device, allow Funny Photo Editor Video to Access photos");
			} else if (permissionType == 1) {
				tv.setText("To Get Photos from your device, allow Funny Photo Editor Video to Access photos");
			} else {
				tv.setText("To Capture/Store Funny Images from your Camera, allow Funny Photo Editor Video to Access Camera");
			}
			TextView continueapp = (TextView) permissionDialog.findViewById(R.id.continue1);
			notnow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					permissionDialog.dismiss();
					// Hides the splash directly, without waiting for splashTimeElapsed.
					if (splashLayout != null 	)
						splashLayout.setVisibility(View.INVISIBLE);
					showPermissionViews();
					if (permissionType == 1) {
						Toast.makeText(HomeActivity.this, "Sorry.. Images cannot be retrieved, please allow storage permission in app settings, to see images", Toast.LENGTH_LONG).show();
					} else if (permissionType == 2) {
						Toast.makeText(HomeActivity.this, "Sorry.. Images can not be captured, please allow camera permission in app settings", Toast.LENGTH_LONG).show();
					}
				}
			});

			continueapp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						permissionDialog.dismiss();
					} finally {
						// The finally block makes sure the request is still posted if dismiss
						// throws. The 100 ms delay lets the dialog close first.
						if (permissionType != 2) {
							handler.postDelayed(storagePermissionRunnable,100);
						} else {
							handler.postDelayed(cameraPermissionRunnable,100);
						}
					}
				}
			});
			permissionDialog.show();
		} else {
			if (permissionType != 2) {
				ActivityCompat.requestPermissions(HomeActivity.this,
						new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
						0);
			} else {
				ActivityCompat.requestPermissions(HomeActivity.this, new String[] { Manifest.permission.CAMERA },
						6565);
			}
		}
	}

	private void showPermissionViews() {
		permissionText1.setVisibility(View.VISIBLE);
		permissionText.setVisibility(View.VISIBLE);
	}

	private void hidePermissionViews() {
		permissionText1.setVisibility(View.GONE);
		permissionText.setVisibility(View.GONE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
		// Check if all permissions are given
		if (requestCode == 0) {
			// A mixed result, with one permission granted and one denied, matches neither branch
			// and leaves the screen unchanged.
			if (result.length == 2 && result[0] == PackageManager.PERMISSION_GRANTED && result[1] == PackageManager.PERMISSION_GRANTED) {
				// permission just granted
				if (!AdLoader.initialized)
					AdLoader.init(HomeActivity.this);
				// Only type 1 reloads the gallery after the grant.
				if (permissionType == 1) {
					loadGalleryImages();
				}
			} else if (result.length == 2 && result[0] == PackageManager.PERMISSION_DENIED && result[1] == PackageManager.PERMISSION_DENIED) {
				// permission denied by the user - permanently or not
				boolean showReadRationale = ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
						Manifest.permission.READ_EXTERNAL_STORAGE);
				boolean showWriteRationale = ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// After a denial, shouldShowRequestPermissionRationale stays true unless the user
				// chose not to be asked again. So false here leads to the settings notice.
				boolean denied = showReadRationale || showWriteRationale;
				loadingDone = true;
				if (isSplashVisible()) {
					hideSplash();
				}
				showPermissionViews();
				if (denied) {
					// If user has denied permission manually , show a toast, do not redirect
					Toast.makeText(HomeActivity.this, "Sorry.. Images cannot be retrieved, please allow storage permission in app settings, to see images", Toast.LENGTH_LONG).show();
				} else if (permissionType == 1) {
					// User has denied Permission and also denied to enable on settings
					BackgroundHolder.openNotice(HomeActivity.this, BackgroundHolder.NOTICE_STORAGE);
				} else if (permissionType == 0) {
					// User has denied Permission and also denied to enable on settings
					BackgroundHolder.openNotice(HomeActivity.this, BackgroundHolder.NOTICE_SAVE);
				}
			}
		} else if (requestCode == 6565) {
			// A camera grant also reloads the gallery.
			if (result.length == 1 && result[0] == PackageManager.PERMISSION_GRANTED) {
				if (!AdLoader.initialized)
					AdLoader.init(HomeActivity.this);
				loadGalleryImages();
			} else {
				loadingDone = true;
				if (isSplashVisible()) {
					hideSplash();
				}
				showPermissionViews();
				// A true rationale means the denial was not permanent, so only a toast is shown.
				// Otherwise the camera notice opens.
				if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
						Manifest.permission.CAMERA)) {
					Toast.makeText(HomeActivity.this, "Sorry.. Images can not be captured, please allow camera permission in app settings", Toast.LENGTH_LONG).show();
				} else {
					BackgroundHolder.openNotice(HomeActivity.this, BackgroundHolder.NOTICE_CAMERA);
				}
			}
		} else {
			// Other request codes are passed on to the superclass.
			super.onRequestPermissionsResult(requestCode, permissions, result);
		}
	}

}
