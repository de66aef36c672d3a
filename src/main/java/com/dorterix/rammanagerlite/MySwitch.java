package com.dorterix.rammanagerlite;

import android.widget.ImageView;

/**
 * An on/off state kept beside the ImageView that shows it.
 */
public class MySwitch {

    private ImageView imageView;
    private boolean enable;

    public MySwitch(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
