/*
 * Loads a text file from a content URI or a local path, and records its character set, line break
 * style and the offset of a requested line. onPreExecute shows a spinner whose cancel button
 * cancels the task through CancelDialogListener. doInBackground calls loadFile, which opens the
 * source and calls readText. readText decodes the stream into a builder. Errors on local files are
 * reported as toasts through publishProgress. Both onPostExecute and onCancelled hand the text, or
 * null, to the fragment's onTextLoaded together with the fields written in the background.
 */
package net.renvivel.androxplorerpro.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.ui.AXFragmentTextFile;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Asynchronous task used to load a text file from disk or from a content
 * provider.
 * 
 * 
 */
public class TextFileLoadTask extends android.os.AsyncTask {
	/**
	 * Set only for local files that exist; it stays null for content URIs.
	 */
	private String filePath;
	private String charsetName;
	private Activity activity;
	private AXFragmentTextFile fragment;
	private ProgressDialog progressDialog;
	/**
	 * 1-based line number whose start offset becomes cursorOffset; cursorOffset stays -1 when the
	 * file has fewer lines.
	 */
	private int targetLine;
	private int cursorOffset = -1;
	/**
	 * 0 means CR, 1 means LF and 2 means CRLF, as detected by readText.
	 */
	private int lineBreakType;
	private AndroXplorerApp app;

	/**
	 * Constructor of TextFileLoadTask.
	 * 
	 * @param app
	 *            AndroXplorerApp execution environment component
	 * @param fragment
	 *            AXFragmentTextFile container which displays the content of a
	 *            text file
	 * @param targetLine
	 *            int default starting line were the content should be displayed
	 */
	public TextFileLoadTask(final AndroXplorerApp app,
			final AXFragmentTextFile fragment, final int targetLine) {
		super();
		this.app = app;
		this.fragment = fragment;
		this.activity = this.fragment.getActivity();
		this.targetLine = targetLine;
	}

	/**
	 * Any failure while building or showing the dialog is swallowed, so progressDialog may be
	 * null, and the dismiss calls later are guarded.
	 */
	private void showProgressDialog() {
		try {
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog
					.setMessage(this.activity
							.getString(R.string.progress_type_load_text));

			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back-press cancelling is off, so only the negative button, which cancels the task,
			// closes the dialog early.
			this.progressDialog.setCancelable(false);
			final String cancelMsg = this.activity.getString(R.string.cancel);
			final CancelDialogListener cdl = new CancelDialogListener(this);
			this.progressDialog.setButton(
					android.app.Dialog.BUTTON_NEGATIVE, cancelMsg, cdl);
			this.progressDialog.show();
		} catch (final Exception e) {
			// ignored
		}
	}

