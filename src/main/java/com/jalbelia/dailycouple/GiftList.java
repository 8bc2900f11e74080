/*
 * Shows a fixed catalogue of fifteen gifts in a grid and hands the tapped one back to the activity
 * that started it. onCreate checks for a stored access key to decide membership, then fills the
 * adapter's list from four parallel static arrays, one Article per index. A member's tap copies
 * the gift's 1-based number, title, price label and coin count into the launching intent, sets it
 * as an OK result and finishes. A tap without a key opens Login instead.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class GiftList extends Activity {
	/**
	 * Entry i of this array and of mListTitle, mListPrice and mListCoin describes the same gift;
	 * onCreate loops over this array's length and indexes the others with it, so all four must
	 * keep the same order and at least this many entries.
	 */
	static final int[] mListIcon = new int[] {
		R.drawable.style_gift_coffee,
		R.drawable.style_gift_flower,
		R.drawable.style_gift_clip,
		R.drawable.style_gift_perfume,
		R.drawable.style_gift_tie,
		R.drawable.style_gift_wallet,
		R.drawable.style_gift_necklace, 
		R.drawable.style_gift_w_shoes,
		R.drawable.style_gift_m_shoes,
		R.drawable.style_gift_dress,
		R.drawable.style_gift_suit,
		R.drawable.style_gift_bag,
		R.drawable.style_gift_watch,
		R.drawable.style_gift_diamond,
		R.drawable.style_gift_car
	};
	
	static final int[] mListTitle = new int[] {
		R.string.gift_coffee,
		R.string.gift_flower,
		R.string.gift_clip,
		R.string.gift_perfume,
		R.string.gift_tie,
		R.string.gift_wallet,
		R.string.gift_necklace, 
		R.string.gift_w_shoes,
		R.string.gift_m_shoes,
		R.string.gift_dress,
		R.string.gift_suit,
		R.string.gift_bag,
		R.string.gift_watch,
		R.string.gift_diamond,
		R.string.gift_car
	};
	
	static final int[] mListPrice = new int[] {
		R.string.coin_49,
		R.string.coin_99,
		R.string.coin_99,
		R.string.coin_199,
		R.string.coin_199,
		R.string.coin_499,
		R.string.coin_499, 
		R.string.coin_999,
		R.string.coin_999,
		R.string.coin_1999,
		R.string.coin_1999,
		R.string.coin_4999,
		R.string.coin_4999,
		R.string.coin_9999,
		R.string.coin_9999
	};
	
	/**
	 * Plain coin counts matching mListPrice by index, returned as the unit extra in string form;
	 * e.g. position 3 gives 199, sent as "199".
	 */
	static final int[] mListCoin = new int[] {
		49,
		99,
		99,
		199,
		199,
		499,
		499, 
		999,
		999,
		1999,
		1999,
		4999,
		4999,
		9999,
		9999
	};

	private SharedPreferences mPref = null;
	private Activity mContext;
	private WNHttpPost mHttpPost;
	private String mErrMsg;
	private boolean mRet = false;
	private String mID;
	private String mAccessKey;
	/**
	 * Set only when onCreate finds an access key; it decides whether a tap returns a result or
	 * sends the user to Login.
	 */
	private boolean mIsMember = false;
	private TextView mTxtTitle;
	private Button mBtnMenu;
	private LinearLayout mLayTitle;
	private LinearLayout mLayLogo;
    private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter = null;
	private GridView mGrdGift;
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	if (position < mListTitle.length) {
        		// Without a key the user is sent to Login and this screen finishes without calling
        		// setResult, so the caller gets the default canceled result.
        		if (!mIsMember) {
	      		 	Intent login = new Intent(mContext, Login.class);
	   	    		startActivity(login);
	   	    		finish();
        		} else {
				   		// Reuses the intent that launched this activity, so the caller's own
				   		// extras come back alongside the new ones; e.g. tapping the third cell
				   		// sends gift "3", the third title, its price label and unit "99".
				   		Intent i = getIntent();
				   		i.putExtra("gift", String.valueOf(position + 1));
				   		i.putExtra("name", mAdapter.getTitle(position));
				   		i.putExtra("price", mAdapter.getPrice(position));
				   		i.putExtra("unit", String.valueOf(mListCoin[position]));
				   		mContext.setResult(RESULT_OK, i);
				   		finish();
        		}
			} 
		}
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_list);
        mContext = this;

    	mHttpPost = new WNHttpPost(this);

        mLayLogo = (LinearLayout) findViewById(R.id.logo_layout);
        mLayLogo.setVisibility(View.GONE);
        mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtTitle.setText(getString(R.string.title_gift_list));
        mBtnMenu = (Button) findViewById(R.id.btnMenu);
        mBtnMenu.setVisibility(View.GONE);
        
        mPref = getSharedPreferences("com.jalbelia.dailycouple", MODE_PRIVATE);
        String sKey = WNUtility.getAccessKey(this);
        if (sKey != null) {
        	// The key string holds the member ID and the access key separated by a comma; a null
        	// key leaves mIsMember false.
        	String[] aUI = sKey.split(",");
        	mID = aUI[0];
        	mAccessKey = aUI[1];
        	mIsMember = true;
        }
        
        mArticle = new ArrayList<Article>();
        // The adapter keeps a reference to mArticle, so the items added below appear once
        // notifyDataSetChanged is called.
        mAdapter = new ArticleAdapter(this, R.layout.gift_list_grid_cell, mArticle);
        mGrdGift = (GridView) findViewById(R.id.grdGift);
        mGrdGift.setAdapter(mAdapter);
        mGrdGift.setOnItemClickListener(OnItemClick);

        int cnt = mListIcon.length;
        for (int idx = 0; idx < cnt; idx++) {
			Article item = new Article(mListIcon[idx], mListTitle[idx], mListPrice[idx]);
			mArticle.add(item);
        }		
        mAdapter.notifyDataSetChanged();
    }

    @Override
    // 종료시 
	protected void onStop() {  
		super.onStop();    
		// Dismisses any open wait dialog when the activity is no longer visible.
		stopProgressbar(); 
	}    

    // progress bar
    public void startProgressbar() {

    	// Shows at most one dialog, because a call while one is open does nothing. Cancelling it
    	// interrupts mThread if that thread is running and clears mProgDlg so a later call can
    	// show a new one.
    	if (mProgDlg == null) {
	    	mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true,
	  			new DialogInterface.OnCancelListener() {
	  				@Override
	  				public void onCancel(DialogInterface dialog) {
	  					if (mThread != null && mThread.isAlive()) {
	  						mThread.interrupt();
	  					}
	  					mProgDlg = null;
	  				}});
    	}
    }
    public void stopProgressbar() {
        if (mProgDlg != null) {
           mProgDlg.dismiss();
           mProgDlg = null;
        }
     }

    /**
     * Holds resource IDs rather than text; the adapter resolves the title and price strings each
     * time they are needed.
     */
    class Article {
    	Article(int nIcon, int nTitle, int nPrice) {
    		this.Icon = nIcon;
    		this.Title = nTitle;
    		this.Price = nPrice;
    	}
    	
    	int Icon;
    	int Title;
    	int Price;
    }
    
	static class ViewHolder {
		ImageView img;
	}	

	class ArticleAdapter extends BaseAdapter {
		Context mainContext;  
		LayoutInflater Inflater;  
		ArrayList<Article> arSrc;  
		int layout; 
		private final WNImageDownloader imageLoader = new WNImageDownloader();
 
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {  
			mainContext = context;  
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			arSrc = aarSrc;  
			layout = alayout; 
		}  
 
		public int getCount() {  
			return arSrc.size ();  
		}  
 
		public Object getItem(int position) {  
			// Reads mArticle directly; onCreate passes that same list as arSrc, so both refer to
			// the same items.
			return mArticle.get (position);  
		}  
 
		public long getItemId(int position) {  
			return position;  
		}
		
		/**
		 * Resolves the stored string resource to text; the click handler uses this and getPrice to
		 * fill the name and price extras.
		 */
		public String getTitle(int pos) {
			return getString(arSrc.get(pos).Title);
		}
		
		public String getPrice(int pos) {
			return getString(arSrc.get(pos).Price);
		}
 
		public View getView (int position, View convertView, ViewGroup parent) {  
			ViewHolder holder;
			
			// A null convertView means there is no recycled cell, so a new one is inflated and its
			// holder is stored as the tag; otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
		        holder = new ViewHolder();
		        holder.img = (ImageView)convertView.findViewById(R.id.imgIcon);
		        convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
		    // Every field is rebound on each call because a recycled cell still shows the item it
		    // last displayed.
		    holder.img.setTag(position);
		    holder.img.setBackgroundResource(arSrc.get(position).Icon);
		    
			TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			txtTitle.setText(getString(arSrc.get(position).Title));
			TextView txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
			txtPrice.setText(getString(arSrc.get(position).Price));
			
		    return convertView;  
		}
	}
	
}
