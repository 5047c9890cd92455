// Stand-in for the FrescoImageViewer library: a full-screen, swipeable image viewer dialog.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/** One page per image, loaded with Glide; Back closes it. */
public class ImageViewer {

    private final Dialog dialog;

    private ImageViewer(final Builder<?> builder) {
        final Context context = builder.context;
        dialog = new Dialog(context, builder.hideStatusBar
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(context);
                image.setOnTouchListener(gestures(image, builder.zooming, builder.swipeToDismiss));
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Each image is loaded with Glide and the list item goes straight to it, unlike
                // the library, which draws through Fresco and turns custom item types into a URL
                // with a formatter.
                Glide.with(context).load(builder.images.get(position)).into(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        dialog.setContentView(pager);
    }

    /** Pinch zooms between 1x and 4x; a fast vertical fling on an unzoomed image closes the viewer. */
    private View.OnTouchListener gestures(final ImageView image, final boolean zoom, final boolean swipe) {
        final ScaleGestureDetector scaler = new ScaleGestureDetector(image.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = Math.max(1f, Math.min(4f, image.getScaleX() * detector.getScaleFactor()));
                        image.setScaleX(scale);
                        image.setScaleY(scale);
                        return true;
                    }
                });
        final GestureDetector flinger = new GestureDetector(image.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The viewer closes only on a quick vertical fling, with no drag animation, unlike
                // the library, whose swipe-to-dismiss tracks a vertical drag. For example, vy 1500
                // and vx 200 on an unzoomed image closes it, but vy 800 does not.
                boolean dismiss = image.getScaleX() == 1f && Math.abs(vy) > Math.max(Math.abs(vx), 1000f);
                if (dismiss) {
                    dialog.dismiss();
                }
                return dismiss;
            }
        });
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (zoom) {
                    scaler.onTouchEvent(event);
                }
                if (swipe) {
                    flinger.onTouchEvent(event);
                }
                return zoom || swipe;
            }
        };
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private boolean hideStatusBar = true, zooming = true, swipeToDismiss = true;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = new ArrayList<>(images);
        }

        public Builder<T> hideStatusBar(boolean hide) {
            hideStatusBar = hide;
            return this;
        }

        public Builder<T> allowZooming(boolean allow) {
            zooming = allow;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean allow) {
            swipeToDismiss = allow;
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
