/*
 * Shows a two-page contact screen: page 0 lists shortcut contacts and page 1 lists every stored
 * contact with a name search, and the tab labels, arrows and header button follow the page shown.
 * Contact data is read and written through ContactUtil into list-of-map rows keyed "name", "id",
 * "number" and "state". The full list lives in two copies, a shown list that search filters in
 * place and a backup that search rebuilds from. Rows offer delete on long press, a shortcut toggle
 * icon, and call and message icons. When the app-wide update flag is set, a background task
 * refreshes the store and a Handler swaps the reloaded list into the full-list adapter.
 */
package com.pelverio.pelverio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverio.util.CommonUtil;
import com.pelverio.util.ContactUtil;
import com.pelverio.util.DbHelper;
import com.pelverio.util.SosUtil;
import com.pelverio.util.TransitionUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FastContactActivity extends BaseActivity {

	private static String tag = FastContactActivity.class.getSimpleName();
	
	private TextView headTextView;
	private TextView headBtnTextView;
	private TextView FastTextView;
	private TextView TotalTextView;
	private ImageView FastImageView;
	private ImageView TotalImageView;
	private ViewPager viewPager;
	private EditText searchEditText;
	/**
	 * Holds the two pager pages inflated in init: index 0 is the shortcut page and index 1 the
	 * full-list page with the search box.
	 */
	private ArrayList<View> mViewItems = new ArrayList<View>();
	private ContactUtil Contact;
	private FastListAdapter fastAdapter;
	private TotalListAdapter totalAdapter;
	/**
	 * Shortcut rows; fastAdapter wraps this same list object, so removals and additions here
	 * appear after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> contactArrayList;
	/**
	 * Rows the full-list adapter shows; call and message clicks index into it, so it must stay the
	 * same object as totalAdapter.ArrayList, which onRestart and the Handler keep true by
	 * reassigning both together.
	 */
	private ArrayList<HashMap<String, Object>> TotalcontactArrayList;
	/**
	 * Unfiltered full list that search results and the empty-query reset are rebuilt from; it is
	 * filled separately so clearing the shown list never empties it.
	 */
	private ArrayList<HashMap<String, Object>> BackUpcontactArrayList;
	/**
	 * Target list that onRestart and the refresh task reload from the store before it replaces the
	 * shown list.
	 */
	private ArrayList<HashMap<String, Object>> CheckcontactArrayList;
	
	/**
	 * Filters the full list while typing; every backup row must hold a name string, since it is
	 * cast and searched without a check.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A query of only spaces trims to "" and takes the reset branch below.
			String search_Content = s.toString().trim();
			if (!"".equals(search_Content)) {
				CommonUtil.log(tag, "搜索关键字：" + search_Content);
				// Clearing the adapter's list clears TotalcontactArrayList too, as they are one
				// object, so positions used by row clicks match the filtered rows.
				totalAdapter.ArrayList.clear();
				for (int i = 0; i < BackUpcontactArrayList.size(); i++) {
					HashMap<String, Object> map = BackUpcontactArrayList.get(i);
				    String Name = (String) map.get("name");
				    // Plain substring match, case-sensitive: query "ab" keeps "abc" and "cab" but
				    // drops "acb".
				    if (Name.indexOf(search_Content) >= 0){
				    	HashMap<String, Object> map1 = new HashMap<String, Object>();
				    	map1.put("name", BackUpcontactArrayList.get(i).get("name"));
				    	map1.put("id", BackUpcontactArrayList.get(i).get("id"));
				    	map1.put("number", BackUpcontactArrayList.get(i).get("number"));
				    	map1.put("state", BackUpcontactArrayList.get(i).get("state"));
				    	totalAdapter.ArrayList.add(map1);
				    }
				}
				CommonUtil.log(tag, "搜索结果长度：" + String.valueOf(totalAdapter.ArrayList.size()));
				totalAdapter.notifyDataSetChanged();
			} else {
				// The list is refilled only when a filter had shrunk it, e.g. 40 shown of 120
				// backed up; at 120 of 120 nothing is rebuilt.
				if (TotalcontactArrayList.size() < BackUpcontactArrayList.size()){
					totalAdapter.ArrayList.clear();
					for (int i = 0; i < BackUpcontactArrayList.size(); i++) {
				    	HashMap<String, Object> map1 = new HashMap<String, Object>();
				    	map1.put("name", BackUpcontactArrayList.get(i).get("name"));
				    	map1.put("id", BackUpcontactArrayList.get(i).get("id"));
				    	map1.put("number", BackUpcontactArrayList.get(i).get("number"));
				    	map1.put("state", BackUpcontactArrayList.get(i).get("state"));
				    	totalAdapter.ArrayList.add(map1);
					}
					CommonUtil.log(tag, "搜索结果长度：" + String.valueOf(totalAdapter.ArrayList.size()));
					totalAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	
	/**
	 * Opens the add-contact screen while keeping this activity on the stack; setTabSelection
	 * attaches it to the header button only on the full-list tab.
	 */
	public View.OnClickListener AddTextClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			TransitionUtil ts = new TransitionUtil();
			ts.Make(FastContactActivity.this, ContactAddActivity.class);
			ts.IsFinishFrom(false);
			ts.Execute();
		}
    };

	public View.OnClickListener FastTextClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(0);
			setTabSelection(0);
		}
	};
	
	public View.OnClickListener TotalTextClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(1);
			setTabSelection(1);
		}
	};

	/**
	 * Keeps tab styling in step with swipes, since the tab text clicks set it themselves but a
	 * swipe only reaches here.
	 */
	public ViewPager.OnPageChangeListener PageChangeListener = new ViewPager.OnPageChangeListener() {			
		@Override
		public void onPageSelected(int arg0) {					
			setTabSelection(arg0);		
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageScrollStateChanged(int arg0){}
	};

	/**
	 * init() binds views and the pager first, then initDate() builds the lists and both list
	 * adapters that the pager pages attach when they are instantiated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_contact);
		SetMainTab(1);
		Contact = new ContactUtil(FastContactActivity.this);
		init();
		initDate();
	}
	
	/**
	 * On return to this screen, a set update flag is cleared and a store refresh runs in the
	 * background; otherwise the full list is reloaded at once from the store and swapped in.
	 */
	@Override
	protected void onRestart() {
		CommonUtil.log(tag, "Restart");
		if (pelverioApp.getInstance().GetContactUpdate()){
			pelverioApp.getInstance().SetContactUpdate(false);
			CheckContract async = new CheckContract();
			async.execute();
		} else {
			Contact.getTotalContacts(CheckcontactArrayList);
			Contact.getTotalContacts(BackUpcontactArrayList);
			// The shown list and the adapter are repointed together so click handlers and rows
			// keep reading the same object.
			TotalcontactArrayList = CheckcontactArrayList;
			totalAdapter.ArrayList = CheckcontactArrayList;
			CommonUtil.log(tag, "获取联系人数目：" + String.valueOf(TotalcontactArrayList.size()));
			totalAdapter.notifyDataSetChanged();
			// Because getItemPosition returns POSITION_NONE, this makes the pager rebuild both
			// pages and rebind their adapters and listeners.
			viewPager.getAdapter().notifyDataSetChanged();
		}
		super.onRestart();
	}
	
	/**
	 * Fills the shortcut list, the shown full list and its backup as three separate lists, then
	 * wraps the first two in adapters.
	 */
	private void initDate(){
		contactArrayList = new ArrayList<HashMap<String, Object>>();
		TotalcontactArrayList = new ArrayList<HashMap<String, Object>>();
		BackUpcontactArrayList = new ArrayList<HashMap<String, Object>>();
		CheckcontactArrayList = new ArrayList<HashMap<String, Object>>();
		Contact.getFastContacts(contactArrayList);
		Contact.getTotalContacts(TotalcontactArrayList);
		Contact.getTotalContacts(BackUpcontactArrayList);
		fastAdapter = new FastListAdapter(contactArrayList);		
		totalAdapter = new TotalListAdapter(TotalcontactArrayList);			
		CommonUtil.log(tag, "获取联系人数目：" + String.valueOf(TotalcontactArrayList.size()));
		// The flag is cleared before the task starts, so a later onRestart does not queue a second
		// refresh for the same update.
		if (pelverioApp.getInstance().GetContactUpdate()){
			pelverioApp.getInstance().SetContactUpdate(false);
			CheckContract async = new CheckContract();
			async.execute();
		}
	}
	
	private void init(){
		
		headTextView = (TextView)findViewById(R.id.head_title);
		headTextView.setText(getResources().getString(R.string.contact_fast));
		headBtnTextView = (TextView)findViewById(R.id.head_btn);
		
		FastTextView = (TextView)findViewById(R.id.home_contact_fast);
		TotalTextView = (TextView)findViewById(R.id.home_contact_all);
		FastImageView = (ImageView)findViewById(R.id.home_contact_fast_arrow);
		TotalImageView = (ImageView)findViewById(R.id.home_contact_all_arrow);
		FastTextView.setOnClickListener(FastTextClick);
		TotalTextView.setOnClickListener(TotalTextClick);
		
		viewPager = (ViewPager) findViewById(R.id.contact_viewpager);
		mViewItems.add(getLayoutInflater().inflate(R.layout.contact_q, null));
		mViewItems.add(getLayoutInflater().inflate(R.layout.contact_all, null));
		ViewPagerAdapter viewAdapter = new ViewPagerAdapter(this, mViewItems);
		viewPager.setAdapter(viewAdapter);
		viewPager.setOnPageChangeListener(PageChangeListener);
		
		// The screen opens on the shortcut tab, which has no header button.
		setTabSelection(0);
		
	}
	
	/**
	 * Index 0 styles the shortcut tab and removes the header button's text and listener; any other
	 * index styles the full-list tab and turns the header button into "add contact".
	 */
	private void setTabSelection(int index){		
		clearSelection();
		// 设置按钮状态 	
		if (index == 0){			
			FastTextView.setTextColor(getResources().getColor(R.color.white));
			FastImageView.setImageResource(R.drawable.arrow);
			headBtnTextView.setText("");
			headBtnTextView.setOnClickListener(null);
		} else {			
			TotalTextView.setTextColor(getResources().getColor(R.color.white));
			TotalImageView.setImageResource(R.drawable.arrow);
			headBtnTextView.setText(getResources().getString(R.string.contact_add));
			headBtnTextView.setOnClickListener(AddTextClick);			
		}	
	}
	
	/**
	 * Greys both tabs so only the one set afterwards in setTabSelection shows as selected.
	 */
	private void clearSelection() {		
		FastTextView.setTextColor(getResources().getColor(R.color.contract_gray));
		TotalTextView.setTextColor(getResources().getColor(R.color.contract_gray));
		FastImageView.setImageResource(R.drawable.arrow_unselect);
		TotalImageView.setImageResource(R.drawable.arrow_unselect);
	}
	
	/**
	 * Confirming removes the pressed shortcut from the list and from the shortcut store only; the
	 * phone contact itself stays.
	 */
	private AdapterView.OnItemLongClickListener FastlistItemLongClickListenr = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int location,long arg3) {
			AlertDialog DeleteDialog = new AlertDialog.Builder(FastContactActivity.this)
	        .setTitle("删除")
	        .setMessage("确认删除该亲的快捷方式么?注：系统通讯录不会删除")
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which) {
	    			HashMap<String, Object> mapselect = contactArrayList.get(location);
	    			if (location != -1){
	        			contactArrayList.remove(location);
	        			try {
	        				// The id is parsed from its string form; if parsing fails the error is
	        				// logged but the row has already left the list.
	        				long id = Long.parseLong(String.valueOf(mapselect.get("id")));
	        				String number = (String) mapselect.get("number");
	        				Contact.DeleteFastContact(id, number);
	        			} catch (Exception e){
	        				CommonUtil.log(tag, e.getMessage());
	        			}
	        			fastAdapter.notifyDataSetChanged();
	        			totalAdapter.notifyDataSetChanged();
	        		}
	            }
	        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        }).create();
			DeleteDialog.show();
			return false;
		}	 
	};
	
	/**
	 * Confirming deletes the pressed contact from the shown list, the backup, every shortcut with
	 * the same name, and the stored contacts.
	 */
	private AdapterView.OnItemLongClickListener TotallistItemLongClickListenr = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int location,long arg3) {
			AlertDialog DeleteDialog = new AlertDialog.Builder(FastContactActivity.this)
	        .setTitle("删除")
	        .setMessage("确认从通讯录中将该联系人删除么？")
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which) {
	    			HashMap<String, Object> mapselect = TotalcontactArrayList.get(location);
    				String contractName = (String) mapselect.get("name");
		        	if (location != -1){
	        			TotalcontactArrayList.remove(location);
	        			// location indexes the shown, maybe filtered, list, so the backup drops the
	        			// entry equal to the deleted one (same name, id, number and state).
	        			BackUpcontactArrayList.remove(mapselect);
	        			for (int i=0;i<contactArrayList.size();i++){
	        				HashMap<String, Object> map1 = contactArrayList.get(i);
	        				String contactSelectName = (String) map1.get("name");
	        				if (contractName.equals(contactSelectName)){
	        					// Decrementing i re-checks the slot the next row shifted into:
	        					// with shortcuts [A, B, B] and name B, index 1 is removed, i drops
	        					// back to 0, then index 1 is checked again and the second B is
	        					// removed.
	        					contactArrayList.remove(i--);
	        				}
	        			}
	        			try {
	        				String id = String.valueOf(mapselect.get("id"));
	        				long fid = Long.parseLong(id);
	        				String number = (String) mapselect.get("number");
	        				// DeleteContact takes the id as a string while DeleteFastContact takes
	        				// the parsed long; a parse failure skips both store calls.
	        				Contact.DeleteContact(id);
	        				Contact.DeleteFastContact(fid, number);
	        			} catch (Exception e){
	        				CommonUtil.log(tag, e.getMessage());
	        			}
	        			fastAdapter.notifyDataSetChanged();
	        			totalAdapter.notifyDataSetChanged();
	        		}
	            }
	        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        }).create();
			DeleteDialog.show();
			return false;
		}	 
	};
	
	/**
	 * Builds the click handler for a toggle icon shown as selected: it removes the first shortcut
	 * whose name equals the full-list row's name, deletes it from the shortcut store, then flips
	 * the icon and swaps in the SetUnSelect handler for the same position.
	 */
	private View.OnClickListener SetSelect(final ImageView select, final int position){
		View.OnClickListener selectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read against the shown list at click time, so it refers to the
				// filtered row when a search is active.
				HashMap<String, Object> mapselect = TotalcontactArrayList.get(position);
				String contractName = (String) mapselect.get("name");
				int location=-1;
				for (int i=0;i<contactArrayList.size();i++){
					HashMap<String, Object> map = contactArrayList.get(i);
					String contactSelectName = (String) map.get("name");
					if (contractName.equals(contactSelectName)){
						location = i;
						break;
					}
				}
				if (location != -1){
        			contactArrayList.remove(location);
        			try {
        				long id = Long.parseLong(String.valueOf(mapselect.get("id")));
        				String number = (String) mapselect.get("number");
        				Contact.DeleteFastContact(id, number);
        			} catch (Exception e){
        				CommonUtil.log(tag, e.getMessage());
        			}
        			fastAdapter.notifyDataSetChanged();
        		}
				fastAdapter.notifyDataSetChanged();
				select.setImageResource(R.drawable.contrat_unselect);
				select.setOnClickListener(SetUnSelect(select, position));
			}
		};
        return selectClickListener;
	}
	
	/**
	 * Builds the click handler for a toggle icon shown as unselected: it adds a copy of the
	 * full-list row to the shortcuts, stores it as a DbHelper.FAST shortcut, then flips the icon
	 * and swaps in the SetSelect handler.
	 */
	private View.OnClickListener SetUnSelect(final ImageView select, final int position){
		View.OnClickListener selectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> mapselect = TotalcontactArrayList.get(position);
		    	HashMap<String, Object> map = new HashMap<String, Object>();
		    	map.put("name", mapselect.get("name"));
		    	map.put("id", mapselect.get("id"));
		    	map.put("number", mapselect.get("number"));
		    	map.put("state", mapselect.get("state"));
				contactArrayList.add(map);
				try {
    				// Here the id is parsed as an int, unlike the long used for deletes; on
    				// failure the row stays in the shortcut list but is not stored.
    				int contact_id = Integer.parseInt(String.valueOf(mapselect.get("id")));
    				String num = (String) mapselect.get("number");
    				String name = (String) mapselect.get("name");
    				Contact.addFastContact(contact_id, num, name, DbHelper.FAST);
    			} catch (Exception e){
    				CommonUtil.log(tag, e.getMessage());
    			}
				fastAdapter.notifyDataSetChanged();
				select.setImageResource(R.drawable.contrat_select);
				select.setOnClickListener(SetSelect(select, position));
			}
		};
        return selectClickListener;
	}
	
	/**
	 * Builds a dial handler; index 1 reads the shortcut list and any other value the shown full
	 * list, both at click time.
	 */
	private View.OnClickListener SetCall(final int position, final int index){
		View.OnClickListener selectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> selectHashMap = null;
				if (index == 1){
					selectHashMap = contactArrayList.get(position);
				} else {
					selectHashMap = TotalcontactArrayList.get(position);
				}
				String number = (String) selectHashMap.get("number");
				// A number field may join several numbers with commas, and only the first is
				// dialled: "123,456" dials "123".
				String phoneNumber = number.split(",")[0];
				// Reset before dialling so an IDLE state reported before the call connects finds
				// the flag false and does not jump to the main tab.
				isPhoneCalling = false;
            	CommonUtil.log(tag, phoneNumber);
            	SosUtil sos = new SosUtil(FastContactActivity.this, new StateListener());
        		sos.call(phoneNumber);
			}
		};
        return selectClickListener;
	}
	
	/**
	 * Builds a message handler with the same list choice as SetCall, opening the message screen
	 * with the first number and the name in a map, request code 0, while this activity stays open.
	 */
	private View.OnClickListener SetMessage(final int position, final int index){
		View.OnClickListener selectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> selectHashMap = null;
				if (index == 1){
					selectHashMap = contactArrayList.get(position);
				} else {
					selectHashMap = TotalcontactArrayList.get(position);
				}
				if (selectHashMap != null){
					String number = (String) selectHashMap.get("number");
					String msgName = (String) selectHashMap.get("name");
					String msgPhone = number.split(",")[0];
					CommonUtil.log(tag, msgPhone);
					isPhoneCalling = false;
					TransitionUtil ts = new TransitionUtil();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("msgPhone", msgPhone);
					map.put("msgName", msgName);
					ts.Make(FastContactActivity.this, MessageDetailActivity.class, 0, map);
					ts.IsFinishFrom(false);
					ts.Execute();
				}
			}
		};
        return selectClickListener;
	}
	
	/**
	 * Lists shortcut names; the toggle icon is hidden because removal here is by long press.
	 */
	private class FastListAdapter extends BaseAdapter {
        public ArrayList<HashMap<String, Object>> ArrayList;
        public FastListAdapter(ArrayList<HashMap<String, Object>> ArrayList) {
            this.ArrayList = ArrayList;
        }
        @Override
        public int getCount() {
            return ArrayList.size();
        }
        @Override
        public Object getItem(int position) {
            return ArrayList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.fast_contact_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.fast_contact_t);
            ImageView select = (ImageView) convertView.findViewById(R.id.contact_select);
            ImageView phone = (ImageView) convertView.findViewById(R.id.contact_select_phone);
            ImageView message = (ImageView) convertView.findViewById(R.id.contact_select_message);
            TextView alert = (TextView) convertView.findViewById(R.id.fast_contact_alert);
            // Handlers are rebuilt on every bind because recycled rows would otherwise keep the
            // position of the row they first showed.
            phone.setOnClickListener(SetCall(position, 1));
            message.setOnClickListener(SetMessage(position, 1));
            select.setVisibility(View.GONE);
            if (ArrayList != null) {
                HashMap<String, Object> map = ArrayList.get(position);
                name.setText((CharSequence) map.get("name"));
            }
            alert.setVisibility(View.GONE);
            // The alert text shows only under the last row, e.g. row 4 of 5; an empty list binds
            // no rows, so it never shows.
            if (position==ArrayList.size()-1){
            	alert.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
	
	/**
	 * Lists every shown contact; each row's toggle icon reflects whether a shortcut with the same
	 * name exists.
	 */
	private class TotalListAdapter extends BaseAdapter {
        public ArrayList<HashMap<String, Object>> ArrayList;
        public TotalListAdapter(ArrayList<HashMap<String, Object>> ArrayList) {
            this.ArrayList = ArrayList;
        }
        @Override
        public int getCount() {
            return ArrayList.size();
        }
        @Override
        public Object getItem(int position) {
            return ArrayList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.fast_contact_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.fast_contact_t);
            ImageView select = (ImageView) convertView.findViewById(R.id.contact_select);
            ImageView phone = (ImageView) convertView.findViewById(R.id.contact_select_phone);
            ImageView message = (ImageView) convertView.findViewById(R.id.contact_select_message);
            TextView alert = (TextView) convertView.findViewById(R.id.fast_contact_alert);
            phone.setOnClickListener(SetCall(position, 0));
            message.setOnClickListener(SetMessage(position, 0));
            // Reset first because a recycled row may still show the selected icon from an earlier
            // contact.
            select.setImageResource(R.drawable.contrat_unselect);
            alert.setVisibility(View.GONE);
            if (ArrayList != null) {
            	boolean isSelect = false;
                HashMap<String, Object> map = ArrayList.get(position);
                String contractName = (String) map.get("name");
                name.setText(contractName);
				// The scan covers every shortcut, so one bind costs time in proportion to the
				// shortcut count.
				for (int i=0;i<contactArrayList.size();i++){
					HashMap<String, Object> map1 = contactArrayList.get(i);
					String contactSelectName = (String) map1.get("name");
					if (contractName.equals(contactSelectName)){
						select.setImageResource(R.drawable.contrat_select);
						isSelect = true;
					}
				}
	            // The handler must match the icon state just drawn, since SetSelect removes a
	            // shortcut and SetUnSelect adds one.
	            if (isSelect){
	            	select.setOnClickListener(SetSelect(select, position));
	            } else {
	            	select.setOnClickListener(SetUnSelect(select, position));
	            }
            }
            return convertView;
        }
    }
	
	/**
	 * Message 0, posted by the refresh task, swaps the reloaded list in as the shown list and
	 * refreshes the rows and the pager; other codes are ignored.
	 */
	private Handler CheckContractHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				TotalcontactArrayList = CheckcontactArrayList;
				totalAdapter.ArrayList = CheckcontactArrayList;
				totalAdapter.notifyDataSetChanged();
				viewPager.getAdapter().notifyDataSetChanged();
				CommonUtil.log(tag, "通讯录更新完成......");
				break;

			default:
				break;
			}
		}
	};
	
	public static boolean isSos = false;
	/**
	 * Shared across instances; set when a call started from this screen goes off hook, and read
	 * when the line is idle again to return to the main tab.
	 */
	public static boolean isPhoneCalling = false;
	/**
	 * Receives call-state changes for calls placed through SosUtil; ringing is ignored.
	 */
	private class StateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					FastContactActivity.isPhoneCalling = true;
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// Only an IDLE that follows an OFFHOOK opens MainTabActivity, and the flag is
					// cleared so later IDLE reports do nothing.
					if (FastContactActivity.isPhoneCalling) {
						Intent mIntent = new Intent(getApplicationContext(), MainTabActivity.class);
						startActivity(mIntent);
						FastContactActivity.isPhoneCalling = false;
					}
					break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
	
	/**
	 * Refreshes the contact store off the UI thread, then reloads the lists on it.
	 */
	private class CheckContract extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			CommonUtil.log(tag, "开始更新通讯录......");
			ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
			Contact.getPhoneContacts(temp);
			// The phone contacts are sorted with duplicates removed before the batch update, and
			// the task reassigns temp to the list this returns.
			temp = Contact.SortAndRemoveRepeat(temp);
			CommonUtil.log(tag, "通讯录数目：" + String.valueOf(temp.size()));
			Contact.BanchUpdateContact(temp, true);
			return null;
		}
		@Override
        protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so both lists are reloaded before message 0
			// makes the Handler swap the reloaded list in.
			Contact.getTotalContacts(CheckcontactArrayList);
			Contact.getTotalContacts(BackUpcontactArrayList);
			CheckContractHandler.sendEmptyMessage(0);
        }
	}
	
	/**
	 * Serves the two prepared pages in order and attaches each list adapter, long-press handler
	 * and, on page 1, the search watcher whenever a page is instantiated.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		
		private ArrayList<View> mViewItems;
		
		/**
		 * Holds the page most recently instantiated; it is only used within instantiateItem.
		 */
		private View convertView;
		
		public ViewPagerAdapter(Activity context, ArrayList<View> viewItems) {
			mViewItems = viewItems;
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViewItems.get(position));
		}
	
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			convertView = mViewItems.get(position);
			if (position == 0){
				ListView listView = (ListView)convertView.findViewById(R.id.fast_contact_q);
				listView.setAdapter(fastAdapter);
				listView.setOnItemLongClickListener(FastlistItemLongClickListenr);
			} else {				
				ListView listView = (ListView)convertView.findViewById(R.id.fast_contact_all);
				listView.setAdapter(totalAdapter);
				listView.setOnItemLongClickListener(TotallistItemLongClickListenr);
				searchEditText = (EditText) convertView.findViewById(R.id.contact_search);
				searchEditText.addTextChangedListener(searchTextWatcher);
			}
			container.addView(mViewItems.get(position));
			return mViewItems.get(position);
		}
	
		@Override
		public int getCount() {
			// Reports one page when the page list is null or empty, otherwise its size, which is
			// two here.
			return (mViewItems == null || mViewItems.size() == 0) ? 1: mViewItems.size();
		}
	
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public int getItemPosition(Object object){  
		    // Returning POSITION_NONE marks every page stale, so each notifyDataSetChanged removes
		    // and re-instantiates both pages.
		    return POSITION_NONE; 
		}
	}
	
}
