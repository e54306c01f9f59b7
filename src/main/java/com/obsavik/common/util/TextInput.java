/*
 * Places one Android EditText over the activity so native code can collect typed text, with
 * position and size given as fractions of the real screen size. All state is static and shared:
 * OnCreate must run before Open and Close, which both post to the UI thread and check the activity
 * again there. Open builds the full-screen overlay if needed, creates or reuses the field, applies
 * a UTF-8 byte limit and keyboard type, and shows the keyboard. The DONE key notifies native code
 * through Native.OnTextChanged, and native code reads the text with GetString. Close hides the
 * keyboard and discards the overlay but keeps the field, while OnDestroy drops every reference.
 */
package com.obsavik.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsavik.magic.MainActivity;

public class TextInput implements View.OnFocusChangeListener {

	private static MainActivity m_cMain;
	/**
	 * Created on the first Open and kept across Close, so later Opens reuse it and GetString still
	 * reads its last text.
	 */
	private static EditText m_cMainInput;
	/**
	 * Full-screen overlay that holds the field. Close sets it to null, so each Open after a Close
	 * attaches a new one.
	 */
	private static RelativeLayout m_cTextInputLayout;
	private static TextInput m_cFocusChangeListener;
	private static RelativeLayout m_cDummyfocusLayout;

	/**
	 * Must be called before Open or Close, which otherwise return without doing anything.
	 */
	public static void OnCreate(MainActivity cMain)
	{
		m_cMain = cMain;
	}

	/**
	 * Detaches the edit field and dummy layout from the overlay and drops all static view and
	 * activity references so the destroyed activity is not kept alive.
	 */
	public static void OnDestroy(MainActivity cMain)
	{
		if ((m_cMainInput != null) && (m_cMainInput.getParent() != null))
		{
			m_cTextInputLayout.removeView(m_cMainInput);
		}
		m_cMainInput = null;
		if ((m_cDummyfocusLayout != null) && (m_cDummyfocusLayout.getParent() != null))
		{
			m_cTextInputLayout.removeView(m_cDummyfocusLayout);
		}
		m_cDummyfocusLayout = null;

		m_cTextInputLayout = null;
		m_cFocusChangeListener = null;
		m_cMain = null;
	}

