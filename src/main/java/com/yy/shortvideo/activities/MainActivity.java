/*
 * Hosts two tabs in one activity, a home page fragment and a my-videos fragment, swapping them in
 * R.id.layout_tab_content. Each switch hides the current fragment and adds or shows the other, so
 * a fragment keeps its state once added. The launching intent picks the first tab: with the
 * showMyVideo extra, the passed VideoInfo goes to the my-videos fragment as its arguments;
 * otherwise a once-a-day update check runs and the home tab opens. A main-thread Handler runs two
 * tasks: clearing the double-back exit flag and starting the version query.
 */
package com.yy.shortvideo.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.shortvideo.R;
import com.yy.shortvideo.ShortVideoApplication;
import com.yy.shortvideo.callback.UpdateCallback;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.AppModel;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.services.MyVideoService;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.SharePreferenceUtil;
import com.yy.shortvideo.utils.UpdateDialogUtil;

import java.io.IOException;
import java.util.Date;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 主页面显示
 */
public class MainActivity extends BaseActivity implements UpdateCallback.QueryResult{

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set by the first back press and cleared 2000 ms later by MSG_CHECK_BACKPRESS; a second press
     * while it is true ends the app.
     */
    private boolean isAppExit = false;
    private static final int CHECK_BACKPRESS_INTERVAL_MS = 2000;
    private static final String QUIT_APP_TIPS = "再按一次退出程序";
    /**
     * Fragment now visible in the tab area, null until the first addOrShowFragment call; compared
     * by reference to skip reselects and to choose the tab images.
     */
    private Fragment currentFragment ; // 当前取得Fragment对象
    /**
     * True while the VideoInfo from the intent still has to be given to the next fragment added;
     * addOrShowFragment clears it after one use.
     */
    private boolean showMyVideo;
    private VideoInfo mVideoInfo = null;
    private GifDrawable mMainPagePhotoGifButton = null;
    /**
     * Static, so one home fragment object is held by the class and reused by every MainActivity
     * instance that shows the home tab.
     */
    private static Fragment homepageFragment ;
    private Fragment myVideosFragment ;

    /**
     * One listener serves all four views, dispatching on the view id.
     */
    OnSingleClickListener buttonHandler = new OnSingleClickListener(){

        @Override
        public void onClicked(View v) {
            final int id = v.getId();
            if (id == R.id.photo_btn){
                Intent intent = new Intent(MainActivity.this,PhotographActivity.class);
                MainActivity.this.startActivity(intent);
                // This activity finishes when the photograph screen opens, so it is not left
                // beneath it.
                MainActivity.this.finish();
            }else if (id == R.id.home_btn){
                showHomePageFrament();
            }else if (id == R.id.login_btn){
                showMyVideoFrament();
            }else if (id == R.id.bottom_pannel){
                // do nothing
            }
        }
    } ;

    private final int MSG_CHECK_BACKPRESS = 0 ;
    private final int  MSG_QUERY_UPDATE_VERSION = 1 ;

