/*
 * Shows one or more remote photos, whose URLs come from the launching intent, in a horizontal
 * strip, and offers a menu to save or share the current bitmap. onCreate reads the "img_url",
 * "img_list" and "selected" extras and checks external storage, then builds the strip through
 * showPhotos, because the constant USE_GALLERY turns off the Gallery path. A separate path,
 * showPhoto, downloads mImgUrl on a daemon thread into a temp file, decodes a downsampled bitmap
 * into mBmp and hands it to the UI thread. The save and share menu items write out mBmp, so they
 * rely on that bitmap having been set. The progress dialog field is shared by startProgressbar,
 * stopProgressbar and onStop.
 */
package com.jalbelia.dailycouple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageViewer extends Activity {

    /***********************************************
     * Class Value
     ***********************************************/
    private final boolean USE_GALLERY = false;


    /***********************************************
     * Global Value
     ***********************************************/
    private final String LOG_TAG = "dailycouple";

    private Context mContext;
    private String mImgUrl;

    private Gallery mGalPhoto;
    private GalleryAdapter mGalAdapter;

    private TouchImageView mImgPhoto;
    private HorizontalScrollView mScrPhoto;
    private LinearLayout mLayPhoto;

    /**
     * Chooses the .png or .jpg file names and, when saving, the PNG or JPEG encoder.
     */
    private boolean EXT_PNG = false;
    private ProgressDialog mProgDlg;
    private Thread mThread = null;
    private boolean mRet;
    /**
     * Bitmap decoded by showPhoto's worker thread; both menu actions encode this object, so they
     * act on whatever it holds when the menu is chosen.
     */
    private Bitmap mBmp;

    private ArrayList<String> mListPhoto = new ArrayList<String>();
    /**
     * Index into mListPhoto of the photo loaded first; it stays 0 when neither the extra nor a URL
     * match sets it.
     */
    private int mSelected = 0;


    /***********************************************
     * Super Function
     ***********************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

        mContext = this;

        Intent intent = getIntent();
        if( intent.hasExtra("img_url") )
            mImgUrl = intent.getStringExtra("img_url");

        // Without "img_list", the list holds only the single "img_url" value.
        if( intent.hasExtra("img_list") )
            mListPhoto = intent.getStringArrayListExtra("img_list");
        else
            mListPhoto.add(mImgUrl);

        if( intent.hasExtra("selected") ) {
            mSelected = intent.getIntExtra("selected", 0);
        } else {
            // The loop does not break, so the last match wins; for the list [a, b, a] and URL a,
            // mSelected becomes 2.
            for (int idx = 0; idx < mListPhoto.size(); idx++) {
                if ( mImgUrl.equals(mListPhoto.get(idx)) )
                    mSelected = idx;
            }
        }

        mGalPhoto = (Gallery) findViewById(R.id.galPhoto);
        mScrPhoto = (HorizontalScrollView) findViewById(R.id.scrPhoto);
        mLayPhoto = (LinearLayout) findViewById(R.id.photo_layout);

        // Strip mode: the Gallery is hidden and the scroll view with its linear layout is shown.
        mGalPhoto.setVisibility(View.GONE);
        mScrPhoto.setVisibility(View.VISIBLE);
        mLayPhoto.setVisibility(View.VISIBLE);

        String state = Environment.getExternalStorageState();
        // Without mounted external storage the user gets a toast and the activity closes before
        // any photo is requested.
        if( !Environment.MEDIA_MOUNTED.equals(state) ) {
            Toast.makeText(getApplicationContext()
                    , getString(R.string.err_no_sdcard)
                    , Toast.LENGTH_SHORT).show();
            finish();
        } else {
            if (USE_GALLERY) {
                mGalAdapter = new GalleryAdapter(ImageViewer.this, R.layout.image_viewer_cell, mListPhoto);
                mGalPhoto.setAdapter(mGalAdapter);

                mGalPhoto.setSelection(mSelected);

                mGalPhoto.setOnItemClickListener(OnItemClick);
            } else {
                showPhotos();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismisses any open progress dialog when the activity stops.
        stopProgressbar();
    }


    private void displayMenu() {
        // The array positions 0, 1 and 2 are the "which" values handled by onMenuClick, so
        // reordering items means changing that switch too.
        final String[] dialog_list = {
                getString(R.string.global_save_photo),
                getString(R.string.global_send_to_another_app),
                getString(R.string.global_cancel)
        };
        AlertDialog.Builder dialog = new AlertDialog.Builder(ImageViewer.this)
                .setTitle(getString(R.string.global_menu_title));

        dialog.setItems(dialog_list, onMenuClick);

        dialog.show();
    }

    private void showPhotos() {
        int cnt = mListPhoto.size();

        // Clears the strip so repeated calls do not duplicate cells.
        mLayPhoto.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The selected cell is added and its download started before the others, so that photo is
        // requested first; a negative index skips this block and the loop below appends every cell
        // in order.
        if( mSelected >= 0 ) {
            LinearLayout layPhoto = (LinearLayout) inflater.inflate(R.layout.image_viewer_cell, null);
            ImageView imgPhoto = (ImageView) layPhoto.findViewById(R.id.imgPhoto);
            // The tag records the cell's list index.
            imgPhoto.setTag(Integer.valueOf(mSelected));

            mLayPhoto.addView(layPhoto);

            // Each cell gets its own downloader, whose listener makes the image visible once its
            // file arrives.
            WNImageDownloader downloader = new WNImageDownloader(WNUtility.CACHE_DIR);
            downloader.setDownloadListener(new WNImageDownloader.OnDownloadListener() {
                public void onComplete(Object view, String fileUrl, int displayWidth, int displayHeight) {
                    WNUtility.log("Image Downloaded : " + fileUrl);

                    ((ImageView) view).setVisibility(View.VISIBLE);
                }
            });
            downloader.download(mListPhoto.get(mSelected), imgPhoto);
        }

        for (int idx = 0; idx < cnt; idx++) {
            if( idx != mSelected ) {
                LinearLayout layPhoto = (LinearLayout) inflater.inflate(R.layout.image_viewer_cell, null);
                ImageView imgPhoto = (ImageView) layPhoto.findViewById(R.id.imgPhoto);
                imgPhoto.setTag(Integer.valueOf(idx));

                // Inserting earlier cells at their own index puts them before the selected one;
                // with 4 URLs and mSelected 2 the strip grows [2], [0,2], [0,1,2], [0,1,2,3].
                if( idx < mSelected )
                    mLayPhoto.addView(layPhoto, idx);
                else
                    mLayPhoto.addView(layPhoto);

                WNImageDownloader downloader = new WNImageDownloader(WNUtility.CACHE_DIR);
                downloader.setDownloadListener(new WNImageDownloader.OnDownloadListener() {
                    public void onComplete(Object view, String fileUrl, int displayWidth, int displayHeight) {
                        WNUtility.log("Image Downloaded : " + fileUrl);

                        ((ImageView) view).setVisibility(View.VISIBLE);
                    }
                });
                downloader.download(mListPhoto.get(idx), imgPhoto);
            }
        }
    }

    /**
     * Runs the download, save and decode on a worker thread, then hands the bitmap to the UI
     * thread.
     */
    private void showPhoto() {

        // Reset before each download; set true only after a successful decode.
        mRet = false;

        Thread thd = new Thread(new Runnable() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                // The request URL is built by WNUtility.serverUrl from mImgUrl.
                HttpGet getRequest = new HttpGet(WNUtility.serverUrl(mImgUrl));

                try{
                    HttpResponse response = client.execute(getRequest);
                    final int statusCode = response.getStatusLine().getStatusCode();
                    // A non-200 status only logs; mBmp is left unchanged, yet the UI callback
                    // below still runs.
                    if (statusCode != HttpStatus.SC_OK) {
                        Log.w("ImageDownloader", "Error " + statusCode +
                                " while retrieving bitmap from " + mImgUrl);
                    } else {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            InputStream is = null;
                            FileOutputStream fileStream = null;

                            try {
                                is = entity.getContent();

                                File tempDir = new File(WNUtility.SHARE_DIR);
                                // mkdir creates only the last directory level of SHARE_DIR.
                                if( tempDir.exists() == false )
                                    tempDir.mkdir();

                                String sFile = tempDir.toString() + File.separator;
                                if( EXT_PNG )
                                    sFile += "view.png";
                                else
                                    sFile+= "view.jpg";

                                File fileImage = new File(sFile);
                                // Any earlier view file is removed so the copy starts from an
                                // empty file.
                                if( fileImage.exists() )
                                    fileImage.delete();

                                fileStream = new FileOutputStream(fileImage);

                                // Copies the body in 10 KB chunks until read returns -1.
                                byte[] buffer = new byte[1024 * 10];
                                long totCnt = 0;
                                while (true) {
                                    int readCnt = is.read(buffer);
                                    if (readCnt == -1) {
                                        // end of stream
                                        break;
                                    }
                                    // Checked between chunks: an interrupt sets mIsCancel and ends
                                    // the copy, and Thread.interrupted also clears the thread's
                                    // interrupt flag.
                                    if( Thread.interrupted() ) {
                                        mRet = false;
                                        mIsCancel = true;
                                        break;
                                    }
                                    totCnt += readCnt;

                                    fileStream.write(buffer, 0, readCnt);
                                }

                                // The file is flushed and closed before decoding so BitmapFactory
                                // reads the complete data.
                                fileStream.flush();
                                fileStream.close();
                                is.close();

                                // A cancelled copy deletes the partial file and leaves mRet false.
                                if( mIsCancel ) {
                                    if( fileImage.exists() )
                                        fileImage.delete();
                                } else {
                                    BitmapFactory.Options option = new BitmapFactory.Options();
                                    int nMaxPicSize = 1024 * 768;
                                    // First pass reads only the dimensions into outWidth and
                                    // outHeight without allocating pixels.
                                    option.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(sFile, option);

                                    // Only images of at least 1024*768 = 786432 pixels are
                                    // subsampled; smaller ones decode at full size.
                                    if( (option.outHeight*option.outWidth) >= nMaxPicSize ) {
                                        int maxSize=0;

                                        if( option.outHeight > option.outWidth)
                                            maxSize = option.outHeight;
                                        else
                                            maxSize = option.outWidth;

                                        // The longest side is divided by 1024, so 3264x2448 gives
                                        // maxSize 3264 and inSampleSize 3, which the decoder may
                                        // round down to a power of two.
                                        if( maxSize > 1024 )
                                            option.inSampleSize = (maxSize / 1024);
                                        else
                                            option.inSampleSize = (1024 / maxSize);
                                    }
                                    option.inPurgeable = true;
                                    option.inDither = true;
                                    // Second pass decodes the pixels with the sample size chosen
                                    // above.
                                    option.inJustDecodeBounds = false;
                                    mBmp = BitmapFactory.decodeFile(fileImage.getAbsolutePath(), option);

                                    mRet = true;
                                }
                            } catch (FileNotFoundException e) {
                                WNUtility.log(e.toString());
                            } catch (SecurityException e) {
                                WNUtility.log(e.toString());
                            } catch (IOException e) {
                                WNUtility.log(e.toString());
                            } finally {
                                // Closes the streams even when an exception skipped the closes in
                                // the try block.
                                if (fileStream != null) {
                                    fileStream.close();
                                }
                                if (is != null) {
                                    is.close();
                                }
                                // Closing the response releases
                                // the connection.
                                entity.consumeContent();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Aborting the request releases the connection after a failure; each error is
                    // only logged.
                    getRequest.abort();
                    Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + mImgUrl, e);
                } catch (IllegalStateException e) {
                    getRequest.abort();
                    Log.w(LOG_TAG, "Incorrect URL: " + mImgUrl);
                } catch (Exception e) {
                    getRequest.abort();
                    Log.w(LOG_TAG, "Error while retrieving bitmap from " + mImgUrl, e);
                } finally {
                    if (client instanceof AndroidHttpClient) {
                        ((AndroidHttpClient) client).close();
                    }
                }

                // Views may be touched only on the main thread; this runs whether or not the
                // download succeeded, so mBmp may still be null or an earlier bitmap.
                runOnUiThread(new Runnable() {
                    public void run() {
                        stopProgressbar();
                        mRet = true;
                        // Marking the image clickable is what lets onTouchUp and onClickImage open
                        // the menu.
                        mImgPhoto.setClickable(true);
                        mImgPhoto.setImageBitmap(mBmp);
                    }
                });
            }
        });

        mThread = thd;
        // As a daemon the worker does not keep the process alive; interrupting mThread drives the
        // cancellation path in the copy loop.
        mThread.setDaemon(true);
        mThread.start();
    }


    /***********************************************
     * Event Listener
     ***********************************************/
    public TouchImageView.OnTouchUpListener onTouchUp = new TouchImageView.OnTouchUpListener() {
        // Opens the menu only for a result of 1, and only after showPhoto's UI callback has made
        // the image clickable.
        public void onResult(int result) {
            if( result == 1 && mImgPhoto.isClickable() )
                displayMenu();
        }
    };

    public AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Any gallery item opens the same menu; the position is not used.
            displayMenu();
        }
    };

    public View.OnClickListener onClickImage = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgPhoto:
                    // Same clickable check as onTouchUp, so a tap before the bitmap arrives does
                    // nothing.
                    if( mImgPhoto.isClickable() )
                        displayMenu();
                    break;
            }
        }
    };

    private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {
        // "which" is the tapped index in displayMenu's item array.
        public void onClick(DialogInterface dialog, int which) {
            String state = Environment.getExternalStorageState();

            switch( which ) {
                case 0: {    // DIALOG_SAVE_PHOTO
                    // Storage is checked again because it may have been unmounted since onCreate.
                    if (!Environment.MEDIA_MOUNTED.equals(state)) {
                        Toast.makeText(getApplicationContext()
                                , getString(R.string.err_no_sdcard)
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String filePath;
                    String fileName;
                    long milli = System.currentTimeMillis();
                    String sMilli = String.valueOf(milli);
                    // Drops the first five digits of the millisecond timestamp, so a 13-digit
                    // value keeps its last 8 digits.
                    sMilli = sMilli.substring(5, sMilli.length());
                    fileName = WNUtility.getFormattedDateFromMilli(mContext, milli, "yyMMdd");

                    // Names look like "<yyMMdd>_<digits>.jpg", which keeps saves made on the same
                    // day distinct.
                    if( EXT_PNG )
                        fileName += ("_" + sMilli + ".png");
                    else
                        fileName += ("_" + sMilli + ".jpg");

                    filePath = WNUtility.getDefaultFolder() + File.separator + fileName;

                    boolean ret;
                    // Saves whatever mBmp holds at this moment.
                    Bitmap bm = mBmp;
                    if( EXT_PNG )
                        ret = WNUtility.saveBitmapToPNG(filePath, bm, true);
                    else
                        ret = WNUtility.saveBitmapToJPG(filePath, bm, true);

                    if (ret) {
                        String msg = getString(R.string.global_save_done);
                        msg += ("\n" + filePath);

                        Toast.makeText(getApplicationContext()
                                , msg
                                , Toast.LENGTH_LONG).show();

                        // Asks the system to rescan FOOKUP_DIR so gallery apps notice the new
                        // file.
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                        Uri.parse("file://" + WNUtility.FOOKUP_DIR + "/")));

                        String sMime;
                        if( EXT_PNG )
                            sMime = "image/png";
                        else
                            sMime = "image/jpeg";

                        // Also scans the single saved file with its MIME type.
                        MediaScannerNotifier scanner = new MediaScannerNotifier(mContext, filePath, sMime);
                        scanner.connect();
                    } else {
                        String msg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext()
                                , msg
                                , Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 1: {    // DIALOG_SHARE_PHOTO
                    if (!Environment.MEDIA_MOUNTED.equals(state)) {
                        Toast.makeText(getApplicationContext()
                                , getString(R.string.err_no_sdcard)
                                , Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Sharing uses a fixed share file in SHARE_DIR, replaced on each share.
                    File tempDir = new File(WNUtility.SHARE_DIR);
                    if (tempDir.exists() == false)
                        tempDir.mkdir();

                    String sFile = tempDir.toString() + File.separator;
                    if( EXT_PNG )
                        sFile += "share.png";
                    else
                        sFile += "share.jpg";

                    // The bitmap is encoded through saveBitmapToJPG whatever EXT_PNG says, and the
                    // chooser offers it as image/jpg.
                    if( WNUtility.saveBitmapToJPG(sFile, mBmp, true) ) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // A file Uri, with the read-grant flag, lets the receiving app open the
                        // image.
                        Uri uri = Uri.fromFile(new File(sFile));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        intent.setType("image/jpg");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);

                        startActivity(Intent.createChooser(intent, getString(R.string.global_share)));
                    }
                    break;
                }
                case 2:     // DIALOG_CANCEL
                default:
                    break;
            }

            // Reached after save, share or cancel; the missing-storage returns skip this dismiss.
            dialog.dismiss();
        }
    };


    /***********************************************
     * Inner Class
     ***********************************************/
    private class GalleryAdapter  extends ArrayAdapter<String> {
        /**
         * Same list object given to the ArrayAdapter; getCount and getView read from it directly.
         */
        ArrayList<String> listPhoto;

        public GalleryAdapter(Context _context, int textViewResourceId,
                              ArrayList<String> items) {
            super(_context, textViewResourceId, items);
            listPhoto = items;
        }

        public int getCount() {
            return listPhoto.size();
        }

        public String getText(int pos) {
            // Returns the URL at pos; no bounds check beyond the list's own.
            return listPhoto.get(pos);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the Gallery supplies one, otherwise inflates a new one.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.image_viewer_cell, null);
            }
            String url = listPhoto.get(position);
            // A null or empty URL leaves the cell as it is, without starting a download.
            if( url != null && url.length() > 0 ) {
                ImageView imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
                ProgressBar prgPhoto = (ProgressBar)v.findViewById(R.id.prgPhoto);
                // The image's tag is the cell's progress bar.
                imgPhoto.setTag(prgPhoto);

                WNImageDownloader downloader = new WNImageDownloader(WNUtility.CACHE_DIR);
                downloader.setDownloadListener(new WNImageDownloader.OnDownloadListener() {
                    public void onComplete(Object tag, String fileUrl, int displayWidth, int displayHeight) {
                        WNUtility.log("Photo Download Completed - " + fileUrl);

                        ((ImageView) tag).setVisibility(View.VISIBLE);
                    }
                });
                downloader.download(url, imgPhoto);
            }

            return v;
        }
    }

    /**
     * Set by showPhoto's copy loop when the worker is interrupted, then checked after the copy to
     * discard the partial file.
     */
    boolean mIsCancel = false;
    public void startProgressbar() {
        // Only one dialog is kept; a second call while it is showing does nothing.
        if( mProgDlg == null ) {
            mProgDlg = ProgressDialog.show(ImageViewer.this, null
                    , getString(R.string.global_wait), true, true
                    , new DialogInterface.OnCancelListener() {
                // The dialog is cancelable, and cancelling it clears the field and closes the
                // activity.
                public void onCancel(DialogInterface dialog) {
                    mProgDlg = null;
                    finish();
                }
            });
        }
    }

    public void stopProgressbar() {
        // After the first call the field is null, so repeated calls, such as from onStop, do
        // nothing.
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }
}
