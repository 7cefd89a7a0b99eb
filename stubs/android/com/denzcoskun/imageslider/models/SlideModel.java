// Stand-in for the outside image slider library (served by no registry here): one slide's image.
package com.denzcoskun.imageslider.models;

import com.denzcoskun.imageslider.constants.ScaleTypes;

public class SlideModel {
    final String imageUrl;

    /**
     * The scale type is dropped here; the library keeps it for the slide.
     */
    public SlideModel(String imageUrl, ScaleTypes scaleType) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
