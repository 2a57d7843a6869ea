/*
 * Lists sticker categories from ResourceManager. Each row shows the category name with its sticker
 * count, above a GridView of thumbnails loaded from assets. Each grid's height is computed from
 * its sticker count so that all its rows fit in the list row. Tapping a thumbnail finishes with
 * that sticker's id as the "stickerId" extra and RESULT_CANCELED, and the back button finishes
 * with an empty Intent and RESULT_OK. Both go through one shared click listener.
 */
package com.yy.shortvideo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.StickerCategoryItem;
import com.yy.shortvideo.model.ResourceManager;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.ResourceUtils;

/**
 * 选择贴纸的activity.
 */
public class SelectStickerActivity extends BaseActivity {

    private String                TAG              = "SelectStickerActivity";

    private ListView              lvSelectSticker;
    private ImageButton           backButton;
    // 上下空间
    private final int             VERTICAL_SPACING_DP   = 8;

   // 左右空间
    private final int             HORIZONTAL_SPACING_DP = 10;
    /**
     * Used five times in the column width and twice, for top and bottom, in the grid height.
     */
    private final int             PADDING_DP            = 10;

    // 一行的数量
    private final int             COLUMN_NUM            = 4;

    private SelectStickerAdapter  selectStickerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_sticker);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        backButton = (ImageButton) findViewById(R.id.ib_select_sticker_back);
        lvSelectSticker = (ListView) findViewById(R.id.lv_select_sticker);

        backButton.setOnClickListener(singleClickListener);

        selectStickerAdapter = new SelectStickerAdapter();
        lvSelectSticker.setAdapter(selectStickerAdapter);
    }

    /**
     * 按钮监听.
     */
    OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onClicked(View v) {
            // Any view other than the back button reaching here is a thumbnail whose tag
            // ImageAdapter set to its sticker id.
            Intent data = new Intent();

            int id = v.getId();
            if (id == R.id.ib_select_sticker_back) {

                setResult(RESULT_OK, data);
                finish();
            } else {
                // The cast needs an Integer tag; besides the back button, this listener is
                // attached only to thumbnail views tagged with an Integer id.
                data.putExtra("stickerId", (Integer)v.getTag());
                setResult(RESULT_CANCELED, data);
                finish();
            }
        }
    };

    /**
     * 贴纸类别列表的adapter.
     */
    private class SelectStickerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Read from the singleton on each call, so the count follows the current category
            // list.
            return ResourceManager.getInstance().getStickerCategoryList().size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

            StickerCategoryItem categoryItem = ResourceManager.getInstance().getStickerCategoryList().get(position);

            TypeItemHander hander;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_sticker_typeitem,null);
                TextView stickerType = (TextView) convertView.findViewById(R.id.tv_select_sticker_type);
                GridView gridview = (GridView) convertView.findViewById(R.id.gv_select_sticker);
                hander=new TypeItemHander();
                hander.stickerType=stickerType;
                hander.gridview=gridview;
                convertView.setTag(hander);
            }else{
                hander=(TypeItemHander)convertView.getTag();
            }

            // A category holding 12 stickers shows its name followed by "(12)".
            hander.stickerType.setText(String.format("%s(%d)",categoryItem.getCategoryName(),categoryItem.getStickerIds().size()));

            ViewGroup.LayoutParams gridViewLayoutParams = hander.gridview.getLayoutParams();
            // Screen width minus 50 dp, split into four columns; each thumbnail cell is treated as
            // square with this side.
            int stickerViewWidth= (ScreenManager.getInstance().getWidthPixels()-ScreenManager.getInstance().dpToPx(PADDING_DP*5))/COLUMN_NUM;
            hander.gridview.setColumnWidth(stickerViewWidth);
            hander.gridview.setHorizontalSpacing(ScreenManager.getInstance().dpToPx(HORIZONTAL_SPACING_DP));
            hander.gridview.setVerticalSpacing(ScreenManager.getInstance().dpToPx(VERTICAL_SPACING_DP));
            hander.gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            //offset for height caused padding
            int rowNum=(categoryItem.getStickerIds().size()+COLUMN_NUM-1)/COLUMN_NUM;
            // Rows times the cell side, plus dp for the gaps between rows and 10 dp of padding at
            // top and bottom. With 2 rows this is 2 × cell side + dpToPx(1*8+20) = dpToPx(28).
            gridViewLayoutParams.height= rowNum*stickerViewWidth +
                                                                  ScreenManager.getInstance().dpToPx((rowNum-1)*VERTICAL_SPACING_DP+(PADDING_DP*2));
            hander.gridview.setLayoutParams(gridViewLayoutParams);
            // A new ImageAdapter on each bind, so a recycled row shows the category at its current
            // position.
            hander.gridview.setAdapter(new ImageAdapter(categoryItem));

            return convertView;
        }

        private class TypeItemHander {
            TextView stickerType;
            GridView gridview;
        }
    }

    public class ImageAdapter extends BaseAdapter {

        private StickerCategoryItem categoryItem;

        public ImageAdapter(StickerCategoryItem categoryItem) {
            this.categoryItem = categoryItem;
        }

        @Override
        public int getCount() {
            return categoryItem.getStickerIds().size();
        }

        @Override
        public Object getItem(int i) {
            // The item is the position itself; sticker ids are resolved in getView.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            StickerHander hander;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_sticker_item2,null);
                ImageView stickerView = (ImageView) convertView.findViewById(R.id.iv_sticker);
                hander = new StickerHander();
                hander.imageView = stickerView;
                convertView.setTag(hander);
            } else {
                hander = (StickerHander) convertView.getTag();
            }

            // Grid position maps to a sticker id through the category's list, then to a thumbnail
            // path through ResourceManager.
            Integer stickerId = categoryItem.getStickerIds().get(position);
            String stickerPath = ResourceManager.getInstance().getSticker(stickerId).getThumbnailUrl();

            hander.imageView.setImageDrawable(ResourceUtils.loadImageFromAsserts(SelectStickerActivity.this, stickerPath));

            // The activity's listener reads this tag and puts it in the result Intent.
            hander.imageView.setTag(stickerId);
            hander.imageView.setOnClickListener(singleClickListener);
            return convertView;
        }

        private class StickerHander {
            ImageView imageView;
        }
    }
}
