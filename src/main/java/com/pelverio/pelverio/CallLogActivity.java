/*
 * Loads the device call log in the background and shows it on a three-page ViewPager, with header
 * tabs whose text color and arrow mark the current page. When the static DbHelper.SHOULDRELOADCALL
 * flag is set, onResume allocates fresh lists, installs a new pager adapter and starts an
 * AsyncQueryHandler query. onQueryComplete then groups the calls by cached name, or by number when
 * there is no name, fills the three page lists and a per-key detail map, and notifies the page
 * adapters. Each page shows one row per key (its newest call) under date header rows, and a tap
 * hands all calls for that key to a detail screen. Unread missed-call counts are kept per key and
 * shown as a badge on each row.
 */
package com.pelverio.pelverio;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;
import com.pelverio.util.DbHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CallLogActivity extends BaseActivity {

    private static final String Tag = "CallLogActivity";
    /**
     * Keys of each row map, read by index elsewhere: 0 type, 1 name, 2 time (or the date label in
     * a header row), 3 duration, 4 phone. Call rows hold all five keys and header rows only key 2,
     * which is how the adapters tell them apart.
     */
    private static String[] mapkey = {"type", "name", "date", "duration",
            "phone"};
    /**
     * Tells this instance's later loads that its pager pages have been created before.
     */
    private boolean hasCome = false;// 第一次加载标志位

    /**
     * One ListView per pager page, created once in initView and reused; the pager adapter adds and
     * removes these same views, so after initView getCount is always 3.
     */
    private ArrayList<ListView> mViewItems = new ArrayList<ListView>();// viewpager列表内容
    /**
     * One adapter slot per page index, created in onCreate holding three nulls and filled when the
     * pager instantiates that page; onQueryComplete notifies whichever slots are non-null.
     */
    private BaseAdapter[] adapter;// 维护的adapter

    private TextView headTextView;// 页面头部
    private TextView relativeTextView;// 相关
    private ImageView relativeImageView;// 相关箭头
    private TextView contactTextView;// 联系人
    private ImageView contactImageView;// 联系人箭头
    private TextView strangerTextView;// 陌生人
    private ImageView strangerImageView;// 陌生人箭头
    private ProgressBar bar;// 进度条
    private ViewPager viewPager;// 主显示框

    private ArrayList<HashMap<String, Object>> strangerArrayList;// 陌生人列表
    private ArrayList<HashMap<String, Object>> contactArrayList;// 联系人列表
    private ArrayList<HashMap<String, Object>> relativeArrayList;// 相关列表
    /**
     * Keyed by cached name, or by number when the call has no name; each value is that key's full
     * call history, with a date header map before each new day, and is handed to the detail screen
     * on tap.
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> allHashMap;// 所有号码对应列表

    private LayoutInflater inflater;// 界面绘制实例
    /**
     * Order follows the CallLog.Calls type values 1, 2 and 3 (incoming, outgoing, missed), so
     * updateData indexes this array with the type minus one.
     */
    private int[] imgIds = {R.drawable.calllog_incoming,
            R.drawable.calllog_outgoing, R.drawable.calllog_missed};// 通话种类图标
    /**
     * Checked in onQueryComplete to decide whether a missing cached name is looked up by number
     * through CommonUtil.
     */
    private String brandString = Build.BRAND;// 手机品牌

    private DbHelper helper;
    /**
     * Unread count per allHashMap key: starts at the NEW value of the key's newest call when that
     * call is missed, else 0, then grows by one for each later missed call with NEW above zero;
     * set back to 0 when the key is opened.
     */
    private HashMap<String, Integer> unReadMap;// 电话未读数标记
    /**
     * Only the handler stored here may fill the lists; onQueryComplete compares itself with this
     * field and discards results from any other handler.
     */
    private QueryHandler queryHandler;// 最近一次查询

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log);
        SetMainTab(0);
        // The helper stays open for the activity's life because onQueryComplete reads the
        // fast-contact table through it; onDestroy closes it.
        helper = new DbHelper(this);
        helper.open();
        inflater = LayoutInflater.from(this);
        initView();
        // The pager adapter is only installed in onResume, so no page is instantiated before this
        // array exists.
        adapter = new BaseAdapter[3];
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // isHomePress is a flag on the application object: when it is set, returning to this
        // screen forces a reload; otherwise the flag is set so the next restart will reload.
        if (pelverioApp.isHomePress) {
            DbHelper.SHOULDRELOADCALL = true;
            CommonUtil.log(Tag, "Calllog activity restart");
        } else {
            pelverioApp.isHomePress = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bar != null && bar.isShown()) {// 进度条仍显示说明数据尚未加载完成，需要重新加载
            DbHelper.SHOULDRELOADCALL = true;
        }
        if (DbHelper.SHOULDRELOADCALL) {
            // Every container is replaced rather than cleared, so adapters bound to the old lists
            // keep showing old data until the pages are rebuilt below.
            unReadMap = new HashMap<String, Integer>();
            allHashMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();
            relativeArrayList = new ArrayList<HashMap<String, Object>>();// 相关列表
            contactArrayList = new ArrayList<HashMap<String, Object>>();// 联系人列表
            strangerArrayList = new ArrayList<HashMap<String, Object>>();// 陌生人列表
            // A new adapter makes the pager instantiate its pages again against the newly
            // allocated lists.
            ViewPagerAdapter viewAdapter = new ViewPagerAdapter();
            viewPager.setAdapter(viewAdapter);
            viewPager.setOnPageChangeListener(PageChangeListener);
            // Storing the new handler here makes any older query still running fail the identity
            // check in onQueryComplete.
            queryHandler = new QueryHandler(
                    CallLogActivity.this.getContentResolver());
            // Newest calls first; the grouping in onQueryComplete needs this order so that the
            // first call seen for a key is its latest and each date header is added before the
            // rows of that date.
            queryHandler.startQuery(0, null, CallLog.Calls.CONTENT_URI, null,
                    null, null, " date DESC");
            // On every load after the first, pages 0 and 1 are removed and instantiated again so
            // their ListViews get adapters over the new lists, and the pager returns to the first
            // page.
            if (hasCome) {
                viewPager.getAdapter().destroyItem(viewPager, 1, null);
                viewPager.getAdapter().destroyItem(viewPager, 0, null);

                viewPager.getAdapter().instantiateItem(viewPager, 1);
                viewPager.getAdapter().instantiateItem(viewPager, 0);
                viewPager.setCurrentItem(0);// 重置 界面回复时候选中项
            } else {
                hasCome = true;
            }
            // Resets the tab highlight to the first tab to match the pager position.
            setTabSelection(0);
            // Cleared only here, after the query has started; onDestroy, onRestart and a
            // still-visible bar set it again.
            DbHelper.SHOULDRELOADCALL = false;
        }
    }

    private void initView() {
        bar = (ProgressBar) findViewById(R.id.bar);
        headTextView = (TextView) findViewById(R.id.head_title);
        headTextView.setText(getResources().getString(R.string.call));

        relativeTextView = (TextView) findViewById(R.id.home_call_relative);
        relativeTextView.setOnClickListener(relativeListener);
        relativeImageView = (ImageView) findViewById(R.id.home_call_relative_arrow);
        contactTextView = (TextView) findViewById(R.id.home_call_contact);
        contactTextView.setOnClickListener(contactListener);
        contactImageView = (ImageView) findViewById(R.id.home_call_contact_arrow);
        strangerTextView = (TextView) findViewById(R.id.home_call_stranger);
        strangerTextView.setOnClickListener(strangerListener);
        strangerImageView = (ImageView) findViewById(R.id.home_call_stranger_arrow);
        viewPager = (ViewPager) findViewById(R.id.call_viewpager);
        // Three identical list pages are inflated without a parent; the pager adapter attaches
        // them to the pager when it instantiates each page.
        mViewItems.add((ListView) inflater.inflate(R.layout.listview, null));
        mViewItems.add((ListView) inflater.inflate(R.layout.listview, null));
        mViewItems.add((ListView) inflater.inflate(R.layout.listview, null));
    }

    /**
     * Each tab click highlights its own tab and moves the pager to the same index; the page change
     * listener then highlights that tab a second time.
     */
    private View.OnClickListener relativeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTabSelection(0);
            viewPager.setCurrentItem(0);
        }
    };
    private View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTabSelection(1);
            viewPager.setCurrentItem(1);
        }
    };
    private View.OnClickListener strangerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTabSelection(2);
            viewPager.setCurrentItem(2);
        }
    };

    public ViewPager.OnPageChangeListener PageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int arg0) {
            // Only indices 0 to 2 exist; setTabSelection treats anything other than 0 and 1 as the
            // last tab.
            if (arg0 != 3)// 异常位置
                setTabSelection(arg0);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Resets all three tabs to gray with the unselected arrow and then marks one; every index
     * other than 0 and 1 marks the third tab.
     */
    private void setTabSelection(int index) {
        clearSelection();
        if (index == 0) {
            relativeTextView.setTextColor(getResources().getColor(R.color.white));
            relativeImageView.setImageResource(R.drawable.arrow);
        } else if (index == 1) {
            contactTextView.setTextColor(getResources().getColor(R.color.white));
            contactImageView.setImageResource(R.drawable.arrow);
        } else {
            strangerTextView.setTextColor(getResources().getColor(R.color.white));
            strangerImageView.setImageResource(R.drawable.arrow);
        }
    }

    private void clearSelection() {
        relativeTextView.setTextColor(getResources().getColor(R.color.contract_gray));
        contactTextView.setTextColor(getResources().getColor(R.color.contract_gray));
        strangerTextView.setTextColor(getResources().getColor(R.color.contract_gray));
        relativeImageView.setImageResource(R.drawable.arrow_unselect);
        contactImageView.setImageResource(R.drawable.arrow_unselect);
        strangerImageView.setImageResource(R.drawable.arrow_unselect);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forces the next instance of this screen to reload the call log.
        DbHelper.SHOULDRELOADCALL = true;
        // A query still running then fails the identity check in onQueryComplete and only closes
        // its cursor.
        queryHandler = null;
        if (helper != null && helper.isOpen())
            helper.close();
    }

    /**
     * Pages are the prebuilt ListViews themselves, so isViewFromObject compares identity and
     * destroyItem only detaches the view, keeping it for reuse.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mViewItems.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewItems.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each call builds a new adapter over the list field as it stands at that moment,
            // which is why onResume rebuilds pages after replacing the lists.
            ListView convertView = mViewItems.get(position);
            switch (position) {
                case 0:
                    // The first two pages use the layout without the add-contact button; only the
                    // third page, whose rows have no name, offers it.
                    adapter[0] = new ContentNoaddAdapter(relativeArrayList);
                    break;
                case 1:
                    adapter[1] = new ContentNoaddAdapter(contactArrayList);
                    break;
                case 2:
                    adapter[2] = new ContentAdapter(strangerArrayList);
                    break;
            }
            convertView.setAdapter(adapter[position]);
            convertView.setOnItemClickListener(itemClickListener);
            container.addView(convertView);
            return convertView;
        }
    }

    /**
     * Maps a page index to the list its adapter shows; any other index gives null.
     */
    private ArrayList<HashMap<String, Object>> getList(int position) {
        ArrayList<HashMap<String, Object>> list = null;
        switch (position) {
            case 0:
                list = relativeArrayList;
                break;
            case 1:
                list = contactArrayList;
                break;
            case 2:
                list = strangerArrayList;
                break;
        }
        return list;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the current page's list directly; header rows are disabled by
            // the adapters' isEnabled, so clicks arrive only for call rows, which carry both name
            // and phone.
            HashMap<String, Object> map = getList(viewPager.getCurrentItem())
                    .get(position);
            CommonUtil.maskCalllogRead(getApplicationContext(),
                    (String) map.get(mapkey[4]));
            Intent mIntent = new Intent(CallLogActivity.this,
                    CalllogDetailActivity.class);
            Bundle mBundle = new Bundle();
            String nameString = (String) map.get(mapkey[1]);
            // Rows without a name store "", so the number becomes the key, matching how
            // onQueryComplete keys allHashMap and unReadMap.
            if (nameString.length() == 0) {
                nameString = (String) map.get(mapkey[4]);
            }
            // Clears the badge for this key; the list shows the change the next time its rows are
            // redrawn.
            unReadMap.put(nameString, 0);
            mBundle.putString("callName", nameString);
            // The detail screen gets this key's whole history, date header maps included, as one
            // serialized list.
            mBundle.putSerializable("callDetail",
                    (Serializable) allHashMap.get(nameString));
            mIntent.putExtras(mBundle);
            startActivity(mIntent);
        }
    };

    /**
     * Runs the call-log query off the main thread and delivers the cursor on the thread that
     * created the handler, here the UI thread, so lists and views can be changed directly in
     * onQueryComplete.
     */
    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // A query overtaken by a newer one, or ending after onDestroy, fills nothing.
            if (cursor != null && this != queryHandler) {
                cursor.close();
                return;
            }
            // Read once so each call's date label can omit the year when it equals the current
            // year.
            int cur_year = Calendar.getInstance().get(Calendar.YEAR);
            if (cursor != null) {
                // One list of date labels already inserted per page (0, 1 and 2), so each date
                // header appears at most once on each page.
                HashMap<Integer, ArrayList<String>> tmpMap = new HashMap<Integer, ArrayList<String>>();
                for (int i = 0; i < 3; i++) {
                    ArrayList<String> tmpSet = new ArrayList<String>();
                    tmpMap.put(i, tmpSet);
                }
                // For each key, the date labels already inserted into that key's detail list in
                // allHashMap.
                HashMap<String, ArrayList<String>> tmpAllMap = new HashMap<String, ArrayList<String>>();

                // Column 1 of each fast-contact row holds comma-separated numbers; each is stored
                // without its "+86" prefix so it can be compared with call numbers stripped the
                // same way.
                Cursor mCursor = helper.getFastContact(DbHelper.FAST);
                ArrayList<String> phoneArrayList = new ArrayList<String>();
                if (mCursor.getCount() != 0) {
                    do {
                        String[] phoneStrings = mCursor.getString(1).split(",");
                        for (int i = 0; i < phoneStrings.length; i++) {
                            String phone = phoneStrings[i].replace("+86", "");
                            phoneArrayList.add(phone);
                        }
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
                // With an empty call log the lists stay empty, but the bar is still hidden and the
                // adapters notified below.
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // Stays 0 for every call type except missed, where it takes the NEW
                        // column.
                        int read = 0;
                        String number = cursor.getString(cursor
                                .getColumnIndex(CallLog.Calls.NUMBER));
                        number = number.replace("+86", "");
                        String type = cursor.getString(cursor
                                .getColumnIndex(CallLog.Calls.TYPE));
                        if (Integer.valueOf(type) == CallLog.Calls.MISSED_TYPE) {//未接来电增加read条数
                            read = cursor.getInt(cursor
                                    .getColumnIndex(CallLog.Calls.NEW));
                        }
                        // The "yyyy-MM-dd HH:mm" text is split on the space into a date part and a
                        // time part, so a time part of "09:15" becomes the row's time "09:15"; the
                        // date part is split on "-" into year, month and day.
                        SimpleDateFormat sfd = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        Date date = new Date(Long.parseLong(cursor.getString(cursor
                                .getColumnIndexOrThrow(CallLog.Calls.DATE))));
                        String[] timeArray = sfd.format(date).split(" ");
                        String[] time_s = timeArray[0].split("-");
                        String year = "";
                        // The year and "年" are prefixed only for calls from another year; month
                        // and day pass through CommonUtil.deleteZero before "月" and "日" are
                        // appended.
                        if (cur_year != Integer.valueOf(time_s[0])) {
                            year = time_s[0] + "年";
                        }
                        String time = timeArray[1];
                        String time_o = year + CommonUtil.deleteZero(time_s[1])
                                + "月" + CommonUtil.deleteZero(time_s[2]) + "日";
                        String name = cursor.getString(cursor
                                .getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
                        // For one Build.BRAND value a missing cached name is looked up by number
                        // through CommonUtil; on other devices a null name makes the call a
                        // stranger.
                        if (brandString.equals("Meizu") && name == null) {
                            name = CommonUtil.getContactName(
                                    getApplicationContext(), number);
                        }
                        String duration = cursor.getString(cursor
                                .getColumnIndexOrThrow(CallLog.Calls.DURATION));
                        map.put(mapkey[0], type);
                        map.put(mapkey[2], time);
                        map.put(mapkey[3], duration);
                        map.put(mapkey[4], number);
                        // The header map holds only the date-label key, so its size of 1 marks it
                        // as a header row in the adapters.
                        HashMap<String, Object> dateMap = new HashMap<String, Object>();
                        dateMap.put(mapkey[2], time_o);
                        if (name != null && name.length() > 0) {
                            int index;
                            // Named callers whose number is in the fast-contact list go to page 0,
                            // all other named callers to page 1.
                            if (phoneArrayList.contains(number))
                                index = 0;
                            else
                                index = 1;
                            map.put(mapkey[1], name);
                            // A repeated key only extends its detail list, with a header when the
                            // date is new for this key and then the call; the page lists keep just
                            // the key's first, newest call.
                            if (allHashMap.containsKey(name)) {
                                if (read > 0)
                                    unReadMap.put(name,
                                            (unReadMap.get(name) + 1));
                                if (!tmpAllMap.get(name).contains(time_o)) {
                                    tmpAllMap.get(name).add(time_o);
                                    allHashMap.get(name).add(dateMap);
                                }
                                allHashMap.get(name).add(map);
                            } else {
                                // First call for this key: its read value seeds the badge count,
                                // and the call becomes the key's single row on its page, after a
                                // date header if that page has none yet for this date.
                                unReadMap.put(name, read);
                                ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
                                allHashMap.put(name, mList);
                                ArrayList<String> tmpList = new ArrayList<String>();
                                tmpList.add(time_o);
                                tmpAllMap.put(name, tmpList);
                                mList.add(dateMap);
                                if (index == 0) {
                                    if (!tmpMap.get(0).contains(time_o)) {
                                        tmpMap.get(0).add(time_o);
                                        relativeArrayList.add(dateMap);
                                    }
                                    relativeArrayList.add(map);
                                } else {
                                    if (!tmpMap.get(1).contains(time_o)) {
                                        tmpMap.get(1).add(time_o);
                                        contactArrayList.add(dateMap);
                                    }
                                    contactArrayList.add(map);
                                }
                                mList.add(map);
                            }
                        } else {
                            // Strangers get an empty name so the rows and the click handler fall
                            // back to the number as key.
                            map.put(mapkey[1], "");
                            // Same grouping as for named calls but keyed by number, and the first
                            // call of each key always goes to page 2.
                            if (allHashMap.containsKey(number)) {
                                if (read > 0)
                                    unReadMap.put(number,
                                            (unReadMap.get(number) + 1));
                                if (!tmpAllMap.get(number)
                                        .contains(time_o)) {
                                    tmpAllMap.get(number).add(time_o);
                                    allHashMap.get(number).add(dateMap);
                                }
                                allHashMap.get(number).add(map);
                            } else {
                                unReadMap.put(number, read);
                                ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
                                allHashMap.put(number, mList);
                                ArrayList<String> tmpList = new ArrayList<String>();
                                tmpList.add(time_o);
                                tmpAllMap.put(number, tmpList);
                                mList.add(dateMap);
                                if (!tmpMap.get(2).contains(time_o)) {
                                    tmpMap.get(2).add(time_o);
                                    strangerArrayList.add(dateMap);
                                }
                                strangerArrayList.add(map);
                                mList.add(map);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                // The cursor is closed once read; the row maps hold only values copied out of it.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                // Hiding the bar marks the load complete; onResume treats a still-visible bar as
                // an unfinished load and reloads.
                bar.setVisibility(View.GONE);
                // Slots for pages not yet instantiated stay null and are skipped; those pages read
                // the filled lists when they are created.
                for (int i = 0; i < adapter.length; i++)
                    if (adapter[i] != null)
                        adapter[i].notifyDataSetChanged();
            }
        }
    }

    /**
     * Adapter for page 2: inflates the layout with the add-contact button and passes hasAddView
     * true, so rows without a name can open the add screen.
     */
    private class ContentAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, Object>> mArrayList;

        public ContentAdapter(ArrayList<HashMap<String, Object>> mList) {
            this.mArrayList = mList;
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public HashMap<String, Object> getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows (maps with one key) are disabled so they cannot be clicked or selected.
            return getItem(position).size() == 1 ? false : super
                    .isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Any exception while binding is printed and the view is returned as it stands,
            // possibly without the new row's data.
            try {
                final HashMap<String, Object> data = getItem(position);
                boolean isTag = false;
                if (data.size() == 1)
                    isTag = true;
                ContentHolder holder = null;
                // Views are reused through the holder stored as the view's tag; every field is
                // rebound because a recycled view may last have shown a header or a call row.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.call_log_item, null);
                    holder = new ContentHolder(convertView);
                    convertView.setTag(holder);
                } else
                    holder = (ContentHolder) convertView.getTag();
                holder.updateData(data, true, isTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Same as ContentAdapter but for pages 0 and 1: a layout without the add button and hasAddView
     * false, so updateData never changes addTextView.
     */
    private class ContentNoaddAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, Object>> mArrayList;

        public ContentNoaddAdapter(ArrayList<HashMap<String, Object>> mList) {
            this.mArrayList = mList;
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public HashMap<String, Object> getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).size() == 1 ? false : super
                    .isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final HashMap<String, Object> data = getItem(position);
                boolean isTag = false;
                if (data.size() == 1)
                    isTag = true;
                ContentHolder holder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.call_log_item_noadd, null);
                    holder = new ContentHolder(convertView);
                    convertView.setTag(holder);
                } else
                    holder = (ContentHolder) convertView.getTag();
                holder.updateData(data, false, isTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Holds the views of one list row, looked up once per inflated view so getView can rebind
     * without searching the layout again.
     */
    private class ContentHolder {

        private TextView typeTextView;
        private TextView nameTextView;
        private TextView timeTextView;
        private TextView addTextView;
        private TextView dateTextView;
        private TextView lineTextView;
        private LinearLayout numLayout;
        private TextView numTextView;

        public ContentHolder(View view) {
            typeTextView = (TextView) view.findViewById(R.id.call_item_type);
            nameTextView = (TextView) view.findViewById(R.id.call_item_name);
            timeTextView = (TextView) view.findViewById(R.id.call_item_time);
            addTextView = (TextView) view.findViewById(R.id.call_item_add);
            numLayout = (LinearLayout) view.findViewById(R.id.calllog_item_num_wrap);
            numTextView = (TextView) view.findViewById(R.id.calllog_item_num);
            dateTextView = (TextView) view.findViewById(R.id.date_tag_item);
            lineTextView = (TextView) view.findViewById(R.id.listview_divider);
        }

        /**
         * Switches one recycled row between header and call display by setting each view's
         * visibility every time; addTextView is only changed when hasAddView is true.
         */
        public void updateData(final HashMap<String, Object> data,
                               boolean hasAddView, boolean isTag) {
            if (isTag) {
                nameTextView.setVisibility(View.GONE);
                timeTextView.setVisibility(View.GONE);
                typeTextView.setVisibility(View.GONE);
                numTextView.setVisibility(View.GONE);
                numLayout.setVisibility(View.GONE);
                lineTextView.setVisibility(View.GONE);
                if (hasAddView)
                    addTextView.setVisibility(View.GONE);
                dateTextView.setVisibility(View.VISIBLE);
                dateTextView.setText((String) data.get(mapkey[2]));
            } else {
                nameTextView.setVisibility(View.VISIBLE);
                timeTextView.setVisibility(View.VISIBLE);
                typeTextView.setVisibility(View.VISIBLE);
                numTextView.setVisibility(View.VISIBLE);
                numLayout.setVisibility(View.VISIBLE);
                lineTextView.setVisibility(View.VISIBLE);
                if (hasAddView)
                    addTextView.setVisibility(View.VISIBLE);
                dateTextView.setVisibility(View.GONE);
                // Types 1 to 3 map to icons 0 to 2; any other type, for example 5 giving 4, falls
                // back to the third icon at index 2.
                int index = Integer.valueOf((String) data.get(mapkey[0])) - 1;
                if (index > 2 || index < 0)
                    index = 2;
                typeTextView.setBackgroundResource(imgIds[index]);
                String name = (String) data.get(mapkey[1]);
                int count;
                // Named rows show the name and make the add button invisible while keeping its
                // space; nameless rows show the number and wire the button to ContactAddActivity
                // with that number.
                if (name.length() > 0) {
                    // The count is looked up with the same key onQueryComplete used, so every
                    // displayed key has an entry.
                    count = unReadMap.get(name);
                    nameTextView.setText(name);
                    if (hasAddView) {
                        addTextView.setVisibility(View.INVISIBLE);
                        addTextView.setOnClickListener(null);
                    }
                } else {
                    String phoneString = (String) data.get(mapkey[4]);
                    nameTextView.setText(phoneString);
                    count = unReadMap.get(phoneString);
                    if (hasAddView) {
                        addTextView.setVisibility(View.VISIBLE);
                        addTextView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent mIntent = new Intent(
                                        CallLogActivity.this,
                                        ContactAddActivity.class);
                                mIntent.putExtra("phone",
                                        (String) data.get(mapkey[4]));
                                startActivity(mIntent);
                            }
                        });
                    }
                }
                String time = (String) data.get(mapkey[2]);
                timeTextView.setText(time);
                // A count of 0 hides the badge; any other count is shown as text.
                if (count == 0)
                    numLayout.setVisibility(View.GONE);
                else {
                    numLayout.setVisibility(View.VISIBLE);
                    numTextView.setText(count + "");
                }
            }
        }
    }
}
