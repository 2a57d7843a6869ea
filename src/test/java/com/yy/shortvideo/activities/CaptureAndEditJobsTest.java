/*
 * Drives the capture, editing, import and publishing screens under Robolectric and feeds them
 * media without a device: shadow extractor tracks, metadata durations, a query-only MediaStore
 * provider, and real files that run makes with ffmpeg so that muxing and cutting act on real
 * streams, which probe then reads back. setUp empties the static provider rows and fixes every
 * player's length before each test. openCamera registers cameras and asset tracks before it builds
 * the camera screen, and closeCamera tears that screen down after the test. Screens are chained by
 * building the next activity from the intent the previous one started, then handing results back
 * with receiveResult. Background work posts to the main looper, which click, await and
 * recreateSurface advance by hand.
 */
package com.yy.shortvideo.activities;

import static com.yy.shortvideo.MediaTools.probe;
import static com.yy.shortvideo.MediaTools.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.entity.VideoTemplate;
import com.yy.shortvideo.mediacodec.camera.CameraSurfaceView;
import com.yy.shortvideo.mediacodec.movieplayer.VideoPlaySurfaceView;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.model.FilterManager;
import com.yy.shortvideo.model.ResourceManager;
import com.yy.shortvideo.model.ResourceManagerTest;
import com.yy.shortvideo.model.SQLiteManager;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.ShareModel;
import com.yy.shortvideo.model.StickerManager;
import com.yy.shortvideo.utils.VideoAudioUtil;
import com.yy.shortvideo.view.CustomDialog;
import com.yy.shortvideo.view.HorizontalListView;
import com.yy.shortvideo.view.StickerView;
import com.yy.shortvideo.view.TemplateView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The capture and editing screens' jobs, each run through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class CaptureAndEditJobsTest {
    /**
     * A fresh folder for each test; track and the import and publish tests create their files in
     * it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * MediaStore rows (_data, duration, title, title_key, _size) that the music and import tests
     * serve under the "media" authority; the other tests use Robolectric's own media provider.
     */
    static final List<Object[]> audioRows = new ArrayList<>();
    /**
     * Served for every provider URI whose path lacks "audio"; only the import test fills it.
     */
    static final List<Object[]> videoRows = new ArrayList<>();

    /**
     * Reached only after a test registers it with buildContentProvider(...).create("media"); only
     * query returns data, and the write methods change nothing.
     */
    public static class MediaStoreProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Projection, selection, arguments and order are all ignored: every query gets all five
         * columns and every row of the chosen list, so any row a list leaves out was dropped by
         * the screen itself.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "duration", "title", "title_key", "_size"});
            // A query under an audio path, such as one ending in audio/media, gets audioRows; any
            // other path gets videoRows.
            for (Object[] row : uri.getPath().contains("audio") ? audioRows : videoRows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The lists and the player info are static and would otherwise carry over from the previous
     * test.
     */
    @Before
    public void setUp() throws Exception {
        prepareScreens();
    }

    /** No media store rows, a 20 s length for every player, the app's resources and screen size. */
    static void prepareScreens() throws Exception {
        // The provider and every test share these lists, so the previous test's rows must go
        // first.
        audioRows.clear();
        videoRows.clear();
        // Every player reports 20000 ms whatever its source, so a screen that reads a player's
        // length always sees 20 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // The tests later look up filters, stickers and templates by id through ResourceManager.
        ResourceManagerTest.loadedResources();
        // The screen size comes from a bare activity; the swipe test later reads its width from
        // ScreenManager.
        ScreenManager.getInstance().initOnlyOnce(Robolectric.setupActivity(Activity.class));
    }

    /**
     * Makes the screen's surface (mSurfaceView), then has it go and come back, as after the
     * background; returns the player (mPlayer) that the first surface had.
     */
    static MediaPlayer recreateSurface(Activity screen) {
        SurfaceView view = ReflectionHelpers.getField(screen, "mSurfaceView");
        // Only the first callback on the fake holder is taken and treated as the screen's own.
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(view.getHolder());
        // Read after the first create and before the destroy, so the caller gets the first player
        // and not the one made by the second create.
        MediaPlayer first = ReflectionHelpers.getField(screen, "mPlayer");
        callback.surfaceDestroyed(view.getHolder());
        // The second create stands for the return; the caller then checks that the first player
        // reached END.
        callback.surfaceCreated(view.getHolder());
        return first;
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s: the sleep lets other threads work, and idle
        // runs what they posted to the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check makes a timeout fail the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** A registered stereo audio track of the given rate and length, as a file that exists. */
    String track(String name, int sampleRate, long durationUs) throws Exception {
        // The real empty file passes existence checks, and the extractor track is keyed to its
        // path.
        File file = tmp.newFile(name);
        // Always two channels; for example, track("song.mp3", 22050, 30000000) gives 22.05 kHz and
        // 30 s.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", sampleRate, 2);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[4096]);
        return file.getPath();
    }

    /** A tap, after the pause that the screens' single-click listeners need between taps. */
    static void click(Activity activity, int id) {
        // Advances the looper clock by 600 ms, not real time, so delayed work posted before the
        // tap also runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(id).performClick();
    }

    /**
     * Null in every test that does not open the camera, because JUnit makes a new instance for
     * each test.
     */
    private ActivityController<PhotographActivity> camera;

    /** Closing the camera screen stops its camera and gives up its stickers. */
    @After
    public void closeCamera() {
        if (camera != null) {
            // Pause, stop, destroy is the order in which a screen is left.
            camera.pause().stop().destroy();
        }
    }

    /** The camera screen with two cameras, its preview surface created and the start wait over. */
    PhotographActivity openCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Ids 0 and 1 with facing equal to the id, so one back camera (0) and one front camera
        // (1).
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Every asset track (the mute track, the template music) opens as one 44.1 kHz track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        // 3000000 µs, so each asset track lasts 3 s.
        format.setLong(MediaFormat.KEY_DURATION, 3000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("asset"), format, new byte[4096]);
        camera = Robolectric.buildActivity(PhotographActivity.class).setup();
        PhotographActivity photo = camera.get();
        CameraSurfaceView surface = ReflectionHelpers.getField(photo, "mVideoSurface");
        // The preview surface is created by hand; the screen's recording path starts from it.
        surface.surfaceCreated(surface.getHolder());
        // One second of looper time passes, so the start wait is over before the first tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return photo;
    }

    @Test
    public void recordedSegmentsAreMergedIntoThePreviewAndTheLastCanBeDeleted() throws Exception {
        PhotographActivity photo = openCamera();
        CameraSurfaceView surface = ReflectionHelpers.getField(photo, "mVideoSurface");
        ApplicationManager files = ApplicationManager.getInstance();
        // A recording whose audio file is gone at the stop is dropped with its progress segment.
        ShadowMediaMetadataRetriever.addMetadata(files.getTempVideoName(0),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        click(photo, R.id.button_capture_start);
        await(surface::isCameraRecording);
        // Segment 0's audio is removed while it records, so the stop finds it missing.
        new File(files.getTempAudioName(0)).delete();
        click(photo, R.id.button_capture_stop);
        // The progress bar's private list is read by reflection; empty means the dropped recording
        // left no segment.
        List<?> segments = ReflectionHelpers.getField(ReflectionHelpers.getField(photo, "mProgressBar"), "segmentList");
        assertTrue(segments.isEmpty());
        // The loop starts again at index 0, so the dropped recording's file names are reused.
        for (int i = 0; i < 2; i++) {
            ShadowMediaMetadataRetriever.addMetadata(files.getTempVideoName(i),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
            click(photo, R.id.button_capture_start);
            await(surface::isCameraRecording);
            click(photo, R.id.button_capture_stop);
            // No camera frames arrive here: the segment is given its files as a run makes them.
            run("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=480x480:rate=25",
                    "-t", "1.5", "-c:v", "libx264", "-pix_fmt", "yuv420p", files.getTempVideoName(i));
            // A 1.5 s, 44.1 kHz, stereo AAC sine tone in ADTS, matching the 44.1 kHz asset track.
            run("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=sample_rate=44100",
                    "-t", "1.5", "-ac", "2", "-c:a", "aac", "-f", "adts", files.getTempAudioName(i));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        View ok = photo.findViewById(R.id.button_capture_ok);
        // OK shows once at least one segment is kept.
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        // The merge runs off the main thread, so the test waits for the started screen.
        await(() -> shadowOf(photo).peekNextStartedActivity() != null);
        assertEquals(VideoAudioUtil.MUX_FILE, shadowOf(photo).getNextStartedActivity().getStringExtra("VideoUrl"));
        assertEquals("video\naudio", probe(VideoAudioUtil.MUX_FILE, "-show_entries", "stream=codec_type"));
        // Two 1.5 s segments make 3.0 s, within 0.2 s.
        assertEquals(3.0, Double.parseDouble(probe(VideoAudioUtil.MUX_FILE, "-show_entries", "format=duration")), 0.2);

        click(photo, R.id.button_capture_delete);
        // Two deletes remove both segments, and with none left OK hides again.
        click(photo, R.id.button_capture_delete);
        assertEquals(View.GONE, ok.getVisibility());
        // After the deletes, close still raises a CustomDialog, and the screen stays open.
        click(photo, R.id.button_capture_close);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(photo.isFinishing());
    }

    @Test
    public void aSwipeChangesTheFilterAndATemplateSetsItsFilterStickersAndMusic() throws Exception {
        PhotographActivity photo = openCamera();
        click(photo, R.id.button_lock_sticker);
        View surface = ReflectionHelpers.getField(photo, "mVideoSurface");
        int width = ScreenManager.getInstance().getWidthPixels();
        // A leftward swipe from x = width − 1 to x = width / 2 − 10; on a 480 px screen that is
        // 479 to 230, a 249 px move, and it selects filter 1001.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 1, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 2 - 10, 10, 0));
        assertEquals(ResourceManager.getInstance().getFilters().get(1001).getName(),
                FilterManager.getInstance().getCurrentFilterName());

        // The first template of the first style group.
        VideoTemplate template = ResourceManager.getInstance().getStyleTemplateList().get(0).getTemplateList().get(0);
        TemplateView templates = (TemplateView) ((ViewGroup) photo.findViewById(R.id.ll_select_sticker)).getChildAt(0);
        // Two passes: first with the template's own music, then with its music set to null.
        for (String music : new String[]{template.getMusicPath(), null}) {
            // The second tap takes the same template without its music: the music stays.
            String given = template.getMusicPath();
            template.setMusicPath(music);
            templates.getTemplateImage().performClick();
            // The second pass also expects exactly one sticker, so taking a template replaces its
            // sticker instead of adding another.
            await(() -> StickerManager.getInstance().getAllStickerViews().size() == 1);
            template.setMusicPath(given);
            assertEquals(ResourceManager.getInstance().getFilters().get(template.getFilterId()).getName(),
                    FilterManager.getInstance().getCurrentFilterName());
            // Both passes expect the saved path; in the second, the music chosen in the first pass
            // is still set.
            assertEquals(given, ReflectionHelpers.getField(photo, "mCurrentMusicPath"));
            StickerView sticker = StickerManager.getInstance().getAllStickerViews().get(0);
            assertEquals(photo.findViewById(R.id.play_out_layout), sticker.getParent());
            // One second of looper time separates the passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void aChosenStickerJoinsThePreviewAndTheStickerManager() throws Exception {
        PhotographActivity photo = openCamera();
        click(photo, R.id.button_select_sticker);
        // The intent the camera screen used to ask for a result builds the sticker screen
        // directly.
        Intent request = shadowOf(photo).getNextStartedActivityForResult().intent;
        SelectStickerActivity stickers = Robolectric.buildActivity(SelectStickerActivity.class, request).setup().get();
        ListView categories = stickers.findViewById(R.id.lv_select_sticker);
        GridView grid = categories.getChildAt(0).findViewById(R.id.gv_select_sticker);
        // The cell comes straight from the adapter with no recycled view, and its image is tapped.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_sticker).performClick();
        // The sticker screen returns RESULT_CANCELED with data, and that same code is handed back
        // below.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stickers).getResultCode());
        Intent result = shadowOf(stickers).getResultIntent();
        assertEquals(2001, result.getIntExtra("stickerId", -1));

        shadowOf(photo).receiveResult(request, Activity.RESULT_CANCELED, result);
        StickerView sticker = StickerManager.getInstance().getAllStickerViews().get(0);
        assertEquals(photo.findViewById(R.id.play_out_layout), sticker.getParent());
        // The sticker's first image path lies under sticker 2001's path.
        assertTrue(sticker.getPngPathList().get(0).startsWith(ResourceManager.getInstance().getSticker(2001).getPath()));
    }

    @Test
    public void aChosenCoverFrameIsPublishedWithTheVideoIntoMyVideos() throws Exception {
        File video = tmp.newFile("final.mp4");
        // The final video is registered as 4 s long.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class,
                new Intent().putExtra("VideoUrl", video.getPath())).setup().get();
        // Back from the background, the surface is made again and the previous player released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(recreateSurface(preview)).getState());
        // Text typed inside a full title is cut at the limit too.
        EditText title = preview.findViewById(R.id.et_title);
        // Twenty characters, the title limit; inserting "ab" at 5 gives 22, and the last two
        // ("90") are cut off.
        title.setText("12345678901234567890");
        title.setSelection(5);
        title.getText().insert(5, "ab");
        assertEquals("12345ab6789012345678", title.getText().toString());
        click(preview, R.id.btn_choosecover);
        Intent request = shadowOf(preview).getNextStartedActivity();
        SelectFrontPage cover = Robolectric.buildActivity(SelectFrontPage.class, request).setup().get();
        // The track bar gets the down first; the screen then gets down at x 0, move and up at x
        // 100.
        cover.findViewById(R.id.moving_track_bar_layout).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            cover.onTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : 100, 0, 0));
        }
        click(cover, R.id.btn_confirm);
        // The chosen cover time in ms; the drag must leave it above zero.
        int coverMs = shadowOf(cover).getResultIntent().getIntExtra("VideoSelectMs", 0);
        assertTrue(coverMs > 0);
        // Code 0 is RESULT_CANCELED; only the extras are read.
        shadowOf(preview).receiveResult(request, 0, shadowOf(cover).getResultIntent());

        // Selecting the QQ share before publishing puts it in the video's share types.
        click(preview, R.id.btn_qq);
        click(preview, R.id.btn_publish);
        // Publishing copies the file off the main thread, so the test waits for the started
        // screen.
        await(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent main = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("showMyVideo", false));
        VideoInfo published = main.getParcelableExtra("videoinfo");
        // The row that the media store (Robolectric's own provider) gave the scanned copy.
        assertTrue(Long.parseLong(published.getVid()) > 0);
        // The cover time is stored in microseconds: 1200 ms becomes 1200000.
        assertEquals(coverMs * 1000L, published.getFrontPageTime());
        assertEquals(Arrays.asList(ShareModel.ShareType.QQ), published.getShareTypes());
        File copy = new File(published.getVideoLocalPath());
        assertEquals(ApplicationManager.getInstance().getPublishFolderName(), copy.getParent());
        assertTrue(copy.exists());
        // The first saved row points at the same copy.
        assertEquals(copy.getPath(), SQLiteManager.getInstance().findAll().get(0).getVideoLocalPath());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void musicIsChosenFromTheAssetsOrCutFromALocalTrackOfTheRecordedRate() throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        SelectMusicActivity music = Robolectric.setupActivity(SelectMusicActivity.class);
        ListView categories = music.findViewById(R.id.lv_select_music);
        // The second category's first track is chosen.
        HorizontalListView tracks = categories.getChildAt(1).findViewById(R.id.hlv_music);
        tracks.performItemClick(null, 0, 0);
        click(music, R.id.ib_select_music_confirm);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(music).getResultCode());
        // An asset-relative path is returned, not a file path.
        assertEquals("music/1/1001/track.mp3", shadowOf(music).getResultIntent().getStringExtra("musicPath"));

        String song = track("song.mp3", 22050, 30000000);
        // A 7999 ms row whose file is empty, beside the 30 s song; the list below must end up with
        // one row.
        audioRows.add(new Object[]{tmp.newFile("short.mp3").getPath(), 7999, "short", "short", 1});
        audioRows.add(new Object[]{song, 30000, "song", "song", 1});
        // At 44100 Hz the 22050 Hz song's rate differs, so a toast appears; at 22050 it matches,
        // and the song is cut.
        for (int sampleRate : new int[]{44100, 22050}) {
            SelectLocalMusicActivity local = Robolectric.buildActivity(SelectLocalMusicActivity.class,
                    new Intent().putExtra("sampleRate", sampleRate)).setup().get();
            ListView list = local.findViewById(R.id.sv_select_music_local_itemlist);
            // The list fills off the main thread.
            await(() -> list.getAdapter().getCount() == 1);
            list.getAdapter().getView(0, null, list).performClick();
            // Tapping a row opens the cutting popup, whose confirm starts the cut.
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            popup.findViewById(R.id.sv_cutmusic_window_confirm).performClick();
            if (sampleRate == 44100) {
                assertEquals(local.getString(R.string.sv_photography_differnt_samplerate),
                        ShadowToast.getTextOfLatestToast());
            } else {
                await(local::isFinishing);
                assertEquals(VideoAudioUtil.TEMP_LOCAL_AUDIO_FILE,
                        shadowOf(local).getResultIntent().getStringExtra("musicPath"));
                assertTrue(new File(VideoAudioUtil.TEMP_LOCAL_AUDIO_FILE).length() > 0);
            }
        }
    }

    @Test
    public void importedClipsAreCutToASquareAndStyleEditedIntoThePreview() throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // Every player reports a 640x480 frame, set into the shadow's fields by reflection.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 480);
        });
        // A 640x480 gallery clip of 2 s: its media store row, track and length.
        String clip = tmp.getRoot() + "/clip.mp4";
        MediaFormat clipFormat = MediaFormat.createVideoFormat("video/avc", 640, 480);
        clipFormat.setLong(MediaFormat.KEY_DURATION, 2000000);
        // 3 × 512 bytes of track data; each cut below is expected to hold 3 frames.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip), clipFormat, new byte[3 * 512]);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        videoRows.add(new Object[]{clip, 2000, "clip", "clip", 1000});
        SelectVideoActivity gallery = Robolectric.setupActivity(SelectVideoActivity.class);
        GridView videos = gallery.findViewById(R.id.select_video_gridview);
        await(() -> videos.getAdapter().getCount() == 1);
        // The same clip is imported twice, each time cut into its own temp file.
        for (int i = 0; i < 2; i++) {
            videos.performItemClick(null, 0, 0);
            Intent request = shadowOf(gallery).getNextStartedActivity();
            // The cut's output path, whose 2 s length is registered before the cutting screen
            // opens.
            String temp = request.getStringExtra("TempFileName");
            ShadowMediaMetadataRetriever.addMetadata(temp, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            CuttingVideoActivity cutting = Robolectric.buildActivity(CuttingVideoActivity.class, request).setup().get();
            click(cutting, R.id.ib_add_cutting_video);
            await(cutting::isFinishing);
            // The 640x480 clip becomes a 480x480 square in mpeg4 with 3 frames.
            assertEquals("mpeg4\n480\n480\n3", probe(temp, "-count_frames", "-show_entries",
                    "stream=codec_name,width,height,nb_read_frames"));
            // Only the cutting screen's result code is handed back, with no data.
            shadowOf(gallery).receiveResult(request, shadowOf(cutting).getResultCode(), null);
        }
        click(gallery, R.id.ib_select_video_confirm);
        await(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        String merged = edit.getStringExtra("VideoUrl");
        // Two 3-frame cuts merged give 6 frames.
        assertEquals("6", probe(merged, "-count_frames", "-show_entries", "stream=nb_read_frames"));

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 480, 480);
        format.setLong(MediaFormat.KEY_DURATION, 240000);
        // The merged file gets a 6 × 512 byte track of 240000 µs.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(merged), format, new byte[6 * 512]);
        PhotographStyleEdit style = Robolectric.buildActivity(PhotographStyleEdit.class, edit).setup().get();
        // A tap on the play area shows the position label.
        click(style, R.id.play_layout);
        assertEquals(View.VISIBLE, style.findViewById(R.id.currentposition).getVisibility());
        click(style, R.id.button_finish);
        await(() -> shadowOf(style).peekNextStartedActivity() != null);
        Intent preview = shadowOf(style).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The styled output keeps mpeg4, 480x480 and all 6 frames.
        assertEquals("mpeg4\n480\n480\n6", probe(preview.getStringExtra("VideoUrl"), "-count_frames",
                "-show_entries", "stream=codec_name,width,height,nb_read_frames"));
    }

    @Test
    public void testScreensOpenAndTheMediaCodecScreenProcessesItsVideo() throws Exception {
        // The camera test screen only has to open.
        Robolectric.setupActivity(TestCameraActivity.class);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
        format.setLong(MediaFormat.KEY_DURATION, 80000);
        // The fixed path that this screen reads; 2 × 512 bytes, 80 ms long.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/storage/sdcard0/DCIM/test.mp4"), format,
                new byte[2 * 512]);
        String output = ApplicationManager.getInstance().getTempVideoName();
        // Removed first so that the probe below reads this run's output.
        new File(output).delete();

        TestMediaCodecActivity activity = Robolectric.setupActivity(TestMediaCodecActivity.class);
        VideoPlaySurfaceView video = activity.findViewById(R.id.surfaceView);
        video.surfaceCreated(video.getHolder());
        // The same button starts and stops playback.
        click(activity, R.id.button);
        assertTrue(video.isPlaying());
        click(activity, R.id.button);
        assertFalse(video.isPlaying());
        // The private method test is called by reflection.
        ReflectionHelpers.callInstanceMethod(activity, "test");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Output file at:" + output, ShadowToast.getTextOfLatestToast());
        // The 640x480 input comes out 480 wide and 640 high.
        assertEquals("480\n640", probe(output, "-show_entries", "stream=width,height"));
    }
}
