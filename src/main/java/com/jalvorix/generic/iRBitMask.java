/*
 * Stores a one-bit-per-pixel mask for a width-by-height grid in a byte array, row-major, with the
 * high bit of each byte first. createMask must run before use; until then, point reads return
 * false and point edits do nothing. Point reads and writes map x,y through optional horizontal and
 * vertical flips before locating the bit. The flags change which stored bit a coordinate addresses
 * without moving any data. Whole-mask operations combine masks of equal dimensions byte by byte
 * and silently do nothing when the dimensions differ.
 */
package com.jalvorix.generic;

import java.util.Arrays;

public class iRBitMask {
	
	/**
	 * Packed bits, plus w*3 spare bytes after the ceil(w*h/8) bytes that the mask itself needs.
	 */
	private byte[] m_pByteArray = null;
	private int m_nWidth;
	/**
	 * Holds the requested height plus 3, so getHeight and every bound check use h+3.
	 */
	private int m_nHeight;
	/**
	 * Byte count covering exactly w*h bits; the combine and invertAll loops touch only these
	 * bytes.
	 */
	private int m_nSize;
	/**
	 * When false, both isMasked variants report false, while set, reset and invert still change
	 * bits.
	 */
	private boolean m_bEnable = true;
	
	public boolean m_bVFlip = false;
	public boolean m_bHFlip = false;
	
	public iRBitMask() {
	}

	/**
	 * Example: w=10, h=5 gives 50 bits, so m_nSize = 6 + 1 = 7 and the array holds 7 + 30 = 37
	 * bytes, all cleared; the stored height becomes 8.
	 */
	public void createMask(int w, int h) {
		m_nWidth = w;
		m_nHeight = h+3; // extra rows as overflow margin
		m_nSize = w*h/8 + ((w*h) % 8 == 0 ? 0 : 1);
		m_pByteArray = new byte[m_nSize+w*3];
		resetAll();
	}
	
	public int getWidth() {
		return m_nWidth;
	}	
	public int getHeight() {
		return m_nHeight;
	}
	/**
	 * Returns the live array, so writes through it change the mask directly.
	 */
	public byte[] getBuffer() {
		return m_pByteArray;
	}
	
	/**
	 * Toggles rather than sets, so two calls restore the original orientation.
	 */
	public void flipVertically() {
		m_bVFlip = !m_bVFlip;
	}
	public void flipHorizontally() {
		m_bHFlip = !m_bHFlip;
	}

