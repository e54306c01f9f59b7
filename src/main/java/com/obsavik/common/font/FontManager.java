/*
 * Renders a text string into a fixed 128x128 bitmap and hands back its pixels as an int array, for
 * use by the caller. SetActivity must run first, then SetupFont loads the typefaces, then
 * SetCurrentFont picks one and a size and caches line metrics. GetFontData then draws with the
 * shared static Paint, Canvas and bitmap. It returns one shared array whose first two entries are
 * the width and height and whose later entries are the pixels.
 */
package com.obsavik.common.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obsavik.common.util.HLLog;
import com.obsavik.magic.MainActivity;

public class FontManager 
{
	/**
	 * Asset-relative path, loaded through the activity's AssetManager in SetupFont.
	 */
	private static final String ENGLISH_FONT_PATH	= "font/BPreplay-Bold.ttf";
	
	/**
	 * Paint, bitmap, canvas and pixel array are shared scratch state reused by every GetFontData
	 * call.
	 */
	private static Paint		m_cPaint					= new Paint();
	private static final int	MAX_SIZE					= 128;
	private static Bitmap		m_cBitmap					= Bitmap.createBitmap(MAX_SIZE, MAX_SIZE, Bitmap.Config.ARGB_8888);
	private static Canvas		m_Canvas					= new Canvas(m_cBitmap);
	/**
	 * Two header ints (width, height) followed by room for a full MAX_SIZE x MAX_SIZE pixel block.
	 */
	private static int[]		m_cColorArray				= new int [MAX_SIZE * MAX_SIZE + 2];
	/**
	 * Indexed by the EFONT_LANGUAGE_* constants.
	 */
	private static Typeface[] 	m_cFontType					= new Typeface[FontManager.EFONT_LANGUAGE_NUM];
	/**
	 * Set by SetActivity; SetupFont returns false while this is null.
	 */
	private static MainActivity	m_cMain						= null;
	/**
	 * Both values are filled in by SetCurrentFont and stay 0 until it succeeds, in which case
	 * GetFontData copies zero rows.
	 */
	private static int			m_nTextHeight				= 0;
	private static float		m_fTextYOffset				= 0.0f;
	
	private static final int EFONT_LANGUAGE_ENGLISH        = 0;
	private static final int EFONT_LANGUAGE_HANS           = 1;
	private static final int EFONT_LANGUAGE_HANT           = 2;
	private static final int EFONT_LANGUAGE_JP             = 3;
	private static final int EFONT_LANGUAGE_KOREAN         = 4;
	private static final int EFONT_LANGUAGE_INDONESIAN     = 5;
	private static final int EFONT_LANGUAGE_THAI           = 6;
	private static final int EFONT_LANGUAGE_NUM            = 7;
	
	public static void SetActivity(MainActivity cActivity)
	{
		m_cMain = cActivity;
	}
	
	/**
	 * Returns false when no activity is set, the asset typeface is null, or any exception is
	 * thrown.
	 */
	public static boolean SetupFont(int nThreeLetterCodeLID)
	{
		HLLog.d("Setupfont");
		if (m_cMain == null)
		{
			HLLog.e("null activity!");
			return false;
		}
		
		try
		{
			m_cPaint.setAntiAlias(true);
			m_cPaint.setTextAlign(Paint.Align.LEFT);
			m_cPaint.setARGB(255, 255, 255, 255);
			
			m_cFontType[EFONT_LANGUAGE_ENGLISH] = Typeface.createFromAsset(m_cMain.getAssets(), ENGLISH_FONT_PATH);
			if (m_cFontType[EFONT_LANGUAGE_ENGLISH] == null)
			{
				HLLog.e("unable to find font asset:"+ENGLISH_FONT_PATH);
				return false;
			}
			// Every slot except English gets the system sans-serif face.
			m_cFontType[EFONT_LANGUAGE_HANS] = Typeface.SANS_SERIF;
			m_cFontType[EFONT_LANGUAGE_HANT] = Typeface.SANS_SERIF;
			m_cFontType[EFONT_LANGUAGE_JP] = Typeface.SANS_SERIF;
			m_cFontType[EFONT_LANGUAGE_KOREAN] = Typeface.SANS_SERIF;
			m_cFontType[EFONT_LANGUAGE_INDONESIAN] = Typeface.SANS_SERIF;
			m_cFontType[EFONT_LANGUAGE_THAI] = Typeface.SANS_SERIF;
		}
		catch (Exception e)
		{
			HLLog.e("SetupFont e:"+e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Index range is 0 to EFONT_LANGUAGE_NUM-1, and fScale is applied directly as the text size.
	 */
	public static void SetCurrentFont(int nFontIndex, float fScale)
	{
		if(EFONT_LANGUAGE_NUM<=nFontIndex)
		{
			HLLog.e("SetCurrentFont EFONT_LANGUAGE_NUM <= nFontIndex:"+nFontIndex);
			return;
		}
		
		if (m_cPaint==null)
		{
			return;
		}
		
		try
		{
			m_cPaint.setTypeface(m_cFontType[nFontIndex]);
			m_cPaint.setTextSize(fScale);
			
			Paint.FontMetrics fm = m_cPaint.getFontMetrics();
			if(fm!=null)
			{
				// top is negative above the baseline: top=-30.2 and bottom=7.9 give height
				// ceil(38.1)=39 and a Y offset of 30.2.
				m_nTextHeight = (int)Math.ceil(-fm.top+fm.bottom);
				m_fTextYOffset = -fm.top;
			}
		}
		catch (Exception e)
		{
			HLLog.e("SetCurrentFont e:"+e.getMessage());
		}
	}
	
	public static int[] GetFontData(String cStr)
	{
		if (m_cPaint==null)
		{
			return null;
		}
		
		try
		{
			Paint.FontMetrics fm = m_cPaint.getFontMetrics();
			if(fm==null)
			{
				return null;
			}
			
			int nTextWidth = (int)Math.ceil(m_cPaint.measureText(cStr));
			int nTextHeight = m_nTextHeight;
			
			// Both the measured width and the cached height must fit in 128 pixels, or null is
			// returned.
			if(nTextWidth<=MAX_SIZE && nTextHeight<=MAX_SIZE)
			{
				m_cColorArray[0] = nTextWidth;
				m_cColorArray[1] = nTextHeight;
				
				// Clear transparent first
				m_cBitmap.eraseColor(Color.TRANSPARENT);
				// Drawing the baseline at -top puts the highest glyph extent on row 0.
				m_Canvas.drawText(cStr, 0, m_fTextYOffset, m_cPaint);
				// Stride equals nTextWidth, so rows are packed back to back from index 2. A 40x39
				// string fills indices 2 to 1561.
				m_cBitmap.getPixels(m_cColorArray, 2, nTextWidth, 0, 0, nTextWidth, nTextHeight);
			}
			else
			{
				HLLog.e("Error: size too big for :"+cStr+ " "+nTextWidth+"x"+nTextHeight);
				return null;
			}

			// The same array is returned on every call and overwritten by the next one, so only
			// the first 2+width*height entries belong to this string.
			return m_cColorArray;
		}
		catch (Exception e)
		{
			HLLog.e("GetFontData e:"+e.getMessage());
			return null;
		}
	}
}
