/*
 * Main screen of four tabs, in order call log, contacts, messages and home, each hosting its own
 * activity. The tab tags "0" to "3" double as indices into buttonViews, the normal and pressed
 * icon arrays and the hint-voice arrays, so all of them must stay in the same order. ChangeTab
 * swaps icons, switches the tab and records the index in the app object. onRestart reads that
 * index back to honour a tab chosen by another activity, and it uses -1 to mean no request. Button
 * taps also play a short sound from a SoundPool, but only once that sound has finished loading.
 */
package com.pelverio.pelverio;

import android.app.TabActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Tab页通讯录、通话记录、短信、工具
 */

public class MainTabActivity extends TabActivity {
    private TabHost mTabHost;
    /**
     * Filled in tag order 0 to 3 by initTab; ChangeTab indexes it by tab tag.
     */
    private ArrayList<ImageView> buttonViews = new ArrayList<ImageView>();
    private int[] Button = { R.drawable.home_call_all, R.drawable.home_contact_all, R.drawable.home_message_all,
            R.drawable.home_all };
    private int[] Button_Press = { R.drawable.home_call_press, R.drawable.home_contact_press,
            R.drawable.home_message_press, R.drawable.home_life_press };
    private SoundPool pool;
    private int[] hintVoiceId;
    /**
     * Maps each loaded sample ID to whether loading has finished; every entry starts as false.
     */
    private SparseBooleanArray hintVoiceReadyMap;
    private int[] hintVoice = { R.raw.calllog, R.raw.contact, R.raw.message, R.raw.life };
    private int streamId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPool();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        pelverioApp.getInstance().addActivity(this);
        initTab();
        // With no "back_tag" extra, the screen opens on tab 1, contacts.
        int tag = getIntent().getIntExtra("back_tag", 1);
        ChangeTab(tag, false);
    }

    @Override
    protected void onRestart() {
        // 当其他Activity调用MainTabActivity时，判断之前的Tab
        int tag = pelverioApp.getInstance().GetMainTabIndex();

        // -1 means no tab was requested. The value is reset after use, because ChangeTab itself
        // stores the tag.
        if (tag != -1) {
            ChangeTab(tag, false);
            pelverioApp.getInstance().SetMainTabIndex(-1);
        }

        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is never passed to super.onKeyDown, so its default handling is skipped on
        // this screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            return false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        pelverioApp.getInstance().removeActivity(this);
        super.onDestroy();
        // Releases the SoundPool, which ends playback and frees all loaded samples.
        if (pool != null) {
            pool.stop(streamId);
            pool.release();
        }
    }

    private void initPool() {
        // Up to 4 concurrent streams, played on the alarm stream.
        pool = new SoundPool(4, AudioManager.STREAM_ALARM, 5);
        hintVoiceId = new int[4];
        hintVoiceReadyMap = new SparseBooleanArray(4);
        for (int i = 0; i < 4; i++) {
            hintVoiceId[i] = pool.load(this, hintVoice[i], 1);
            hintVoiceReadyMap.put(hintVoiceId[i], false);
            // Each pass replaces the previous listener, but any of them marks whatever sample
            // finished as ready, so one listener covers all four loads.
            SoundPool.OnLoadCompleteListener listener = new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    hintVoiceReadyMap.put(sampleId, true);
                }
            };
            pool.setOnLoadCompleteListener(listener);
        }
    }

    private void initTab() {

        ImageView calllogImageView = (ImageView) findViewById(R.id.home_more);
        ImageView homeImageView = (ImageView) findViewById(R.id.home_btn);
        ImageView contactImageView = (ImageView) findViewById(R.id.home_contact);
        ImageView messageImageView = (ImageView) findViewById(R.id.home_message);

        // The view IDs do not follow the tab names: home_more opens call log (0) and home_btn
        // opens home (3).
        calllogImageView.setOnClickListener(setClickListener(0));
        homeImageView.setOnClickListener(setClickListener(3));
        contactImageView.setOnClickListener(setClickListener(1));
        messageImageView.setOnClickListener(setClickListener(2));

        // Added in tag order, so position equals tab tag.
        buttonViews.add(calllogImageView);
        buttonViews.add(contactImageView);
        buttonViews.add(messageImageView);
        buttonViews.add(homeImageView);

        // The first tab added, "0", becomes the current tab, which ChangeTab resets on its first
        // call.
        mTabHost = getTabHost();
        // 通话记录
        mTabHost.addTab(buildTabSpec(String.valueOf(0), R.string.call, R.drawable.home_call, new Intent(this,
                CallLogActivity.class)));
        // 通讯录
        mTabHost.addTab(buildTabSpec(String.valueOf(1), R.string.contact, R.drawable.home_contact, new Intent(this,
                FastContactActivity.class)));
        // 短信
        mTabHost.addTab(buildTabSpec(String.valueOf(2), R.string.message, R.drawable.home_message, new Intent(this,
                MessageActivity.class)));
        // 唠家
        mTabHost.addTab(buildTabSpec(String.valueOf(3), R.string.home, R.drawable.home_life, new Intent(this,
                HomeActivity.class)));

    }

    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
        return mTabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
                .setContent(content);
    }

    private View.OnClickListener setClickListener(final int tag) {

        View.OnClickListener ClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeTab(tag, true);
            }
        };

        return ClickListener;

    }

    private void ChangeTab(int tag, boolean shouldVoice) {
        // 改变按钮背景
        pelverioApp.getInstance().SetMainTabIndex(tag);
        // Parses the current tag back to an index to restore that button's normal icon before the
        // new one is marked as pressed.
        int CurrentTabTag = Integer.valueOf(mTabHost.getCurrentTabTag());
        buttonViews.get(CurrentTabTag).setImageResource(Button[CurrentTabTag]);
        buttonViews.get(tag).setImageResource(Button_Press[tag]);
        // 改变Tab页面tag
        mTabHost.setCurrentTabByTag(String.valueOf(tag));
        // 播放voice
        if (shouldVoice) {
            playHintVoice(tag);
        }
    }

    private void playHintVoice(int type) {
        // Taps made before a sample finishes loading play no sound; otherwise it plays once at
        // full volume and normal rate.
        if (hintVoiceReadyMap.get(hintVoiceId[type]))
            pool.play(hintVoiceId[type], 1, 1, 1, 0, 1);
    }

}
