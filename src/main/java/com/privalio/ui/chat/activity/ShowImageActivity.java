/*
 * Shows a conversation's image messages full screen in a swipeable, zoomable pager. The caller
 * hands over the message list through the static setImageMsgList before starting the activity, and
 * the intent supplies the conversation key and starting page. Each page loads from the message's
 * local file when it exists, otherwise from its URL, and caches the loaded bitmap by message id in
 * bitmapHash. A long press opens a popup that saves that cached bitmap to the gallery in a Job or
 * forwards the message. A handler hides the owner/date/count overlay one second after opening or
 * after a swipe settles, and a tap closes the viewer.
 */
package com.privalio.ui.chat.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.ViewPagerAvoidException;
import com.privalio.ui.select.activity.ChooseContactActivity;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.BitmapUtil;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 点击消息列表中的图片弹出的图片放大的activity
 */
public class ShowImageActivity extends ParentActivity {
	
	/**
	 * Message code sent to handler to hide the overlay; HIDE_DETAIL_MSG_DELAY is that wait in
	 * milliseconds.
	 */
	private static final int HIDE_DETAIL_MSG = 1;
	private static final int HIDE_DETAIL_MSG_DELAY = 1000;

	public static final String EXTRA_CUR_IMAGE_POSITION = "extra_image_position";
	public static final String EXTRA_CVS_KEY = "extra_cvs_key";
	
	/**
	 * Minimum bitmap width in pixels for a remote image to be switched to FIT_CENTER in
	 * onLoadingComplete.
	 */
	private static final int SHOW_FULL_PIXEL_SIZE = 300; //显示大图的像素标准
	
	/**
	 * Only HIDE_DETAIL_MSG does anything: it hides imageCountLayout; other codes are ignored.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case HIDE_DETAIL_MSG:
                    imageCountLayout.setVisibility(View.GONE);
                    break;
				default:
					break;
            }
        }
    };
	
	/**
	 * Static so the caller can fill it before the activity exists; the adapter, refreshImageDetail
	 * and initData all read this same list.
	 */
	private static ArrayList<MediaMessage> imageMsgList = null;
	
	/**
	 * Index of the page on screen, updated by onPageSelected and written out in
	 * onSaveInstanceState.
	 */
	private int curImagePosition;
	private String cvsKey;
	private ImagePagerAdapter imagePageAdapter;
	/**
	 * Static popup reference; the dismiss listener sets it back to null, and the cancel button
	 * checks it before dismissing.
	 */
	private static PopupWindow menuWindow;
	private TextView ownerText;
	private TextView dateText;
	private TextView countText;
	
	private View imageCountLayout;
	
	/**
	 * Loaded bitmaps keyed by message id, filled by the loader callbacks; the save button refuses
	 * to save a message with no entry here.
	 */
	private HashMap<Long, Bitmap> bitmapHash;

	public static void setImageMsgList(ArrayList<MediaMessage> values) {
		imageMsgList = values;
	}

