/*
 * Draws a row of indicator images, one per filter plus one extra, and keeps one of them marked as
 * selected. changeFilter moves the mark one step and tells the FilterManager singleton the new
 * index. setCurrentFilter only redraws the marks and does not notify FilterManager. The first
 * image starts selected, and FilterManager is set to index 0 when the view is built.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.model.FilterManager;
import com.yy.shortvideo.model.ScreenManager;

public class FilterNaviView extends RelativeLayout{
    private static final String TAG = "FilterNaviView";
    protected Context context;
	public enum FILTER_DIRECTION{
		LEFT,
		RIGHT
	}
	
	/**
	 * Index of the marked image; changeFilter keeps it within 0 to filterCount - 1.
	 */
	protected int filterIndex = -1;
	
	protected int filterCount = 0;
	
	
	protected ImageView[] imageViews;
	
	protected LinearLayout ly_filter_images;
	TextView filterName;
	
	public FilterNaviView(Context context, int filterCount)
	{
		super(context);
        this.context = context;
		// The field holds one more than the argument: an argument of 5 gives 6 images, with
		// indices 0 to 5.
		this.filterCount = filterCount + 1;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.filter_layout, this, true);
		
		initFilter();
	}
	
	private void initFilter()
	{
		filterIndex = 0;
		
		//set the image bar
		ly_filter_images = (LinearLayout) findViewById(R.id.ly_filter_images);
		filterName = (TextView) findViewById(R.id.filtername);
		
        imageViews = new ImageView[filterCount];
        for (int i = 0; i < filterCount; i++) {
            imageViews[i] = new ImageView(context);
            if (i == 0) {
                imageViews[i].setImageResource(R.drawable.filter_selected);
                FilterManager.getInstance().setCurrentFilter(i);
            }
            else {
                imageViews[i].setImageResource(R.drawable.filter_normal);
            }
            
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each image gets a 6 dp left margin, which spaces out the row.
            layoutParams.setMargins(ScreenManager.getInstance().dpToPx(6), 0, 0, 0);
            imageViews[i].setLayoutParams(layoutParams);
            
            ly_filter_images.addView(imageViews[i]);
        }
	}
	
	public void changeFilter(FILTER_DIRECTION filter_direction)
	{
		// LEFT steps forward and RIGHT steps back; at either end of the row the call does nothing.
		if(filter_direction == FILTER_DIRECTION.LEFT)
		{
		    //move forward
			if(filterIndex != filterCount-1)
			{
			    imageViews[filterIndex].setImageResource(R.drawable.filter_normal);
                imageViews[filterIndex+1].setImageResource(R.drawable.filter_selected);
				filterIndex++;
				FilterManager.getInstance().setCurrentFilter(filterIndex);
			}
			
		}
		else if(filter_direction == FILTER_DIRECTION.RIGHT)
		{
		    //move back
			if(filterIndex != 0)
			{
                imageViews[filterIndex].setImageResource(R.drawable.filter_normal);
                imageViews[filterIndex-1].setImageResource(R.drawable.filter_selected);
				filterIndex--;
				FilterManager.getInstance().setCurrentFilter(filterIndex);	
			}
		}
	}
	
	public void setCurrentFilter(int currentFilter)
	{
		filterIndex = currentFilter;
		for(int i=0; i<filterCount; i++)
		{
		    // An index outside 0 to filterCount - 1 leaves every image unmarked.
		    if (i == filterIndex) {
		        imageViews[filterIndex].setImageResource(R.drawable.filter_selected);
		    }
		    else {
		        imageViews[i].setImageResource(R.drawable.filter_normal);
		    }
		}
	}
}
