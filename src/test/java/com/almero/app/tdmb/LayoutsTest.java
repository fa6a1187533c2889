/*
 * Robolectric tests that inflate every layout resource and check that the views found at given ids
 * exist and are instances of the expected classes. The second test builds the custom widgets
 * directly and drives them through state changes. Both tests go through `check`, which takes a
 * layout id followed by pairs of view id and class. It reads the layout's XML source to decide how
 * to inflate it, then returns the inflated root so callers can make further checks. The shared
 * `activity` supplies the resources, the inflater and a window that views can be attached to.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almero.app.tdmb.View.DMBFrameLayout;
import com.almero.app.tdmb.View.DMBScanProgressImageView;
import com.almero.app.tdmb.View.DMBTabPager;
import com.almero.app.tdmb.View.DMBVerticalSeekBar;
import com.almero.app.tdmb.View.DMBWdgButton;
import com.almero.app.tdmb.View.DMBWdgImgLinearLayout;
import com.almero.app.tdmb.View.DMBWdgListView;
import com.almero.app.tdmb.View.DMBWdgLoadingView;
import com.almero.app.tdmb.View.DMBWdgScrView;
import com.almero.app.tdmb.View.DMBWdgScrollGauge;
import com.almero.app.tdmb.View.DMBWdgTabHeader;
import com.almero.app.tdmb.View.DMBWdgTabList;
import com.almero.app.tdmb.View.DMBWdgTextView;
import com.almero.app.tdmb.View.DMBWdgViewFlipper;
import com.almero.app.tdmb.View.DmbAotBackgroundView;
import com.almero.app.tdmb.View.DmbAotChannelInfoView;
import com.almero.app.tdmb.View.DmbAotChannelListView;
import com.almero.app.tdmb.View.DmbAotLoadingImageView;
import com.almero.app.tdmb.View.DmbAotPlayerTitleView;
import com.almero.app.tdmb.View.DmbAotPlayerView;
import com.almero.app.tdmb.View.DmbAotResizerView;
import com.almero.app.tdmb.View.DmbAotScanView;
import com.almero.app.tdmb.View.DmbAotTitleBarExView;
import com.almero.app.tdmb.View.DmbAotView;
import com.almero.app.tdmb.View.Layout_Recording;
import com.almero.app.tdmb.View.Layout_SoftKey;
import com.almero.app.tdmb.View.MainLayoutChList;
import com.almero.app.tdmb.View.MainLayoutPlayer;
import com.almero.app.tdmb.View.MainLayoutSmartCover;
import com.almero.app.tdmb.adapter.DMBContentsAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each layout inflates, and the views the code looks up in it are of the classes it casts them to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity.
     * The activity is taken through `setup`, which gives it resources and a window that
     * `setContentView` can use.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The loop passes each file name in the layout source directory, minus ".xml", to
     * `getIdentifier`. No id pairs are given, so only inflation is checked. A file with no
     * matching resource yields 0, and `getResourceEntryName(0)` inside `check` throws, which fails
     * the test.
     */
    @Test
    public void eachLayoutInflatesWithTheViewClassesTheCodeCasts() throws Exception {
        // Every layout file inflates; the ones the code looks into are checked view by view below.
        for (String file : new File("src/main/res/layout").list())
            check(activity.getResources().getIdentifier(file.replace(".xml", ""), "layout", activity.getPackageName()));

        // The root returned here is kept so that the flipper's children can be checked by position
        // below.
        View main = check(R.layout.main, R.id.screenview, DMBWdgScrView.class, R.id.dmbfilpview, DMBWdgViewFlipper.class,
                R.id.mainlayout_player, MainLayoutPlayer.class, R.id.mainlayout_channellist, MainLayoutChList.class,
                R.id.mainlayout_smartcover, MainLayoutSmartCover.class);
        // Presence alone is not enough here. The assertions fix the order of the flipper's
        // children: index 0 is the player, 1 the channel list and 2 the smart cover. Moving a
        // child in the layout fails this test even though every id still resolves.
        ViewGroup flipper = main.findViewById(R.id.dmbfilpview);
        assertEquals(R.id.mainlayout_player, flipper.getChildAt(0).getId());
        assertEquals(R.id.mainlayout_channellist, flipper.getChildAt(1).getId());
        assertEquals(R.id.mainlayout_smartcover, flipper.getChildAt(2).getId());
        // The same class may be expected at several ids, for example both the brightness and the
        // volume gauge must be `DMBWdgScrollGauge`.
        check(R.layout.layout_screen, R.id.screensurfview, SurfaceView.class, R.id.imgviewer, DMBWdgImgLinearLayout.class,
                R.id.setting_layout, FrameLayout.class, R.id.radio_skin, ImageView.class,
                R.id.screen_info_parent, FrameLayout.class, R.id.brightness_gauge, DMBWdgScrollGauge.class,
                R.id.volume_gauge, DMBWdgScrollGauge.class, R.id.screen_info, LinearLayout.class,
                R.id.screeninfo, DMBWdgTextView.class, R.id.loadinglayout, DMBWdgLoadingView.class,
                R.id.scan_progress_image, DMBScanProgressImageView.class, R.id.debuginfo, DMBWdgTextView.class,
                R.id.default_bg, ImageView.class, R.id.img_contents, ImageView.class, R.id.screen_background, ImageView.class);
        check(R.layout.loading_img, R.id.loading_anim_view, ImageView.class);
        // A pair with `View.class` only asserts that the id exists, since every view passes
        // `isInstance` for `View`.
        check(R.layout.layout_scroll_guage, R.id.gauge, View.class, R.id.gauge_icon, ImageView.class,
                R.id.gauge_bg, RelativeLayout.class);
        // The soft-key area must be a `Layout_SoftKey`, whose own layout is checked on the next
        // call.
        check(R.layout.mainlayout_player, R.id.softkeyview, Layout_SoftKey.class, R.id.volume_layer, LinearLayout.class,
                R.id.volume, DMBWdgButton.class, R.id.local_playprgbar, SeekBar.class,
                R.id.local_playtime, DMBWdgTextView.class, R.id.local_totalplaytime, DMBWdgTextView.class);
        // Before it is inflated, `localsoftkeystub` is still a `ViewStub`. The stub's own layout
        // is checked separately on the next call, because its contents are not in this tree until
        // the stub is inflated.
        check(R.layout.layout_softkey, R.id.softkeyflipper, DMBWdgViewFlipper.class, R.id.playinfosoftkey, LinearLayout.class,
                R.id.play_type_icon, ImageView.class, R.id.playinformation, DMBWdgTextView.class,
                R.id.play_service_info, DMBWdgTextView.class, R.id.chinfoname, DMBWdgButton.class,
                R.id.chup_btn, DMBWdgButton.class, R.id.chdown_btn, DMBWdgButton.class, R.id.chinfoname_split, View.class,
                R.id.localsoftkeystub, ViewStub.class, R.id.local_controlkey, LinearLayout.class);
        check(R.layout.dmb_viewstub_localsoftkey, R.id.localsoftkey, LinearLayout.class,
                R.id.localplay_rew, DMBWdgButton.class, R.id.localplay_pause, DMBWdgButton.class,
                R.id.localplay_ff, DMBWdgButton.class, R.id.file_name, DMBWdgTextView.class);
        // This is the largest id list. `tab_body` must be a `DMBTabPager` and `chlist_filestub` is
        // still an uninflated `ViewStub` here.
        check(R.layout.mainlayout_channellist, R.id.tab_listview, DMBWdgTabList.class, R.id.tab_header, DMBWdgTabHeader.class,
                R.id.tab_body, DMBTabPager.class, R.id.delete_confirm_layout, LinearLayout.class,
                R.id.delete_cancel, DMBWdgTextView.class, R.id.delete_confirm, DMBWdgTextView.class,
                R.id.chlist_playinformation, DMBWdgTextView.class, R.id.chlist_play_service_info, DMBWdgTextView.class,
                R.id.chlist_local_playtime, DMBWdgTextView.class, R.id.chlist_local_totalplaytime, DMBWdgTextView.class,
                R.id.chlist_play_type_icon, ImageView.class, R.id.chlistviewflipper, DMBWdgViewFlipper.class,
                R.id.chlist_filestub, ViewStub.class, R.id.chlist_airplay_previous, DMBWdgButton.class,
                R.id.chlist_airplay_next, DMBWdgButton.class, R.id.chlistsoftkey, LinearLayout.class,
                R.id.chlist_localctrlkey, LinearLayout.class, R.id.screen_layout, RelativeLayout.class,
                R.id.chlist_volume, DMBWdgButton.class, R.id.chlist_local_playprgbar, SeekBar.class);
        // The file-play buttons are checked in their own layout, apart from the channel-list tree
        // that holds the stub.
        check(R.layout.dmb_viewstub_chlist_softkey_file, R.id.chlist_localplay_rew, DMBWdgButton.class,
                R.id.chlist_localplay_pause, DMBWdgButton.class, R.id.chlist_localplay_ff, DMBWdgButton.class);
        // `dmb_deletemode_stub` stays a `ViewStub`, and its delete-mode layout is checked on the
        // next call.
        check(R.layout.layout_header, R.id.tab_viewflipper, ViewFlipper.class, R.id.tab_chlist, DMBWdgTextView.class,
                R.id.tab_filelist, DMBWdgTextView.class, R.id.dmb_deletemode_stub, ViewStub.class);
        check(R.layout.dmb_viewstub_tabheader_deletemode, R.id.cancel_delmode, DMBWdgButton.class,
                R.id.selector_textview, DMBWdgTextView.class);
        check(R.layout.layout_chlist, R.id.btn_chlist_scan, DMBWdgTextView.class, R.id.chlist_listview, DMBWdgListView.class);
        // The `instanceof` check tests the returned root. For a non-merge file that root is the
        // layout's own root element, so `layout_filelist` must have a `LinearLayout` root.
        assertTrue(check(R.layout.layout_filelist, R.id.filelist_listview, DMBWdgListView.class) instanceof LinearLayout);
        // `recordingInfo` must be a `Layout_Recording`, the same class that the second test nests
        // and drives directly.
        check(R.layout.layout_indicator, R.id.rssi_state, ImageView.class, R.id.battery, ImageView.class,
                R.id.auto_close_icon, ImageView.class, R.id.rssi_icon, ImageView.class,
                R.id.local_voice_state, ImageView.class, R.id.motion_recog_icon, ImageView.class,
                R.id.text_time, TextView.class, R.id.hold, DMBWdgButton.class, R.id.go_aot, DMBWdgButton.class,
                R.id.delete, DMBWdgButton.class, R.id.capture, DMBWdgButton.class, R.id.record, DMBWdgButton.class,
                R.id.indicator_file_name, DMBWdgTextView.class, R.id.action_buttons, LinearLayout.class,
                R.id.indicator, LinearLayout.class, R.id.recordingInfo, Layout_Recording.class);
        check(R.layout.layout_recording, R.id.rssi_icon_weak_recording, ImageView.class,
                R.id.rssi_null_weak_recording, ImageView.class, R.id.rec_divider, ImageView.class,
                R.id.recordtext, DMBWdgTextView.class, R.id.recordtime, DMBWdgTextView.class);
        // The weak-signal indicator repeats the indicator's icons under ids with a "_weak" suffix.
        check(R.layout.layout_weakrssi, R.id.rssi_icon_weak, ImageView.class, R.id.rssi_null_weak, ImageView.class,
                R.id.auto_close_icon_weak, ImageView.class, R.id.local_voice_state_weak, ImageView.class,
                R.id.motion_recog_icon_weak, ImageView.class, R.id.battery_weak, ImageView.class,
                R.id.text_time_weak, TextView.class);
        check(R.layout.mainlayout_smartcover, R.id.scover_prev_button, DMBWdgButton.class,
                R.id.scover_next_button, DMBWdgButton.class, R.id.scover_close_button, DMBWdgButton.class,
                R.id.channel_name, DMBWdgTextView.class, R.id.service_name, DMBWdgTextView.class,
                R.id.scover_rssi_level, ImageView.class, R.id.scover_text_time, TextView.class);
        check(R.layout.dmb_capture_preview, R.id.capture_layout, LinearLayout.class, R.id.capsel1, DMBWdgButton.class,
                R.id.capsel2, DMBWdgButton.class, R.id.capsel3, DMBWdgButton.class);
        // The pager here is the support library's `ViewPager`, and both of its lists must be
        // `DMBWdgListView`.
        check(R.layout.dmbpop_cflist, R.id.popuptab_chlist, DMBWdgButton.class, R.id.popuptab_filelist, DMBWdgButton.class,
                R.id.viewpager, ViewPager.class, R.id.channelList, DMBWdgListView.class, R.id.fileList, DMBWdgListView.class);
        check(R.layout.dmbpop_config, R.id.backlight_progress, SeekBar.class);
        // The volume popup's bar must be the custom `DMBVerticalSeekBar`, not the plain `SeekBar`
        // used at `backlight_progress`.
        check(R.layout.dmbpop_volume, R.id.volume_step, TextView.class, R.id.volume_icon, ImageView.class,
                R.id.volume_seekbar, DMBVerticalSeekBar.class);
        check(R.layout.dmbpop_voice_command_helper, R.id.play_helper, LinearLayout.class,
                R.id.screen_helper, LinearLayout.class);
        // This check passes either if the root element is a `FrameLayout` or if the file uses
        // merge. In the merge case `check` returns the `FrameLayout` it created as the parent.
        assertTrue(check(R.layout.dmbpop_rename, R.id.edit_text, EditText.class, R.id.text_delete_btn, Button.class,
                R.id.text_undo_btn, Button.class) instanceof FrameLayout);
        // This lookup uses the framework id `android.R.id.list` rather than an app id, and it must
        // still resolve to the custom list class.
        check(R.layout.dmb_menu_select, android.R.id.list, DMBWdgListView.class, R.id.menu_outside, View.class);
        check(R.layout.dmb_listitem_menu, R.id.menu_item, TextView.class);
        // Several item layouts reuse `ch_name`, `service_name` and `list_channel_item_type`. Each
        // `check` searches only its own freshly inflated root, so the shared ids do not interfere.
        check(R.layout.dmb_listitem_channel, R.id.ch_name, TextView.class, R.id.service_name, TextView.class,
                R.id.list_channel_item_type, ImageView.class, R.id.list_favorites_icon, ImageView.class);
        check(R.layout.dmb_aot_channel_list_item, R.id.ch_name, TextView.class, R.id.service_name, TextView.class,
                R.id.list_channel_item_type, ImageView.class);
        check(R.layout.dmb_listitem_content, R.id.contentitem, LinearLayout.class, R.id.file_name, TextView.class,
                R.id.checkbox_layout, FrameLayout.class, R.id.checkbox_view, CheckBox.class,
                R.id.play_state, ImageView.class, R.id.file_thumb, ImageView.class);
        check(R.layout.dmb_listitem_chfillist, R.id.ch_name, TextView.class, R.id.service_name, TextView.class,
                R.id.list_channel_item_type, ImageView.class, R.id.contentitem, LinearLayout.class);
        check(R.layout.dmb_listitem_section, R.id.section_name, TextView.class);
        check(R.layout.dmb_listitem_dialog_section, R.id.section_name, TextView.class);
        check(R.layout.dmb_smartcover_toast_layout, R.id.sover_toast_message, TextView.class);
        check(R.layout.dmb_toast_layout, R.id.toast_message, TextView.class);
        // The three thumbnail ids are only required to exist, since they are checked against
        // `View`.
        check(R.layout.layout_mediacover_widget, R.id.dmb_widget_channel, TextView.class,
                R.id.dmb_widget_service, TextView.class, R.id.dmb_widget_thumbnail, View.class,
                R.id.dmb_widget_thumbnail_no_content, View.class, R.id.dmb_widget_thumbnail_frame, View.class);
        // The root itself must be a `DmbAotView`. This also means `dmb_aot_main` cannot be a merge
        // file, because then `check` would return a plain `FrameLayout` and the assertion would
        // fail.
        assertTrue(check(R.layout.dmb_aot_main, R.id.aot_player_view, DmbAotPlayerView.class,
                R.id.aot_background, DmbAotBackgroundView.class, R.id.aot_loading_image_view, DmbAotLoadingImageView.class,
                R.id.aot_player_title, DmbAotPlayerTitleView.class, R.id.aot_player_app_icon, ImageView.class,
                R.id.aot_go_list_icon, ImageView.class, R.id.aot_player_close_icon, ImageView.class,
                R.id.aot_channel_navigator, RelativeLayout.class, R.id.aot_channel_prev, ImageView.class,
                R.id.aot_channel_next, ImageView.class, R.id.aot_screen_info, DMBWdgTextView.class,
                R.id.aot_channel_info, DmbAotChannelInfoView.class, R.id.aot_rssi_icon, ImageView.class,
                R.id.aot_rssi_level, ImageView.class, R.id.aot_channel_text_view, DMBWdgTextView.class,
                R.id.aot_resizer, DmbAotResizerView.class, R.id.aot_channel_list_main, DmbAotChannelListView.class,
                R.id.aot_scan_button, Button.class, R.id.aot_channel_listview, DMBWdgListView.class,
                R.id.aot_scanning_view, DmbAotScanView.class, R.id.aot_scan_progress_image, DMBScanProgressImageView.class,
                R.id.aot_scan_progress_text, TextView.class, R.id.aot_channel_empty_view, DMBWdgTextView.class,
                R.id.aot_channel_main_view, FrameLayout.class) instanceof DmbAotView);
        // As with `dmb_aot_main`, the root must be the custom class, so this file cannot use merge
        // either.
        assertTrue(check(R.layout.dmb_aot_titlebar_ex, R.id.aot_title_mode, ImageView.class) instanceof DmbAotTitleBarExView);
    }

    /**
     * Each block builds a widget in code, drives it through a change, and asserts the visible
     * result. Blocks without an assertion pass as long as nothing throws.
     */
    @Test
    public void widgetsKeepTheirStateThroughChanges() throws Exception {
        // Each of three nested layouts gets a view state and a local play state once.
        int[] calls = new int[2];
        // `calls[0]` counts calls to `setLocalPlayerStart` and `calls[1]` counts calls to
        // `setLocalPlayerPause`, summed over all three layouts.
        Layout_Recording[] nested = new Layout_Recording[3];
        for (int i = 0; i < nested.length; i++) {
            // These anonymous subclasses replace the two methods with counters, so the test sees
            // how often the state calls reach each layout without running what the layouts would
            // normally do.
            nested[i] = new Layout_Recording(activity) {
                @Override
                public void setLocalPlayerStart(int viewState) {
                    calls[0]++;
                }

                @Override
                public void setLocalPlayerPause(boolean enabled) {
                    calls[1]++;
                }
            };
            // The layouts are chained, so `nested[0]` holds `nested[1]`, which holds `nested[2]`.
            // State set on the outermost layout has to travel two levels down.
            if (i > 0)
                nested[i - 1].addView(nested[i]);
        }
        // The trailing 1, 1, 0 arguments are passed as they stand. Only the view state decides
        // what the counters should see.
        nested[0].setViewState(nested[0], DMBFrameLayout.VIEWSTATE_REC, 1, 1, 0);
        nested[0].setLocalPlayState(nested[0], DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE, true);
        // The expected {3, 3} means one call of each method per layout. Missing a child gives less
        // than 3, and delivering twice to one layout gives more.
        assertArrayEquals(new int[] { 3, 3 }, calls);

        // The image layout shows again after GONE; a loading view made in code changes its image.
        DMBWdgImgLinearLayout images = new DMBWdgImgLinearLayout(activity, null);
        // The layout is attached as content first, because `isShown` needs the view attached to a
        // window and every ancestor visible.
        activity.setContentView(images);
        images.setVisibility(View.GONE);
        images.setVisibility(View.VISIBLE);
        assertTrue(images.isShown());

        // The view is built without an attribute set, and the test only requires that changing its
        // image does not throw.
        new DMBWdgLoadingView(activity).changeLoadingView(R.drawable.video_gesture_volume);

        // A drag of a pixel from a set step keeps it, near the top too.
        DMBWdgScrollGauge gauge = LayoutInflater.from(activity).inflate(R.layout.layout_screen, new FrameLayout(activity))
                .findViewById(R.id.volume_gauge);
        gauge.findViewById(R.id.gauge_bg).layout(0, 0, 40, 280);
        List<Integer> reported = new ArrayList<>();
        gauge.setStepChangedListener(reported::add);
        // Both step values are set and then given a one-unit `drawstep`. The test's own comment
        // calls 14 the case near the top.
        for (int step : new int[] { 5, 14 }) {
            gauge.setStep(step);
            gauge.drawstep(1);
        }
        // An empty list means that neither one-pixel move made the gauge report a step change.
        assertEquals(new ArrayList<Integer>(), reported);

        // An outlined text drawn while disabled gets its colour back; a shadow colour may be a resource.
        DMBWdgTextView text = new DMBWdgTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.borderWidth, "2").addAttribute(android.R.attr.shadowColor, "@color/defaultTextColor").build());
        text.setTextColor(Color.BLUE);
        text.setEnabled(false);
        // Drawing while disabled is the path that must not leave a different text colour behind.
        // The assertion after re-enabling expects the blue that was set before.
        text.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        text.setEnabled(true);
        assertEquals(Color.BLUE, text.getCurrentTextColor());

        // Text replaced by a plain string stays through a configuration change.
        DMBWdgButton button = new DMBWdgButton(activity);
        // The resource text is set first and then replaced by a plain string. The configuration
        // change must not bring the resource text back.
        button.setTxt(R.string.tkn_chscan);
        button.setTxt("Plain");
        button.dispatchConfigurationChanged(activity.getResources().getConfiguration());
        StringBuilder drawn = new StringBuilder();
        // Only the `drawText(String, float, float, Paint)` overload is recorded. If the button
        // drew its text through another overload, `drawn` would stay empty and the assertion would
        // fail.
        button.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String string, float x, float y, Paint paint) {
                drawn.append(string);
            }
        });
        assertEquals("Plain", drawn.toString());

        // Multiple choice after the contents adapter was replaced by another kind.
        DMBWdgListView list = new DMBWdgListView(activity);
        // The contents adapter gets an empty list, and the `ArrayAdapter` that replaces it has no
        // items, so no row is ever inflated.
        list.setAdapter(new DMBContentsAdapter(activity, new ArrayList<>()));
        list.setAdapter(new ArrayAdapter<String>(activity, 0));
        // No assertion follows. The test passes as long as multiple choice can be set once the
        // contents adapter has been replaced by another kind.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    /** Inflates the layout as the code does and checks each id's view against its class; returns the root. */
    private View check(int layout, Object... idsAndClasses) throws Exception {
        // The entry name is the layout's file name without ".xml", and it is used both to find the
        // source file and in failure messages.
        String name = activity.getResources().getResourceEntryName(layout);
        // Merge detection is a plain substring search in the source text, so any occurrence of
        // "<merge" in the file counts.
        boolean merge = new String(Files.readAllBytes(new File("src/main/res/layout", name + ".xml").toPath()))
                .contains("<merge");
        // A merge root can only be inflated into a parent with attach set to true, and in that
        // case `inflate` returns that parent. Otherwise the layout is inflated with no parent and
        // its own root comes back.
        View root = LayoutInflater.from(activity).inflate(layout, merge ? new FrameLayout(activity) : null, merge);
        // Arguments are read in pairs: an id at even index i, then its class at i + 1. An odd
        // count runs past the end of the array.
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            // `findViewById` searches the root and all its descendants, so an id that appears
            // twice yields the first match found.
            View view = root.findViewById((Integer) idsAndClasses[i]);
            String what = name + "/" + activity.getResources().getResourceEntryName((Integer) idsAndClasses[i]);
            assertNotNull(what, view);
            // The message names the actual class, which is safe to read because the null case has
            // already failed on the line above.
            assertTrue(what + " is " + view.getClass().getName(), ((Class<?>) idsAndClasses[i + 1]).isInstance(view));
        }
        return root;
    }
}
