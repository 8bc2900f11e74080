/*
 * Shows the signed-in user's favorite members as a paged list backed by a shared server
 * connection. onCreate checks for a stored access key and either redirects to Login or loads page
 * one. readArticle and deleteFavorite both reuse one WNHttpPost, one parameter map and the
 * mRet/mErrMsg pair, and each sets its own completion listener just before connecting. The read
 * callback parses a JSON page into Article items, which it adds to the list on the UI thread, and
 * then stops the progress dialog. A confirmed long-press delete calls the server and, on success,
 * reloads from page one.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavorites extends Activity
{
    private Activity mContext;
    private LinearLayout mLayLogo;
    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private Button mBtnMenu;
    private Button mBtnRefresh;

    /**
     * Holds the part of the stored access key before the comma; it is sent with every request
     * together with mAccessKey.
     */
    private String mID;
    private String mAccessKey;
    private WNHttpPost mHttpPost;
    private ListView mListFavorites;
    private ArticleAdapter mAdapter;
    private ArrayList<Article> mArticle;

    private String mErrMsg;

    /**
     * Read modes that readArticle stores in mReadMode, which tells the read callback where to put
     * new items and which page to ask for.
     */
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;

    private int mReadMode = MODE_NONE;
    /**
     * Result of the most recent request, reset to false by readArticle and deleteFavorite and set
     * to true only by a successful callback; the UI-thread step in each callback reads it to
     * choose between an error toast and the success path.
     */
    private boolean mRet = false;
    /**
     * Shared by both requests and cleared before each one, so a read never carries the mem_id left
     * over from a delete.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();

    /**
     * Non-null only while a wait dialog is showing, which stops startProgressbar from stacking a
     * second dialog.
     */
    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;

    /**
     * Set from the server's b_end flag after each non-empty page; the scroll listener fetches more
     * only while it is false.
     */
    private boolean mIsEnd = true;
    private SharedPreferences mPref = null;
    /**
     * Last page number the server reported; MODE_READ_MORE asks for this plus one, so after page 2
     * it requests "3".
     */
    private int mCurrentPage = 0;
    /**
     * Row chosen by a long press, kept until the delete confirmation is accepted.
     */
    private int mSelectPos = -1;

    /**
     * Redirects to Login and finishes when no access key is stored, so the list, adapter and
     * listeners are only set up when a key exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_favorites);
        mContext = this;

        mHttpPost = new WNHttpPost(this);
        mPref = getSharedPreferences("com.jalbelia.dailycouple", Activity.MODE_PRIVATE);

        mLayLogo = (LinearLayout)findViewById(R.id.logo_layout);
        mLayLogo.setVisibility(View.GONE);
        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);

        mTxtTitle = (TextView)findViewById(R.id.title);
        mTxtTitle.setText(R.string.menu_my_favorites);

        mBtnMenu = (Button)findViewById(R.id.btnMenu);
        mBtnMenu.setVisibility(View.GONE);
        mBtnRefresh = (Button)findViewById(R.id.btnRefresh);
        mBtnRefresh.setVisibility(View.VISIBLE);
        mBtnRefresh.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                startProgressbar();
                readArticle(MODE_READ);
            }
        });

        String sKey = WNUtility.getAccessKey(this);
        if (sKey == null)
        {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
            finish();
        }
        else
        {
            // The stored key is expected in the form "id,key"; parts[0] becomes mID and parts[1]
            // becomes mAccessKey.
            String[] parts = sKey.split(",");
            mID = parts[0];
            mAccessKey = parts[1];

            // The adapter keeps a reference to this same list, so the callbacks change mArticle
            // and then call notifyDataSetChanged to redraw the rows.
            mArticle = new ArrayList<Article>();
            mAdapter = new ArticleAdapter(this, R.layout.my_favorites_cell, mArticle);

            mListFavorites = (ListView)findViewById(R.id.lstFavorites);
            mListFavorites.setAdapter(mAdapter);
            mListFavorites.setOnItemClickListener(OnItemClick);
            mListFavorites.setOnItemLongClickListener(OnItemLongClick);
            mListFavorites.setOnScrollListener(OnListScroll);

            startProgressbar();
            readArticle(MODE_READ);
        }
    }

    /**
     * Dismisses any wait dialog when the activity is no longer visible, so no dialog remains tied
     * to a stopped activity.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        stopProgressbar();
    }

    /**
     * Handles a page of favorites: code 0 with entries builds Article items, code 0 with no
     * entries counts as success, and any other code or a transport failure leaves mRet false so
     * that an error toast is shown.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted()
    {
        public void onResult(boolean bSuccess, String result)
        {
            if (bSuccess)
            {
                try
                {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0)
                    {
                        JSONArray jArr = json.getJSONArray("fav_list");
                        int nCnt = jArr.length();
                        if (nCnt >= 1)
                        {
                            for (int i = 0; i < nCnt; i++)
                            {
                                JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
                                String sID = jRUser.getString("mem_id");
                                // The server sends the literal text "null" for missing values; a
                                // missing mem_id keeps that text, while missing names become empty
                                // strings.
                                if (!sID.equals("null")) sID = URLDecoder.decode(sID);
                                String sFName = jRUser.getString("first_name");
                                if (!sFName.equals("null")) sFName = URLDecoder.decode(sFName);
                                else sFName = "";
                                String sLName = jRUser.getString("last_name");
                                if (!sLName.equals("null")) sLName = URLDecoder.decode(sLName);
                                else sLName = "";
                                String sNick = WNUtility.makeFullName(sFName, sLName);
                                String sImg = jRUser.getString("image");
                                if (!sImg.equals("null"))
                                {
                                    sImg = URLDecoder.decode(sImg);
                                    // Passes the decoded image path and 100 to
                                    // WNUtility.convertPicPath before storing it; a missing image
                                    // is stored as an empty string so getView clears the picture.
                                    sImg = WNUtility.convertPicPath(sImg, 100);
                                }
                                else sImg = "";
                                String sDate = jArr.getJSONObject(i).getString("reg_date");
                                if (!sDate.equals("null"))
                                {
                                    sDate = URLDecoder.decode(sDate);
                                    // A date of "null" is kept as that literal text and shown as
                                    // is.
                                    sDate = WNUtility.getLocalFromGMT(mContext, sDate);
                                }

                                final Article item = new Article(sID, sNick, sImg, sDate);

                                // In refresh mode each item is inserted at index 0, so a page of
                                // A, B, C ends up as C, B, A ahead of the existing rows; the other
                                // modes append in server order.
                                if (mReadMode == MODE_READ_REFRESH)
                                {
                                    runOnUiThread(new Runnable(){
                                        public void run()
                                        {
                                            mArticle.add(0, item);
                                        }
                                    });
                                }
                                else
                                {
                                    runOnUiThread(new Runnable(){
                                        public void run()
                                        {
                                            mArticle.add(item);
                                        }
                                    });
                                }
                            }

                            // Paging state is updated only when the page had at least one entry,
                            // so an empty reply leaves mCurrentPage and mIsEnd as they were.
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");
                            mRet = true;
                        }
                        else
                        {
                            // An empty list counts as success; mErrMsg is set, but the toast below
                            // appears only when mRet is false.
                            mRet = true;
                            mErrMsg = getResources().getString(R.string.err_no_list);
                        }
                    }
                    else
                    {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                }
                catch (JSONException e)
                {
                    // A malformed reply leaves mRet false and mErrMsg null, so the generic error
                    // text is shown.
                    e.printStackTrace();
                }
            }
            else
            {
                mRet = false;
                mErrMsg = result;
            }

            runOnUiThread(new Runnable(){
                public void run()
                {
                    stopProgressbar();
                    // Clearing the flag here lets the scroll listener start another page request
                    // once this one has finished.
                    mIsLoading = false;

                    mAdapter.notifyDataSetChanged();
                    if (!mRet)
                    {
                        if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Starts a favorites request and returns mRet as it stands right after connect; results, list
     * changes and UI updates happen in onReadArticleComplete.
     */
    private boolean readArticle(int nMode)
    {
        mReadMode = nMode;
        String sURL = "https://api.app-server.example/favorite";

        mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        // A full read clears the current rows before asking for page 1, so the reply replaces the
        // list instead of adding to it.
        if (mReadMode == MODE_READ)
        {
            mPostParam.put("page", "1");
            if (!mAdapter.isEmpty())
            {
                mArticle.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (mReadMode == MODE_READ_REFRESH)
        {
            mPostParam.put("page", "1");
        }
        else if (mReadMode == MODE_READ_MORE)
        {
            mPostParam.put("page", "" + (mCurrentPage + 1));
        }

        // The listener must be set before this call because mHttpPost is shared with
        // deleteFavorite and reports to whichever listener was set last.
        mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);

        return mRet;
    }

    /**
     * Opens the member's profile, unless the position is one past the last row counted with
     * headers, which requests the next page instead; with no headers and 5 rows, position 5 loads
     * more.
     */
    private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            int totalCnt = mListFavorites.getHeaderViewsCount() + mAdapter.getCount();
            if (position == totalCnt)
            {
                startProgressbar();
                readArticle(MODE_READ_MORE);
            }
            else
            {
                Intent i = new Intent(mContext, ProfileView.class);
                i.putExtra("fid", mAdapter.getID(position));
                i.putExtra("nick", mAdapter.getName(position));
                startActivity(i);
            }
        }
    };

    /**
     * Returns true so the long press is consumed and no normal click follows.
     */
    private AdapterView.OnItemLongClickListener OnItemLongClick = new AdapterView.OnItemLongClickListener()
    {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
        {
            displayMenu(pos);
            return true;
        }
    };

    boolean mIsLoading = false;

    /**
     * Loads the next page when scrolling stops with the last row visible; for 20 rows that means
     * getLastVisiblePosition() is 19 or more.
     */
    AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener()
    {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (!mIsLoading)
            {
                switch (scrollState)
                {
                    case SCROLL_STATE_IDLE:
                        // 스크롤 바를 이동하지 않고 멈춤이 발생한 상태이다.
                        // 여기서 스크롤 바가 최하단에 있으면 다음 페이지를 읽는다.
                        if (!mIsEnd)
                        {
                            int cnt = mAdapter.getCount();
                            // The count check keeps an empty list from matching, since cnt - 1
                            // would be -1 and any visible position would pass.
                            if (cnt > 0 && mListFavorites.getLastVisiblePosition() >= cnt - 1)
                            {
                                mIsLoading = true;
                                startProgressbar();
                                readArticle(MODE_READ_MORE);
                            }
                        }
                    break;
                }
            }
        }
    };

    /**
     * Stores the pressed row in mSelectPos before the menu opens, because the confirm button uses
     * that stored value rather than a parameter.
     */
    private void displayMenu(int pos)
    {
        String[] dialog_list = {getString(R.string.global_delete)};
        mSelectPos = pos;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
        dialog.setItems(dialog_list, onMenuClick);
        dialog.show();
    }

    /**
     * The menu has a single entry at index 0, Delete, which leads to a confirmation dialog.
     */
    private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case 0:
                    showConfirm(getString(R.string.global_delete_question), false);
                    break;
            }

            dialog.dismiss();
        }
    };

    /**
     * When exit is true, either button also closes the activity after the dialog is dismissed; the
     * delete menu passes false.
     */
    private void showConfirm(String message, boolean exit)
    {
        final boolean bExit = exit;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(getString(R.string.global_notify));
        dlg.setMessage(message);
        dlg.setNeutralButton(R.string.global_ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                // A negative mSelectPos means no row was chosen, so nothing is sent.
                if (mSelectPos >= 0)
                {
                    startProgressbar();
                    deleteFavorite(mSelectPos);
                }
                dialog.dismiss();
                if (bExit) finish();
            }
        });

        dlg.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                if (bExit) finish();
            }
        });
        dlg.show();
    }

    /**
     * Handles the unregister reply; any code other than 0, a transport failure or unparsable JSON
     * leaves mRet false and shows an error.
     */
    WNHttpPost.OnLoadCompleted onDeleteFavoriteComplete = new WNHttpPost.OnLoadCompleted()
    {
        public void onResult(boolean bSuccess, String result)
        {
            if (bSuccess)
            {
                try
                {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0)
                    {
                        mRet = true;
                    }
                    else
                    {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                mErrMsg = result;
            }

            // On success the wait dialog stays open because readArticle starts the next request,
            // and its callback then dismisses the dialog.
            runOnUiThread(new Runnable(){
                public void run()
                {
                    if (!mRet)
                    {
                        stopProgressbar();
                        if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        mErrMsg = getString(R.string.global_complete);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();

                        // A full reload from page 1 rebuilds the list without the removed member.
                        readArticle(MODE_READ);
                    }
                }
            });
        }
    };

    /**
     * Sends the chosen row's member id to the unregister endpoint; like readArticle, the returned
     * mRet reflects only the state right after connect, and the outcome arrives in
     * onDeleteFavoriteComplete.
     */
    private boolean deleteFavorite(int pos)
    {
        String sURL = "https://api.app-server.example/favorite/unregist";

        mHttpPost.setOnLoadCompleteListener(onDeleteFavoriteComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", mAdapter.getID(pos));
        mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);

        return mRet;
    }

    /**
     * The dialog can be cancelled; cancelling clears mProgDlg so a later call can show a new one.
     */
    public void startProgressbar()
    {
        if (mProgDlg == null)
        {
            mProgDlg = ProgressDialog.show(this, null, getString(R.string.global_wait), true, true, new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog)
                {
                    // Interrupts mThread only when it is set and still running.
                    if (mThread != null && mThread.isAlive()) mThread.interrupt();
                    mProgDlg = null;
                }
            });
        }
    }

    /**
     * Safe to call repeatedly; it does nothing when no dialog is showing.
     */
    public void stopProgressbar()
    {
        if (mProgDlg != null)
        {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    /**
     * Cached in each recycled row's tag so the image view is looked up only when the row is first
     * inflated.
     */
    static class ViewHolder
    {
        ImageView imgProfile;
    }

    /**
     * One favorite entry: the member id, a display name built from first and last name, an image
     * path and a localized registration date.
     */
    class Article
    {
        String Id;
        String Nick;
        String Image;
        String Date;

        Article(String sID, String sNick, String sImg, String sDate)
        {
            Id = sID;
            Nick = sNick;
            Image = sImg;
            Date = sDate;
        }
    }

    /**
     * Binds the shared article list to rows of the given cell layout; getID and getName let the
     * click handlers read a row's member id and name.
     */
    class ArticleAdapter extends BaseAdapter
    {
        Context mainContext;
        LayoutInflater Inflater;
        ArrayList<Article> arSrc;

        int layout;
        private final WNImageDownloader imageLoader = new WNImageDownloader();

        public ArticleAdapter(Context context, int cellLayout, ArrayList<Article> items)
        {
            mainContext = context;
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = items;
            layout = cellLayout;
        }

        public int getCount()
        {
            return arSrc.size();
        }

        public Object getItem(int position)
        {
            // Reads mArticle, which is the same list passed in as arSrc.
            return mArticle.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public String getID(int position)
        {
            return arSrc.get(position).Id;
        }

        public String getName(int pos)
        {
            return arSrc.get(pos).Nick;
        }

        /**
         * Reuses convertView when given one, so every field in the row has to be set again here to
         * avoid showing a previous entry's data.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            ViewHolder h;

            if (v == null)
            {
                v = Inflater.inflate(layout, parent, false);

                h = new ViewHolder();
                h.imgProfile = (ImageView)v.findViewById(R.id.imgProfile);

                v.setTag(h);
            }
            else
            {
                h = (ViewHolder)v.getTag();
            }
            // Tags the image view with the row position each time it is bound.
            h.imgProfile.setTag(position);

            String img = arSrc.get(position).Image;
            // Each row with an image makes a new WNImageDownloader and asks it to load the path
            // into the row's view.
            if (img != null && !img.equals("null") && img.length() > 0)
            {
                WNImageDownloader mDownloader = new WNImageDownloader();
                mDownloader.download(img, h.imgProfile);
            }
            else
            {
                // Clearing the picture keeps a recycled row from showing the previous member's
                // image.
                h.imgProfile.setImageDrawable(null);
            }
            TextView txtNick = (TextView)v.findViewById(R.id.txtNick);
            txtNick.setText(arSrc.get(position).Nick);
            TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
            txtDate.setText(arSrc.get(position).Date);

            return v;
        }
    }
}