	@Override
    public void initOnCreateObject(Bundle savedInstanceState) {
		setContentView(R.layout.activity_show_image);
		cvsKey = getIntent().getStringExtra(EXTRA_CVS_KEY);
		curImagePosition = getIntent().getIntExtra(EXTRA_CUR_IMAGE_POSITION, 0);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_CVS_KEY)) {
				cvsKey = savedInstanceState.getString(EXTRA_CVS_KEY);
			}
			if (savedInstanceState.containsKey(EXTRA_CUR_IMAGE_POSITION)) {
				
			}
			// Read whenever a bundle exists; Bundle.getInt gives 0 if the key is absent.
			curImagePosition = savedInstanceState
					.getInt(EXTRA_CUR_IMAGE_POSITION);
		}
		
		initData();
		initView();
		bitmapHash = new HashMap<Long, Bitmap>();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putString(EXTRA_CVS_KEY, cvsKey);
		outState.putInt(EXTRA_CUR_IMAGE_POSITION, curImagePosition);
		super.onSaveInstanceState(outState);
	}
	
	private void initData() {
		// When CommonUtil.isValid rejects the static list, finish() is requested before the
		// adapter is built.
		if (!CommonUtil.isValid(imageMsgList)) {
			finish();
		}
		
		imagePageAdapter = new ImagePagerAdapter(ShowImageActivity.this,
				imageMsgList);
	}
	
	private void initView() {
		imageCountLayout = findViewById(R.id.image_list_detail_layout);
		ownerText = (TextView) findViewById(R.id.image_owner_name);
		dateText = (TextView) findViewById(R.id.image_date);
		countText = (TextView) findViewById(R.id.image_count_text);
		
		ViewPagerAvoidException viewPager = (ViewPagerAvoidException)findViewById(R.id.image_detail_viewpager);
		viewPager.setAdapter(imagePageAdapter);
		viewPager.setCurrentItem(curImagePosition);
		
		// The overlay starts visible and is hidden 1000 ms after the pager is set up.
		handler.sendEmptyMessageDelayed(HIDE_DETAIL_MSG, HIDE_DETAIL_MSG_DELAY);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				curImagePosition = position;
				refreshImageDetail(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// The overlay follows the page covering most of the screen: from page 2, offset
				// 0.6 shows page 3's details, offset 0.3 keeps page 2; refreshImageDetail clamps
				// position + 1 past the end.
				refreshImageDetail(positionOffset >= 0.5 ? position + 1 : position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Dragging cancels any pending hide and shows the overlay; settling schedules the
				// hide again, so the overlay stays up for one second after each swipe.
				if (ViewPager.SCROLL_STATE_DRAGGING == state) {
					handler.removeMessages(HIDE_DETAIL_MSG);
					imageCountLayout.setVisibility(View.VISIBLE);
				} else if (ViewPager.SCROLL_STATE_SETTLING == state) {
					handler.sendEmptyMessageDelayed(HIDE_DETAIL_MSG, HIDE_DETAIL_MSG_DELAY);
				}
			}
		});
		
		refreshImageDetail(curImagePosition);
	}
	
	/**
	 * Builds the cancel/save/forward popup for one message, dims the window to half while it
	 * shows, and anchors it at the bottom of the decor view.
	 */
	private void showMenuWindow(final MediaMessage mediaMessage) {

		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.message_image_popup, null);
		view.findViewById(R.id.image_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Every popup button returns early when clickValid() is false.
						if (!clickValid()) {
							return;
						}
						if (null != menuWindow && menuWindow.isShowing()) {
							menuWindow.dismiss();
						}
					}
				});
		view.findViewById(R.id.image_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (!clickValid()) {
							return;
						}

						// Saving needs the bitmap cached by the page loader; without it a failure
						// toast is shown and no job starts.
						if (null == bitmapHash
								|| null == bitmapHash.get(mediaMessage.getId())) {
							showToast(getString(R.string.image_save_failed));
							return;
						}

						// The loading dialog opened here is dismissed in onPostRun, whatever the
						// result.
						DialogUtil.showLoadingDialog(ShowImageActivity.this,
								R.string.image_save_saving);
						Job job = new Job() {

							// Written by run() and read by onPostRun() to pick the toast.
							boolean success = false;

							@Override
							protected void run() {

								try {

									// The name is built from org id, conversation key and message
									// id, e.g. gallery_<org>_<cvs>_<id>.png, so saving the same
									// image again maps to the same path.
									String path = FileSystem.getGalleryPath()
											+ "gallery_"
											+ OrgPool.getInstance().getCurrentOrgID()
											+ "_"
											+ cvsKey
											+ "_"
											+ mediaMessage.getId()
											+ ".png";

									Logger.v(TAG, "path:" + path);

									// 保存图片到相册
									if (false == FileUtil.isFileExist(path)
											&& false == FileUtil.saveBitmap(bitmapHash.get(mediaMessage.getId()), path)) {
										return;
									}

									// The saved path is registered with the media store so it
									// appears in the gallery.
									ContentValues values = new ContentValues();

									values.put(MediaStore.Images.Media.TITLE,
											"" + System.currentTimeMillis());
									values.put(MediaStore.Images.Media.DESCRIPTION,
											"" + System.currentTimeMillis());
									values.put(MediaStore.Images.Media.DATE_TAKEN,
											System.currentTimeMillis());
									values.put(MediaStore.Images.Media.MIME_TYPE,
											"image/jpeg");
									values.put(MediaStore.Images.Media.DATA, path);
									getContentResolver().insert(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											values);
									// Reached only if the file is there and the media store
									// insert finished without throwing; otherwise onPostRun
									// reports failure.
									success = true;

								} catch (Exception e) {
									Logger.logException(e);
								}
							}

							@Override
							protected void onPostRun() {
								DialogUtil.dismissLoadingDialog();

								if (success) {
									showToast(getString(R.string.image_save_success));
								} else {
									showToast(getString(R.string.image_save_failed));
								}
							}

						};

						// run() and onPostRun() are executed through UIThreadPool.
						UIThreadPool.submit(job);
					}
				});
		view.findViewById(R.id.image_forward).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!clickValid()) {
							return;
						}
						// Passes the conversation key and message id as extras named
						// "conversation_key" and "message_id".
						Intent intent = new Intent(ShowImageActivity.this, ChooseContactActivity.class);
						intent.putExtra("conversation_key", cvsKey);
						intent.putExtra("message_id", mediaMessage.getId());
						startActivity(intent);
						return;
					}
				});
		menuWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Dimming is applied before showing; onDismiss restores full brightness.
		setWindowDim(0.5f, 0.5f);
		menuWindow
				.setAnimationStyle(R.style.show_popoupwindow);
		menuWindow.setFocusable(true);
		menuWindow.setOutsideTouchable(true);
		menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Clearing the static reference marks that no popup is showing.
				menuWindow = null;
				setWindowDim(1.0f, 1.0f);
			}
		});
		menuWindow.showAtLocation(this.getWindow().getDecorView(),
				Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Pager adapter creating one page per message; each page is a fresh inflated layout with a
	 * PhotoView added.
	 */
	public class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<MediaMessage> list;
		private Context context;
		
		public ImagePagerAdapter(Context context, ArrayList<MediaMessage> list) {
			this.list = list;
			this.context = context;
		}


		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the view is its own key.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
				// The layout's own image view and bottom bar are hidden; the PhotoView added below
				// fills the page instead.
				ViewGroup convertView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.show_image_layout, null);
				final ProgressBar progressBar = (ProgressBar) convertView
						.findViewById(R.id.loading);
				final PhotoView imageView = new PhotoView(container.getContext());
				// Allows zooming up to ten times.
				imageView.setMaximumScale(10f);
				imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

					@Override
					public void onViewTap(View view, float x, float y) {

						finish();
					}
				});
				imageView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// position is final and captured, so the menu always targets the message
						// this page was built for.
						showMenuWindow(list.get(position));
						return true;
					}
				});
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				convertView.findViewById(R.id.show_imageView).setVisibility(View.GONE); //left this for origin layout
				convertView.findViewById(R.id.select_image_bottom).setVisibility(View.GONE);
                convertView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				final MediaMessage msg = list.get(position);
				Logger.d("url", msg.getUrl());

                if (CommonUtil.isValid(msg.getPrivacyData())
                        && FileUtil.isFileExist(msg.getPrivacyData())) 
                {
					String url = "file://"
							+ msg.getPrivacyData();
					ImageLoaderUtil.disPlay(url, imageView, R.drawable.drawable_null, new ImageLoadingListener() {

						@Override
					public void onLoadingStarted(String imageUri, View view) {
							progressBar.setVisibility(ProgressBar.VISIBLE);

					}
						
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
							progressBar.setVisibility(ProgressBar.GONE);
							showToast(R.string.EC_CLIENT_IMAGE_LOAD_FAILED);
							imageView
									.setImageResource(R.drawable.image_fail_default_icon);

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

						// When BitmapUtil reports a non-zero rotation for the file, the corrected
						// bitmap is displayed, but the unrotated loadedImage is what goes into
						// bitmapHash for saving.
						int degree = BitmapUtil.getPicRotate(msg.getPrivacyData());
						if(0 != degree){
							imageView.setImageBitmap(BitmapUtil.reviewPicRotate(loadedImage, msg.getPrivacyData()));
						}
						
						bitmapHash.put(list.get(position).getId(), loadedImage);
						progressBar.setVisibility(ProgressBar.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						showToast(R.string.EC_CLIENT_IMAGE_LOAD_CANCEL);
							progressBar.setVisibility(ProgressBar.GONE);
					}
				});
                } else 
                {
                    // No usable local file, so the image is fetched from the message URL.
                    ImageLoaderUtil.disPlay(msg.getUrl(), imageView, R.drawable.drawable_null, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setVisibility(ProgressBar.VISIBLE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            showToast(R.string.EC_CLIENT_IMAGE_LOAD_FAILED);
                            progressBar.setVisibility(ProgressBar.GONE);
                            imageView.setImageResource(R.drawable.image_fail_default_icon);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            bitmapHash.put(list.get(position).getId(), loadedImage);
                            progressBar.setVisibility(ProgressBar.GONE);
                            
                            // Only widths from 300 up to the screen width switch to FIT_CENTER:
                            // 720 px on a 1080 px screen is scaled to fit; 200 px or 2000 px stays
                            // CENTER_INSIDE.
                            if((null != loadedImage) && (loadedImage.getWidth() >= SHOW_FULL_PIXEL_SIZE) && (loadedImage.getWidth() <= getWindowManager().getDefaultDisplay().getWidth())) {
                            	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            showToast(R.string.EC_CLIENT_IMAGE_LOAD_CANCEL);
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                    });
                }
				container.addView(convertView);
				return convertView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes exactly the view returned by instantiateItem for this page.
			container.removeView((View) object);
		}
	}
	
	/**
	 * Clamps position into 0..size-1 (size 5, position 5 becomes 4), then shows the sender, the
	 * time and a counter such as "3/5".
	 */
	private void refreshImageDetail(int position) {
		if (CommonUtil.isValid(imageMsgList)) {
			position = position < 0 ? 0 : position;
			position = position >= imageMsgList.size() ? imageMsgList.size() - 1 : position;
			if (Owner.getInstance().isOwnerMsg(imageMsgList.get(position))) {
				// Messages recognised by Owner as the user's own are labelled with the self string
				// instead of a contact name.
				ownerText.setText(R.string.self);
			} else {
				ownerText.setText(imageMsgList.get(position).getSrcContact().getName());
			}
			// createAt is in seconds; multiplying by the long 1000L gives milliseconds without int
			// overflow.
			dateText.setText(CommonUtil.getTimeFormatString(new Date(imageMsgList.get(position).getCreateAt() * 1000L)));
			countText.setText((position + 1) + "/" + imagePageAdapter.getCount());
		}
	}

	/**
	 * ImageLoaderUtil.clear() runs once the base activity has finished its own onDestroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoaderUtil.clear();
	}

}