    /**
     * Created on the main thread with the activity, so messages sent from checkUpdate's worker
     * thread are handled on the main thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_BACKPRESS:
                {
                    isAppExit = false ;
                    break;
                }
                case MSG_QUERY_UPDATE_VERSION:
                {
                    // By the time this runs, checkUpdate has already registered the activity with
                    // NotificationCenter.
                    AppModel.INSTANCE.getUpdateModel().queryLatestVersionInfo(true);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored on a recreation: the tabs below add their own, and a restored
        // one would lie beside them.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // The showMyVideo branch skips checkUpdate, so the update check runs only on a plain
        // launch.
        showMyVideo = getIntent().getBooleanExtra("showMyVideo", false);
        if (showMyVideo){
            mVideoInfo = getIntent().getParcelableExtra("videoinfo");
            showMyVideoFrament();
        }else {
            checkUpdate();
            showHomePageFrament();
        }

        //设置拍照Gif图标
        GifImageView gifImageView = (GifImageView) this.findViewById(R.id.photo_btn);
        try {
            // If the GIF cannot be read, the field stays null and onResume, onPause and onDestroy
            // skip it; the button then has no image but still takes clicks.
            mMainPagePhotoGifButton = new GifDrawable(getResources(),R.drawable.mainpagephoto);
            gifImageView.setImageDrawable(mMainPagePhotoGifButton);
        } catch (IOException e) {
            e.printStackTrace();
        }

        gifImageView.setOnClickListener(buttonHandler);
        this.findViewById(R.id.home_btn).setOnClickListener(buttonHandler);
        this.findViewById(R.id.login_btn).setOnClickListener(buttonHandler);
        // The bottom panel's branch does nothing; setting a listener makes the panel clickable, so
        // it consumes the touches that land on it.
        this.findViewById(R.id.bottom_pannel).setOnClickListener(buttonHandler);
        ScreenManager.getInstance().initOnlyOnce(this);
        Intent intent = new Intent(this, MyVideoService.class);
        startService(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back never reaches super.onKeyDown; leaving is decided by checkToExitApp, and false is
        // returned.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            checkToExitApp() ;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 判断是否真正退出程序，防止误操作
     */
    private void checkToExitApp(){
        if (!isAppExit){
            isAppExit = true ;
            Toast.makeText(getApplicationContext(), QUIT_APP_TIPS, Toast.LENGTH_SHORT).show();
            // Example: a press at t=0 sets the flag, and a press at t=1500 ms finds it true and
            // terminates. After 2000 ms the message clears the flag, and the next press only shows
            // the toast again.
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_BACKPRESS, CHECK_BACKPRESS_INTERVAL_MS);
        }else{
            ((ShortVideoApplication) getApplication()).onTerminate() ;
        }
    }

    /**
     * 添加Fragment
     * @param fragment 输入的Fragment
     */
    private void addOrShowFragment(Fragment fragment) {
        // Reselecting the visible tab does nothing, which also avoids hiding and showing the same
        // fragment in one transaction.
        if (currentFragment==fragment)
            return;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (null != currentFragment) {
            transaction.hide(currentFragment);
        }

        if (!fragment.isAdded()) {
            // Arguments are set before add, while the fragment is not yet attached. They go only
            // to the first fragment added while showMyVideo holds, which in onCreate is the
            // my-videos fragment.
            if (showMyVideo){
                Bundle bundle = new Bundle();
                bundle.putParcelable("videoinfo", mVideoInfo);
                fragment.setArguments(bundle);
                showMyVideo = false;
            }
            transaction.add(R.id.layout_tab_content, fragment).commit();
        } else {
            // An already added fragment is only shown again, keeping its views and list state.
            transaction.show(fragment).commit();
        }
        currentFragment = fragment;
        setFragmentTabImage();
    }

    /**
     * 显示主界面的Fragment，如果尚未存在则首先new一个出来
     */
    private void showHomePageFrament(){
        if(homepageFragment == null) {
            homepageFragment = new HomepageFragment();
        }
        addOrShowFragment(homepageFragment);
        // Called after the switch, so a video playing in the my-videos list stops when the home
        // tab appears.
        if (myVideosFragment !=null){
            ((MyVideosFragment)myVideosFragment).pauseVideo();
        }
    }

    /**
     * 显示MyVideo界面的，如果未创建，新建一个
     */
    private void showMyVideoFrament(){
        // Drops the NotificationCenter registration made by checkUpdate, so this activity stops
        // getting those notifications from then on.
        NotificationCenter.INSTANCE.removeObserver(this);
        if (myVideosFragment == null){
            myVideosFragment = new MyVideosFragment();
        }
        addOrShowFragment(myVideosFragment);
    }

    public Fragment getCurrentFragment(){
        return currentFragment;
    }

    @Override
    protected void onDestroy() {
        // Recycling frees the GIF's native buffers; the field is nulled so later lifecycle calls
        // skip it.
        if (mMainPagePhotoGifButton !=null){
            mMainPagePhotoGifButton.recycle();
            mMainPagePhotoGifButton = null;
        }
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The GIF animates only while the activity is resumed; onPause stops it.
        if (null != mMainPagePhotoGifButton) {
            mMainPagePhotoGifButton.start();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (null != mMainPagePhotoGifButton) {
            mMainPagePhotoGifButton.stop();
        }
        super.onPause();
    }

    /**
     * 根据当前的Fragment，刷新对应的图片
     */
    public void setFragmentTabImage(){
        ImageButton homePageBtn = (ImageButton) findViewById(R.id.home_btn);
        ImageButton myVideoBtn = (ImageButton) findViewById(R.id.login_btn);

        // With the home tab selected, the mainpage1 and mainpageperson2 images are used; any other
        // state, including null, gets mainpage2 and mainpageperson1.
        if (currentFragment != null && currentFragment == homepageFragment) {
            myVideoBtn.setImageDrawable(getResources().getDrawable(R.drawable.mainpageperson2));
            homePageBtn.setImageDrawable(getResources().getDrawable(R.drawable.mainpage1));
        }else{
            myVideoBtn.setImageDrawable(getResources().getDrawable(R.drawable.mainpageperson1));
            homePageBtn.setImageDrawable(getResources().getDrawable(R.drawable.mainpage2));
        }
    }

    public void checkUpdate(){
        // The observer is added before the worker thread starts, so it is in place before
        // MSG_QUERY_UPDATE_VERSION can run.
        NotificationCenter.INSTANCE.addObserver(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date lastUpdate = SharePreferenceUtil.getUpdateDate(MainActivity.this) ;
                Date currentDate = new Date() ;
                // The stored date is the last query's, so the 24-hour gap is measured from the
                // last check that queried.
                if( null  == lastUpdate ){
                    SharePreferenceUtil.updateCheckDate(MainActivity.this,currentDate);
                    mHandler.sendEmptyMessage(MSG_QUERY_UPDATE_VERSION) ;
                }else{
                    // 24*3600*1000 is 86,400,000 ms, which fits in an int. Example: a last check
                    // at 10:00 yesterday and now 10:30 today gives 88,200,000 ms, so a query runs;
                    // exactly 24 hours does not, since the test is strict.
                    if( currentDate.getTime() - lastUpdate.getTime() > 24*3600*1000 ){
                        SharePreferenceUtil.updateCheckDate(MainActivity.this,currentDate);
                        mHandler.sendEmptyMessage(MSG_QUERY_UPDATE_VERSION) ;
                    }
                }
            }
        }).start();
    }

    /**
     * 查询结果
     * @param lastestVersion
     * @param adress
     */
    @Override
    public void onSnapshot(int lastestVersion, String adress) {

    }

    @Override
    public void onUpdateAPkUrl() {
        // Only this result acts; the other three callbacks are ignored.
        UpdateDialogUtil.showUpdateAPKUrl(this);
    }

    @Override
    public void onUpdateNoNeed() {

    }

    @Override
    public void onUpdateError() {

    }
}