	/**
	 * Builds the listener and overlay only when they are absent. addContentView stacks the overlay
	 * above the activity's existing content and fills the window.
	 */
	private static void AttachMainLayout()
	{
		if (m_cMain == null)
		{
			return;
		}

		// Create focus change listener
		if (m_cFocusChangeListener == null)
		{
			m_cFocusChangeListener = new TextInput();
		}

		// Create input layout
		if (m_cTextInputLayout == null)
		{
			m_cTextInputLayout = new RelativeLayout(m_cMain);
			m_cMain.addContentView(m_cTextInputLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Limits the field to a number of UTF-8 bytes rather than characters, so multibyte text fits
	 * fewer characters.
	 */
	static class HLTextFilterMaxUtf8Length implements InputFilter
	{
		private int m_MaxLength;

		HLTextFilterMaxUtf8Length(int MaxLength)
		{
			m_MaxLength = MaxLength;
		}

		/**
		 * Counts bytes per UTF-16 unit and counts a surrogate pair as 4 by skipping its low half.
		 * Example: "aé€" is 1+2+3 = 6 bytes.
		 */
		private int getUtf8Length(CharSequence szString)
		{
			int Count = 0;

			int NumChars = szString.length();
			for (int i = 0; i < NumChars; ++i)
			{
				char Char = szString.charAt(i);
				if (Char <= 0x7F)
				{
					Count += 1;
				}
				else if (Char <= 0x07FF)
				{
					Count += 2;
				}
				else if (Character.isHighSurrogate(Char))
				{
					Count += 4;
					++i;
				}
				else
				{
					Count += 3;
				}
			}

			return Count;
		}

		public CharSequence filter(CharSequence szSource, int StartSourceIndex, int EndSourceIndex, Spanned Dest, int StartDestIndex, int EndDestIndex)
		{
			// An empty source is a deletion, and returning null lets it through unchanged.
			if (EndSourceIndex - StartSourceIndex == 0)
			{
				return null;
			}

			// Counts the bytes of the destination text that survive this edit: the part before the
			// replaced range plus the part after it.
			int CurrentDestLength = 0;
			if (StartDestIndex > 0)
			{
				CurrentDestLength += getUtf8Length(Dest.subSequence(0, StartDestIndex));
			}

			// The tail after the replaced range (or after the cursor, for a plain insert) stays too.
			if (EndDestIndex < Dest.length())
			{
				CurrentDestLength += getUtf8Length(Dest.subSequence(EndDestIndex, Dest.length()));
			}

			// If the field is already full, an empty result rejects the whole insertion.
			if (CurrentDestLength >= m_MaxLength)
			{
				return "";
			}

			CharSequence SourceInsert = szSource.subSequence(StartSourceIndex, EndSourceIndex);

			int LengthToAdd = getUtf8Length(SourceInsert);
			int DestNewLength = CurrentDestLength + LengthToAdd;

			// Returning null accepts the source text as typed.
			if (DestNewLength <= m_MaxLength)
			{
				return null;
			}

			// Example: with a limit of 5 and 3 bytes kept, inserting "abc" allows 2 more bytes and
			// is trimmed to "ab".
			int AllowedNewLength = m_MaxLength - CurrentDestLength;

			StringBuilder SourceString = new StringBuilder();
			SourceString.append(SourceInsert);

			// Trim the inserted text from its end until it fits
			while (getUtf8Length(SourceString) > AllowedNewLength && SourceString.length() > 0)
			{
				SourceString.deleteCharAt(SourceString.length() - 1);
			}

			return SourceString;
		}
	}

	/**
	 * Posts the teardown to the UI thread, so it runs after any Open posted earlier.
	 */
	public static void Close()
	{
		if (m_cMain == null)
		{
			return;
		}

		m_cMain.runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					if (m_cMain == null)
					{
						return;
					}
		
					// Checked here, after an Open posted before this has made the overlay.
					if (m_cMainInput == null || m_cTextInputLayout == null)
					{
						return;
					}

					InputMethodManager imm = (InputMethodManager) m_cMain.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Runs while the field is still attached, because getWindowToken gives null
					// once the view leaves its window.
					imm.hideSoftInputFromWindow(m_cMainInput.getWindowToken(), 0);
		
					m_cMainInput.clearFocus();
					if (m_cMainInput.getParent() != null)
					{
						m_cTextInputLayout.removeView(m_cMainInput);
					}
		
					m_cTextInputLayout.clearFocus();
					ViewGroup Parent = (ViewGroup)m_cTextInputLayout.getParent();
					if (Parent != null)
					{
						Parent.removeView(m_cTextInputLayout);
					}
					// After this, the next Open's AttachMainLayout creates and attaches a new
					// overlay.
					m_cTextInputLayout = null;

					m_cMain.SetImmersiveMode();
				}
				catch (Exception e)
				{
					HLLog.e("TextInput.Close e:"+e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * Reads the field on the calling thread without posting. Returns null before the first Open,
	 * after OnDestroy, or if reading throws.
	 */
	public static String GetString()
	{
		if (m_cMainInput == null)
		{
			return null;
		}
		try
		{
			return m_cMainInput.getText().toString();
		}
		catch (Exception e)
		{
		}
		return null;
	}
	/**
	 * Example: on a 1080x1920 screen, LeftPercent 0.1 gives a left margin of 108 px, and Height
	 * 0.05 gives a 96 px tall field with 72 px text. LenAllowed is a byte limit. KeyboardType 0 is
	 * text, 1 is numbers, 2 is email, and any other value falls back to text and logs an error.
	 */
	public static void Open(final float LeftPercent, final float TopPercent, final float Width, final float Height, final int LenAllowed, final String szDefaultText, final int KeyboardType)
	{
		if (m_cMain == null)
		{
			return;
		}

		m_cMain.runOnUiThread(new Runnable() {
			public void run() {
				if (m_cMain == null)
				{
					return;
				}

				try
				{
					AttachMainLayout();

					WindowManager wm = m_cMain.getWindowManager();
		
					Point size = new Point();
					// getRealSize includes the system bars. Older versions fall back to getSize,
					// which leaves out some window decorations.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						wm.getDefaultDisplay().getRealSize(size);
					}
					else
					{
						wm.getDefaultDisplay().getSize(size);
					}
				
					int ScreenWidth = size.x;
					int ScreenHeight = size.y;
		
					int Left = (int)(ScreenWidth * LeftPercent);
					int Top =  (int)(ScreenHeight * TopPercent);
		
					int InputWidth = (int)(ScreenWidth * Width);
					int InputHeight = (int)(ScreenHeight * Height);
		
					if (m_cMainInput == null)
					{
						m_cMainInput = new EditText(m_cMain);
						m_cMainInput.setTextColor(Color.WHITE);
						// Keeps the keyboard from opening its full-screen extract editor, so
						// typing stays in this field.
						m_cMainInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						m_cMainInput.setPadding(0, 0, 0, 0);
						m_cMainInput.setBackgroundColor(Color.TRANSPARENT);
						m_cMainInput.setOnFocusChangeListener(m_cFocusChangeListener);
						m_cMainInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
						// Notify native when the user presses the keyboard DONE button
						m_cMainInput.setOnEditorActionListener(new EditText.OnEditorActionListener(){
							@Override
							public boolean onEditorAction(TextView textView, int id, KeyEvent key)
							{
								if (id == EditorInfo.IME_ACTION_DONE)
								{
									Native.OnTextChanged();
								}
								//false to make system performs default behavior
								return false;
							}
						});
					}

					// The text height is set in pixels at three quarters of the field's height.
					float TextSize = InputHeight * 0.75f;

					m_cMainInput.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, TextSize);
					
					RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(InputWidth, InputHeight);
					Params.leftMargin = Left;
					Params.topMargin = Top;

					// The field is detached before addView below, which throws if the view already
					// has a parent.
					if (m_cMainInput.getParent() != null)
					{
						m_cTextInputLayout.removeView(m_cMainInput);
					}

					int InputType = EditorInfo.TYPE_CLASS_TEXT;
					switch(KeyboardType)
					{
						case 0:
						{
							InputType = EditorInfo.TYPE_CLASS_TEXT;
						}
						break;
						case 1:
						{
							InputType = EditorInfo.TYPE_CLASS_NUMBER;
						}
						break;
						case 2:
						{
							InputType = EditorInfo.TYPE_CLASS_TEXT;
							InputType |= EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
						}
						break;
						default:
						{
							InputType = EditorInfo.TYPE_CLASS_TEXT;
							HLLog.e("Invalid keyboard type");
						}
						break;
					}

					m_cMainInput.setInputType(InputType);

					// Set max length in UTF-8 bytes
					m_cMainInput.setFilters(new InputFilter[] {new HLTextFilterMaxUtf8Length(LenAllowed)});

					m_cTextInputLayout.addView(m_cMainInput, Params);
		
					// The default text is inserted through the field's filters, so it is cut to
					// LenAllowed bytes as well.
					m_cMainInput.setText("");
					m_cMainInput.append(szDefaultText);
		
					m_cMainInput.requestFocus();
		
					InputMethodManager imm = (InputMethodManager) m_cMain.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(m_cMainInput, InputMethodManager.SHOW_FORCED);
				}
				catch (Exception e)
				{
					HLLog.e("TextInput.Open e:"+e.getLocalizedMessage());
				}
			}
		});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

}
