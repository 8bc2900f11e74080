package com.jalbelia.dailycouple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;


@RunWith(RobolectricTestRunner.class)
public class EmailWriteTest {
	@Rule
	public TestServer server = new TestServer();

	/** The device's MediaStore: the images inserted through the content resolver, listed back by id and file. */
	public static class MediaStoreProvider extends ContentProvider {
		private final List<Object[]> mRows = new ArrayList<Object[]>();

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
		public int delete(Uri uri, String where, String[] args) { return 0; }

		public Uri insert(Uri uri, ContentValues v) {
			mRows.add(new Object[] { mRows.size() + 1, v.getAsString(Media.DATA) });
			return ContentUris.withAppendedId(uri, mRows.size());
		}

		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { Media._ID, Media.DATA });
			for (Object[] row : mRows)
				c.addRow(row);
			return c;
		}
	}

	private JSONObject ann, bob;

	// Ann logged in (with a pack of coins when buy > 0), Bob another member
	private void annWithCoins(int buy) throws Exception {
		ann = server.member("ann@mail.example", "Ann", "W");
		bob = server.member("bob@mail.example", "Bob", "M");
		TestServer.logIn("ann@mail.example");
		if (buy > 0)
			server.buyCoins(ann, buy);
	}

	// EmailWrite opened by the send button of Bob's page, once its coin check is answered
	private Activity writeToBob() throws Exception {
		Intent page = new Intent().putExtra("fid", bob.getString("user_id")).putExtra("nick", "Bob");
		Activity profile = Robolectric.buildActivity(ProfileView.class, page).setup().get();
		profile.findViewById(R.id.btnSend).performClick();
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(EmailWrite.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(EmailWrite.class, next).setup().get();
	}

	// the alert the screen shows after `before`, once it is up
	private static AlertDialog alert(AlertDialog before) throws Exception {
		TestServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// the device's storage mounted, with a photo taken: a JPEG file, listed in the MediaStore
	private static void photoOnTheDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ContentValues image = new ContentValues();
		image.put(Media.DATA, photo.getAbsolutePath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, image);
	}

	private List<String> mailsTo(String email) throws Exception {
		return server.getServer().mailsTo(email);
	}

	@Test
	public void aMessageWithAPhotoIsMailedToTheMemberForFiftyCoins() throws Exception {
		annWithCoins(110);
		photoOnTheDevice();

		Activity write = writeToBob();
		((EditText) write.findViewById(R.id.edtWrite)).setText("See you at the beach");
		write.findViewById(R.id.imgCamera).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(1);	// from the album
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick;
		do	// the started screens are listed for the whole app: pass over EmailWrite's own start
			pick = shadowOf(write).getNextStartedActivityForResult().intent;
		while (!pick.getComponent().getClassName().equals(CommonThumbView.class.getName()));
		Activity thumbs = Robolectric.buildActivity(CommonThumbView.class, pick).setup().get();
		AdapterView<?> grid = (AdapterView<?>) thumbs.findViewById(R.id.gvImageList);
		TestServer.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		thumbs.findViewById(R.id.btnOk).performClick();
		shadowOf(write).receiveResult(pick, shadowOf(thumbs).getResultCode(), shadowOf(thumbs).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		write.findViewById(R.id.btnConfirm).performClick();

		assertEquals(write.getString(R.string.jumpup_str_sent_popup, "Bob"), shadowOf(alert(menu)).getMessage().toString());
		assertEquals(60, server.balance(ann));
		List<String> mails = mailsTo("bob@mail.example");
		assertEquals(1, mails.size());
		String[] mail = mails.get(0).split("\n");
		assertEquals("See you at the beach", mail[0]);
		assertEquals("image/jpeg", new URL(mail[1]).openConnection().getContentType());
	}

	@Test
	public void tooFewCoinsOfferARechargeAndSendNothing() throws Exception {
		annWithCoins(0);

		Activity write = writeToBob();
		AlertDialog offer = alert(null);
		assertEquals(write.getString(R.string.jumpup_str_not_enough_coins), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RechargeCoin.class.getName(), shadowOf(write).getNextStartedActivity().getComponent().getClassName());

		// the server refuses as well
		assertEquals(201, server.post(ann, "user/p2email", "mem_id", bob.getString("user_id"), "message", "Hi").getInt("code"));
		assertEquals(0, mailsTo("bob@mail.example").size());
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		annWithCoins(110);

		Activity write = writeToBob();
		View send = write.findViewById(R.id.btnConfirm);
		((EditText) write.findViewById(R.id.edtWrite)).setText("   ");
		assertEquals(View.GONE, send.getVisibility());
		send.performClick();
		Start.idle(1000);
		assertEquals(110, server.balance(ann));
		assertEquals(0, mailsTo("bob@mail.example").size());
	}
}
