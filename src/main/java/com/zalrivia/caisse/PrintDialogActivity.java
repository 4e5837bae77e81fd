package com.zalrivia.caisse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the cloud print dialog page and hands it the document of the starting intent: the intent
 * data is the document's file URI, its type the MIME type and EXTRA_TITLE the title. The page
 * reads them through the JavaScript interface and closes the activity when it is done.
 */
public class PrintDialogActivity extends Activity {
	private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";
	private static final String JS_INTERFACE = "AndroidPrintDialog";
	private static final String CLOSE_POST_MESSAGE = "cp-dialog-on-close";

	private Intent printIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);
		printIntent = getIntent();

		WebView dialogWebView = (WebView) findViewById(R.id.webview);
		dialogWebView.getSettings().setJavaScriptEnabled(true);
		dialogWebView.setWebViewClient(new PrintDialogWebClient());
		dialogWebView.addJavascriptInterface(
				new PrintDialogJavaScriptInterface(), JS_INTERFACE);
		dialogWebView.loadUrl(PRINT_DIALOG_URL);
	}

	public final class PrintDialogJavaScriptInterface {
		@JavascriptInterface
		public String getType() {
			return printIntent.getType();
		}

		@JavascriptInterface
		public String getTitle() {
			return printIntent.getStringExtra(Intent.EXTRA_TITLE);
		}

		/**
		 * The document read from its file and Base64-encoded; empty if it cannot be read.
		 */
		@JavascriptInterface
		public String getContent() {
			try {
				InputStream in = new FileInputStream(printIntent.getData().getPath());
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int nbRead;
				while ((nbRead = in.read(buffer)) != -1) {
					content.write(buffer, 0, nbRead);
				}
				in.close();
				return Base64.encodeToString(content.toByteArray(), Base64.NO_WRAP);
			} catch (IOException e) {
				Log.e("AndroCash", "Lecture impossible de " + printIntent.getData(), e);
				return "";
			}
		}

		@JavascriptInterface
		public String getEncoding() {
			return "base64";
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			if (message.startsWith(CLOSE_POST_MESSAGE)) {
				finish();
			}
		}
	}

	private final class PrintDialogWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Once the dialog page is loaded it gets the document, and its messages are passed on
			// to onPostMessage.
			if (PRINT_DIALOG_URL.equals(url)) {
				String js = "window." + JS_INTERFACE;
				view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument("
						+ js + ".getType()," + js + ".getTitle()," + js + ".getContent()," + js
						+ ".getEncoding()))");
				view.loadUrl("javascript:window.addEventListener('message',function(evt){" + js
						+ ".onPostMessage(evt.data)},false)");
			}
		}
	}
}