	/**
	 * read text from an inputstream and returns a SpannableStringBuilder with
	 * the content.
	 * 
	 * @param inputStream
	 *            InputStream reading for the text file
	 * @param xCharset
	 *            String charset suggested for reading the text
	 * @return SpannableStringBuilder with the file content added.
	 */
	protected SpannableStringBuilder readText(final InputStream inputStream,
			final String xCharset) {
		// Reads one chunk of up to 64 KiB, picks the charset and line break style from it, then
		// rewinds and decodes the whole stream line by line. Returns null on cancellation or on an
		// I/O error.
		final SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

		try {
			this.charsetName = "utf-8";
			this.lineBreakType = 1;

			final BufferedInputStream xReader = new BufferedInputStream(
					inputStream, 65536);
			// The mark limit matches the buffer size, so reset can rewind after the single read of
			// up to 65536 bytes.
			xReader.mark(65536);
			int numRead = 0;
			String charset = "utf-8";

			int charsRead = 0;
			final byte[] cbuf = new byte[65536];

			numRead = xReader.read(cbuf);
			charsRead = numRead;
			// For an empty stream, the method returns an empty builder; the suggested charset is
			// recorded if one was given, and lineBreakType stays at LF.
			if (numRead <= 0) {
				if ((xCharset != null) && (xCharset.length() != 0))
					this.charsetName = xCharset;
				xReader.close();
				return new SpannableStringBuilder("");
			}

			// A suggested charset always wins; otherwise the detector's guess is used, and a
			// missing guess falls back to utf-8 below.
			if ((xCharset != null) && (xCharset.length() != 0))
				charset = xCharset;
			else
				try {
					final UniversalDetector charsetDetector = new UniversalDetector(
							null);
					charsetDetector.handleData(cbuf, 0, charsRead);
					charsetDetector.dataEnd();
					charset = charsetDetector.getDetectedCharset();
					charsetDetector.reset();
				} catch (final Exception e1) {
					// ignored, the charset is checked below
				}

			xReader.reset();

			if ((charset == null) || (charset.length() == 0))
				charset = "utf-8";
			final Charset xCharsetObj = Charset.forName(charset);
			byte[] linebreakchars = { 13 };
			byte[] fflinebreakchars = { 10 };
			if (xCharsetObj != null) {
				// Encodes CR and LF in the chosen charset to get the byte patterns to look for. In
				// UTF-8 each pattern is one byte, and in UTF-16LE each is two bytes, such as CR as
				// 0x0D 0x00.
				final ByteBuffer linebreakstring = xCharsetObj.encode("\r");
				linebreakchars = new byte[linebreakstring.limit()];
				linebreakstring.get(linebreakchars);
				final ByteBuffer flinebreakstring = xCharsetObj.encode("\n");
				fflinebreakchars = new byte[flinebreakstring.limit()];
				flinebreakstring.get(fflinebreakchars);
			}

			// Detect the line break style: 0 = CR, 1 = LF, 2 = CRLF
			int linebreak = 1;
			// For one-byte patterns, the loop stops at the first CR or LF. LF gives 1, CR followed
			// by LF gives 2, a lone CR gives 0, and no break keeps 1. For example, "ab\r\ncd"
			// finds CR at index 2 and LF at index 3, giving 2. The bound leaves room to read
			// cbuf[n + 1].
			if (linebreakchars.length == 1) {
				for (int n = 0; n < (charsRead - 1); n++)
					if (cbuf[n] == fflinebreakchars[0]) {
						linebreak = 1;
						break;
					} else if (cbuf[n] == linebreakchars[0]) {
						if (cbuf[n + 1] == fflinebreakchars[0])
							linebreak = 2;
						else
							linebreak = 0;
						break;
					}
			} else
				for (int n = 0; n < (charsRead - 2); n += 2)
					if ((cbuf[n] == fflinebreakchars[0])
							&& (cbuf[n + 1] == fflinebreakchars[1])) {
						linebreak = 1;
						break;
					} else if ((cbuf[n] == linebreakchars[0])
							&& (cbuf[n + 1] == linebreakchars[1])) {
						if ((cbuf[n + 2] == fflinebreakchars[0])
								&& (cbuf[n + 3] == fflinebreakchars[1]))
							linebreak = 2;
						else
							linebreak = 0;
						break;
					}

			this.charsetName = charset;
			this.lineBreakType = linebreak;

			try {
				final BufferedReader in = new BufferedReader(
						new InputStreamReader(xReader, charset), 16384);
				int lineNo = 0;
				String line;
				// readLine drops line terminators and each line is re-appended with '\n', so the
				// text always uses LF; lineBreakType keeps the file's own style for the caller.
				while ((line = in.readLine()) != null) {
					// Strip a leading byte order mark
					if ((lineNo == 0) && (line.length() > 0))
						if (line.charAt(0) == 65279)
							line = line.substring(1);

					// Cancellation is checked once per line, and the method then returns null.
					if (this.isCancelled()) {
						in.close();
						return null;
					}

					lineNo++;
					// The offset is the builder length before the line is appended. For example,
					// with lines "ab" and "cd" and targetLine 2, the offset is 3.
					if (lineNo == this.targetLine)
						this.cursorOffset = stringBuilder.length();
					stringBuilder.append(line);
					stringBuilder.append('\n');
				}
				in.close();
				xReader.close();

				return stringBuilder;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		} catch (final IOException ioe) {
			ioe.printStackTrace();
		}
		return null;
	}

	/**
	 * AsyncTask post execution
	 * 
	 * @param text
	 *            SpannableStringBuilder Spannable containing the text to be
	 *            displayed.
	 */
	public void finishLoad(final SpannableStringBuilder text) {
		// Called even when text is null, so the fragment also receives failures, along with
		// whatever charset and line break values were last set.
		super.onPostExecute(text);
		try {
			this.progressDialog.dismiss();
		} catch (final Exception e) {
			// ignored
		}

		this.fragment.onTextLoaded(text, this.filePath, this.charsetName,
				this.lineBreakType, this.cursorOffset);

	}

	/**
	 * Task progress handling for displaying toasts windows.
	 * 
	 * @param titles
	 *            String strings to be displayed
	 */
	public void showToast(final String... titles) {
		// Only the first string is shown.
		if (this.activity != null)
			Toast.makeText(this.activity, titles[0], Toast.LENGTH_SHORT).show();

	}

	/**
	 * AsyncTask entry point
	 * 
	 * @param parameters
	 *            String String array containing the path and name of the file
	 *            to load, plus a character set suggested.
	 * @return SpannableStringBuilder with the text file content.
	 */
	public SpannableStringBuilder loadFile(final String... parameters) {
		// parameters[0] is a path or content URI and parameters[1] is the suggested charset, which
		// may be empty; the method returns null when there is no activity.
		if (this.activity != null) {
			final ContentResolver cr = this.activity.getContentResolver();
			final String filename = parameters[0];
			final String suggestedCharset = parameters[1];
			SpannableStringBuilder content = null;

			// Errors on content URIs are only printed, with no toast, and filePath stays null.
			if (filename.startsWith("content://"))
				try {
					content = this
							.readText(cr.openInputStream(Uri.parse(filename)),
									suggestedCharset);

				} catch (final Exception e) {
					e.printStackTrace();
				}

			else {
				final File file = new File(filename);
				// A missing local file returns null without any toast.
				if (file.exists()) {
					this.filePath = filename;
					try {
						content = this.readText(new FileInputStream(file),
								suggestedCharset);
					} catch (final FileNotFoundException e) {
						// The message goes through publishProgress to onProgressUpdate, which
						// shows it as a toast on the UI thread.
						this.publishProgress(new String[] { this.app
								.getString(R.string.error_file_doesnt_exist) });
					} catch (final OutOfMemoryError oome) {
						this.publishProgress(new String[] { this.app
								.getString(R.string.error_out_of_memory) });
					} catch (final Throwable e) {
						this.publishProgress(new String[] { e.getLocalizedMessage() });
					}
				}
			}

			return content;
		}
		return null;
	}

	@Override
	public Object doInBackground(final Object... parameters) {
		return this.loadFile((String[]) parameters);
	}

	@Override
	public void onCancelled() {
		if (this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			} catch (final Exception e) {
				// ignored
			}
			this.progressDialog = null;
		}

		// A cancelled load still notifies the fragment, with null text.
		this.fragment.onTextLoaded(null, this.filePath, this.charsetName,
				this.lineBreakType, this.cursorOffset);
	}

	@Override
	public void onPostExecute(final Object result) {
		this.finishLoad((SpannableStringBuilder) result);
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if (this.activity != null)
			this.showProgressDialog();
	}

	@Override
	public void onProgressUpdate(final Object... values) {
		this.showToast((String[]) values);
	}
}
