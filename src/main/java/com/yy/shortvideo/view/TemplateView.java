/*
 * A selection tile that shows a template category's image from the assets, beneath a cover view.
 * The category's path is kept so that restoreCatagoryImage can reload that image after another one
 * has replaced it.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.VideoTemplateCategory;
import com.yy.shortvideo.utils.memoryutils.diskcache.Util;

import java.io.IOException;
import java.io.InputStream;

public class TemplateView extends FrameLayout {

    private ImageView imageSticker;
    private ImageView imageCover;
    private String catagoryImagePath = null;

    /**
     * With a null category, no image loads and the remembered path stays null.
     */
    public TemplateView(Context context, AttributeSet attrs, VideoTemplateCategory categroy) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.select_sticker_item, this, true);
        imageCover = (ImageView) findViewById(R.id.iv_sticker_template_cover);
        imageSticker = (ImageView) findViewById(R.id.iv_sticker_template);
        if(categroy != null){
        	catagoryImagePath = categroy.getPath();
        	setImage(catagoryImagePath);
        }
    }

    public TemplateView(Context context) {
        this(context, null, null);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public ImageView getCover() {
        return imageCover;
    }

    public ImageView getTemplateImage() {
        return imageSticker;
    }

    public void setTemplateId(final int id) {
        imageSticker.setId(id);
    }

    public void setImageSticker(final int stickerId) {
        // Sets the background, so an image set by setImage is drawn above it.
        imageSticker.setBackgroundResource(stickerId);
    }

    public void setImage(final String path) {
    	// A null path does nothing. If opening fails, the stack trace is printed and the current
    	// image is kept. The stream is closed after decoding.
    	if (path != null){
			InputStream is;
			try {
				is = getContext().getAssets().open(path);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			imageSticker.setImageDrawable(Drawable.createFromStream(is, null));
			Util.closeQuietly(is);
    	}
    }
    
    public void restoreCatagoryImage(){
    	// Reloads the category image; without a category this does nothing.
    	setImage(catagoryImagePath);
    }
}
