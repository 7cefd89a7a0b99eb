// Stand-in for the outside image slider library (served by no registry here): shows the slides'
// images one after another, loaded with Picasso.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.denzcoskun.imageslider.models.SlideModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, whose slider pages through a swipeable pager with indicator dots, this stub
 * swaps the picture in one image view.
 */
public class ImageSlider extends AppCompatImageView {
    private List<SlideModel> slides = new ArrayList<>();
    private int current = 0;
    private long period;
    private final Runnable next = () -> {
        show(current + 1);
        postDelayed(this.next, period);
    };

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageList(List<SlideModel> slides) {
        this.slides = new ArrayList<>(slides);
        show(0);
    }

    public void startSliding(long period) {
        this.period = period;
        removeCallbacks(next);
        postDelayed(next, period);
    }

    private void show(int index) {
        if (slides.isEmpty())
            return;
        current = index % slides.size();
        try {
            Picasso.get().load(slides.get(current).getImageUrl()).into(this);
        } catch (Exception ignored) {
        }
    }
}