	// out-of-range coordinates return the given default
	public boolean isMasked(boolean bOutside, int x, int y) {
		// A missing buffer or a disabled mask reports false before the default is considered. Rows
		// up to and including m_nHeight, i.e. h+3, pass the range check.
		if ((m_pByteArray == null)||(!m_bEnable)) {
			return false;
		}
		
		if ((x<0)||(x>=m_nWidth)) {
			return bOutside;
		}
		if ((y<0)||(y>m_nHeight)) {
			return bOutside;
		}
		
		int u, v;
		
		// u v is bit coordinate system
		u = m_bHFlip ? (m_nWidth-1-x) : x;
		v = m_bVFlip ? (m_nHeight-4-y) : y; // mirrored within the h real rows, not the margin
		
		// Example: w=10, u=3, v=2 gives bit 23, which is byte 2 at offset 7, mask 0x01.
		int nPosMask = u + m_nWidth*v;
		int nPosBuffer = nPosMask/8;
		int bitOffset = nPosMask % 8;
		int nMask = 0x80 >> bitOffset;
		
		// &0xff turns the signed byte into 0–255, so the masked result is never negative and the
		// >0 test is exact.
		int value = (m_pByteArray[nPosBuffer]&0xff) & nMask;
		if (value > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// out-of-range coordinates count as masked
	public boolean isMasked(int x, int y) {
		// Unlike out-of-range points, a missing buffer or a disabled mask yields false, not true.
		if ((m_pByteArray == null)||(!m_bEnable)) {
			return false;
		}
		
		if ((x<0)||(x>=m_nWidth)) {
			return true;
		}
		if ((y<0)||(y>m_nHeight)) {
			return true;
		}
		
		int u, v;
		
		// u v is bit coordinate system
		u = m_bHFlip ? (m_nWidth-1-x) : x;
		v = m_bVFlip ? (m_nHeight-4-y) : y;
		
		int nPosMask = u + m_nWidth*v;
		int nPosBuffer = nPosMask/8;
		int bitOffset = nPosMask % 8;
		int nMask = 0x80 >> bitOffset;
		
		int value = (m_pByteArray[nPosBuffer]&0xff) & nMask;
		if (value > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isEnable() {
		return m_bEnable;
	}
	
	public void enable(boolean bEnable) {
		m_bEnable = bEnable;
	}
	
	/**
	 * Copies the flip flags and the first m_nSize bytes; the margin bytes of this mask keep their
	 * values.
	 */
	public void copy(iRBitMask from) {
		if ((from.m_nHeight != m_nHeight)||(from.m_nWidth != m_nWidth)) {
			return;
		}
		
		m_bVFlip = from.m_bVFlip;
		m_bHFlip = from.m_bHFlip;
		
		System.arraycopy(from.m_pByteArray ,0 , m_pByteArray ,0 ,from.m_nSize);
	}
	
	/**
	 * Bitwise OR on the stored bytes: a pixel ends up masked if either mask has it. Neither mask's
	 * flip flags are applied.
	 */
	public void add(iRBitMask add) {
		if ((add.m_nHeight != m_nHeight)||(add.m_nWidth != m_nWidth)) {
			return;
		}
		
		for (int i=0;i<m_nSize;i++) {
			m_pByteArray[i] |= add.m_pByteArray[i];
		}
	}
	
	/**
	 * Keeps only the bits not set in minus, i.e. this AND NOT minus, on the stored bytes.
	 */
	public void subtract(iRBitMask minus) {
		if ((minus.m_nHeight != m_nHeight)||(minus.m_nWidth != m_nWidth)) {
			return;
		}
		
		for (int i=0;i<m_nSize;i++) {
			int value = m_pByteArray[i];
			value &= 0xff;
			value &= ~(minus.m_pByteArray[i]&0xff);
			m_pByteArray[i] = (byte) value;
		}
	}

	/**
	 * (left&~right)|(~left&right) is exclusive OR; the byte cast drops the high bits that ~ sets.
	 */
	void EXOR(iRBitMask another) {
		if ((another.m_nHeight != m_nHeight)||(another.m_nWidth != m_nWidth)) {
			return;
		}
		
		for (int i=0;i<m_nSize;i++) {
			int left = m_pByteArray[i];
			left &= 0xff;
			int right = another.m_pByteArray[i];
			right &= 0xff;
			int value = (left&~right)|(~left&right);
			m_pByteArray[i] = (byte) value;
		}
	}
	
	/**
	 * Inverts only the mask bytes; the margin bytes keep their values.
	 */
	public void invertAll() {
		if (m_pByteArray != null) {
			for (int i=0;i<m_nSize;i++) {
				int nMask = m_pByteArray[i];
				nMask = ~(nMask&0xff);
				m_pByteArray[i] = (byte) nMask;
			}
		}
	}
	
	/**
	 * Fills the whole array, margin included, unlike invertAll.
	 */
	public void setAll() {
		if (m_pByteArray != null) {
			Arrays.fill(m_pByteArray, (byte)0xff);
		}
	}

	public void resetAll() {
		if (m_pByteArray != null) {
			Arrays.fill(m_pByteArray, (byte)0x00);
		}
	}
	
	/**
	 * Toggles one pixel using the same range check and flip mapping as isMasked; out-of-range
	 * points are ignored.
	 */
	public void invert(int x, int y) {
		if (m_pByteArray == null) {
			return;
		}
		
		if ((x<0)||(x>=m_nWidth)) {
			return;
		}
		if ((y<0)||(y>m_nHeight)) {
			return;
		}
		
		int u, v;
		
		// u v is bit coordinate system
		u = m_bHFlip ? (m_nWidth-1-x) : x;
		v = m_bVFlip ? (m_nHeight-4-y) : y;
		
		int nPosMask = u + m_nWidth*v;
		int nPosBuffer = nPosMask/8;
		int bitOffset = nPosMask % 8;
		int nMask = 0x80 >> bitOffset;
		
		int nValue = (m_pByteArray[nPosBuffer]&0xff);
		int nResult;
		if ((nValue & nMask) > 0) {
			nResult = (nValue & ~nMask);
		}
		else {
			nResult = (nValue | nMask);
		}
	
		m_pByteArray[nPosBuffer] = (byte)nResult;
	}
	
	public void reset(int x, int y) {
		if (m_pByteArray == null) {
			return;
		}
		
		if ((x<0)||(x>=m_nWidth)) {
			return;
		}
		if ((y<0)||(y>m_nHeight)) {
			return;
		}
		
		int u, v;
		
		// u v is bit coordinate system
		u = m_bHFlip ? (m_nWidth-1-x) : x;
		v = m_bVFlip ? (m_nHeight-4-y) : y;
		
		int nPosMask = u + m_nWidth*v;
		int nPosBuffer = nPosMask/8;
		int bitOffset = nPosMask % 8;
		// All bits set except the target, so ANDing clears only that pixel.
		int nMask = ~(0x80 >> bitOffset);
		
		int value = (m_pByteArray[nPosBuffer]&0xff)&nMask;
	
		m_pByteArray[nPosBuffer] = (byte)value;
	}
	
	/**
	 * Turns one pixel on; out-of-range points and a missing buffer are ignored.
	 */
	public void set(int x, int y) {
		if (m_pByteArray == null) {
			return;
		}
		
		if ((x<0)||(x>=m_nWidth)) {
			return;
		}
		if ((y<0)||(y>m_nHeight)) {
			return;
		}
		
		int u, v;
		
		// u v is bit coordinate system
		u = m_bHFlip ? (m_nWidth-1-x) : x;
		v = m_bVFlip ? (m_nHeight-4-y) : y;
		
		int nPosMask = u + m_nWidth*v;
		int nPosBuffer = nPosMask/8;
		int bitOffset = nPosMask % 8;
		int nMask = 0x80 >> bitOffset;
		
		int value = (m_pByteArray[nPosBuffer]&0xff)|nMask;
	
		m_pByteArray[nPosBuffer] |= (byte)value;
	}

}
