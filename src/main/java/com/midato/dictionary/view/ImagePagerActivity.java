/*
 * Shows a list of image URLs as swipeable full-screen pages. startImagePagerActivity packs the
 * URLs and the start index into intent extras. onCreate reads them back and installs a
 * PagerAdapter that inflates one page per URL on demand, loads the image with Glide, and removes
 * the page when the pager discards it. It then jumps to the start index.
 */
package com.midato.dictionary.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.midato.dictionary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager of images, opened at a given position. A tap on an image closes it.
 */
public class ImagePagerActivity extends AppCompatActivity {
    public static final String INTENT_IMGURLS = "imgurls";
    public static final String INTENT_POSITION = "position";

    /**
     * imageSize is the size of the view the pager is opened from; the pager shows every image
     * full screen, so it is not used.
     */
    public static void startImagePagerActivity(Context context, List<String> imgUrls, int position, ImageSize imageSize) {
        Intent intent = new Intent(context, ImagePagerActivity.class);
        // The extra needs an ArrayList, so the caller's list is copied into one whatever its own
        // type.
        intent.putStringArrayListExtra(INTENT_IMGURLS, new ArrayList<>(imgUrls));
        intent.putExtra(INTENT_POSITION, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepager);
        ViewPager viewPager = findViewById(R.id.pager);
        final List<String> imgUrls = getIntent().getStringArrayListExtra(INTENT_IMGURLS);
        // Without the extra, the pager opens on the first image.
        int position = getIntent().getIntExtra(INTENT_POSITION, 0);

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing URL extra gives an empty pager rather than a crash in getCount.
                return imgUrls == null ? 0 : imgUrls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.item_pager_image, container, false);
                ImageView imageView = view.findViewById(R.id.image);
                Glide.with(ImagePagerActivity.this).load(imgUrls.get(position)).into(imageView);
                imageView.setOnClickListener(v -> finish());
                // The pager does not attach pages itself. Each page is added here and removed
                // again in destroyItem.
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Called after setAdapter so the page count is known. ViewPager clamps an out-of-range
        // position to the nearest page.
        viewPager.setCurrentItem(position);
    }

    public static class ImageSize {
        private int width;
        private int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
