/*
 * Lets a caller share a file by email and open a full-screen video player. One lazily created
 * object holds a Context, and sendEmail uses it for the toast, the FileProvider lookup and the
 * chooser, so setContext must run first. sendEmail builds an ACTION_SEND intent with the subject
 * and text. If the file can be read, it attaches the file as a content URI and shows a chooser; if
 * not, it only shows a toast. The static playVideo starts VideoPlayerActivity with the path under
 * "video_path".
 */
package com.galmevio.motogp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class SendEmailAttachmentPlugin{

	private static SendEmailAttachmentPlugin m_Instance = null;
	private Context m_Context;

	/**
	 * The object is created on the first call, and every later call returns that same object.
	 */
	public static SendEmailAttachmentPlugin instance() {
		if (m_Instance == null) {
			m_Instance = new SendEmailAttachmentPlugin();
		}

		return m_Instance;
	}

	public String getTestString() {
		return "Hello World!";
	}



	public void setContext(Context context) {
		m_Context = context;
		Log.d("PLOG","@unity called setContext");
	}


	public void sendEmail(String filepath, String emailsubject, String emailtext){


		String to="";
		String subject= emailsubject;
		String message=emailtext;

		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{ to});
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, message);
		// This MIME type limits the chooser to activities that accept message/rfc822.
		email.setType("message/rfc822");

		File file = new File(filepath);
		Uri uri;
		if (!file.exists() || !file.canRead()) {
			Toast.makeText(m_Context,"Attachment Error", Toast.LENGTH_SHORT).show();
		}
		else{
			// A content URI from the app's file provider, readable by the chosen mail client.
			uri = FileProvider.getUriForFile(m_Context, m_Context.getPackageName() + ".fileprovider", file);
			email.putExtra(Intent.EXTRA_STREAM, uri);
			// Without this grant the receiving app could not open the content URI.
			email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			m_Context.startActivity(Intent.createChooser(email, "Select Email Client"));
		}


	}

	public static void playVideo(Context context, String videoPath) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		// The key must match the one VideoPlayerActivity reads in onCreate.
		intent.putExtra("video_path", videoPath);
		context.startActivity(intent);
	}

}
