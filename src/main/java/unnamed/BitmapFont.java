package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Can draw text using a custom font and control line breaks between words (also dependent on the screen display area size).
 */
public final class BitmapFont {
	/** Maps all possible character codes to an own code which is used to get the glyph data */
	private byte[][] charMap = null;
	
	/** Information used to draw the single characters on screen, ie. glyph (width, height...) and spacing of the charset */
	private byte[][][] glyphs = null;
	
	/** Metrics of the font, i.e. distances, sizes...*/
	private byte[][] tableMetrics = null;
	
	/** Variable to hold the char code of the space character for each charset*/
	private byte[] spaceIndex = null;
  
	 /** Arrays containing all phrases and words needed in the game as indexes pointing to the font glyphes.
	 * Those indexes are the result of mapping the resource texts to the charmap. 
	 */
	private byte[][] table0 = null,
                    table1 = null,
                    table2 = null,
                    table3 = null;
      
	/**
	 * Array of images with the bitmaps representing the different typefaces.
	 */
	private Image[] pageImages = null;
  
	/** The current language, 0 to 4 */
	public static byte mode;
		
	/** Number of wrapped lines that will fit in a text page */
	private static int itemsPerPage = 0;
	/** Index of the first visible line */
	private static int scrollOffset = 0;
	/** List of items to draw. This is merely a list of wrapped lines. */
	public static byte[][] items = null;
	/** More lines before scrollOffset? */
	public static boolean canScrollUp = false;
	/** More lines after the current page? */
	public static boolean canScrollDown = false;

/**
 * Loads the glyph tables and the common texts.
 */
  public final void initialize() {
     /* Load all the glyph tables and necessary images up front */
    loadGlyphTables();
	
	/* Use the "common" char map to convert the texts */
   table0 = splitLines(readResourceSlice(0, "/pf6"),0);	
  }

  

	public final void setMode(byte newMode) {
		mode = newMode;
        int n=-1;
        // Modes 0 to 4 load resources /pf6 to /pf10; for example, mode 2 loads /pf8.
        switch(newMode){ 
			case 0:
				n=6;
				break;
				case 1:
					n=7;
					break;
					case 2:
					    n=8;
						break;
					case 3:
					    n=9;
						break;
					case 4:
					    n=10;
						break;
		}
		
		byte[][][]a = loadPackedData("/pf"+n);
		// Slices 0 to 3 become the texts of charsets 0 to 3, each mapped with its own char map.
		// The flag bytes are not used here.
		table0 = splitLines(a[0][1],0);	
		table1 = splitLines(a[1][1],1);
		table2 = splitLines(a[2][1],2);
		table3 = splitLines(a[3][1],3);
		
	}
	
	/**
	 * Reads all slices of the specified packed resource file.
	 * Each entry holds the slice's flag byte at [0] and its data at [1].
	 */
  public final byte[][][] loadPackedData(String resourceName)
  {
	byte[][][] ret = null;
	InputStream i = null;
	try {
	  // Layout: one count byte, then for each slice a 3-byte little-endian length and one flag
	  // byte, then the slice data back to back. Example: length bytes 0x10 0x02 0x00 give 16 + 2 *
	  // 256 = 528. The count is read as a signed byte, so a file can hold at most 127 slices.
	  i = getClass().getResourceAsStream(resourceName);
	 
      // read the total number of slices
      byte nSlices = (byte) (i.read() & 0xFF);  
	  int[] sizeSlice = new int[nSlices];
      byte[] s=null;
      ret = new byte[nSlices][2][];	  
	  // read all the slice length values
      for (int slice = 0; slice < nSlices; slice++) {
		s=new byte[1];
        for (int b = 0; b < 3; b++) {
          sizeSlice[slice] |= (i.read() & 0xFF) << (b * 8);
        }
		s[0] = (byte) (i.read() & 0xFF);
        ret[slice][0] = s;
      }
      
      // Read all the slices of data
      for (int slice = 0; slice < nSlices; slice++) {
        byte[] buffer = new byte[sizeSlice[slice]];
        new DataInputStream(i).readFully(buffer);
		ret[slice][1] = buffer;
      }
      
      i.close();
    } catch (Exception e) {
      // Probably not found; can't handle it
    }
    // A missing resource gives a null stream, and null is returned. If reading fails later, the
    // entries not yet read stay null.
    return ret; 
  }
  
  /**
   * Returns an byte array with the specified slice of resource file.
   * @param tableIndex The index of the slice to extract from specified resource.
   * @param slicesInputName The resource to read from.
   * @return The slice with tableIndex as index.
   */
  private byte[] readResourceSlice(int tableIndex, String slicesInputName)
  {
    byte[] letters = null;
    InputStream i = null;
    try {
 	  Runtime rt = Runtime.getRuntime();
      
      long free = rt.freeMemory();
      
      i = getClass().getResourceAsStream(slicesInputName);
      
      // read the total number of slices
      byte nSlices = (byte) (i.read() & 0xFF);  
      
      // read all the slice length values
      byte[] g = new byte[nSlices];
      int[] sliceSize = new int[nSlices];
      for (int slice = 0; slice < nSlices; slice++) {
        for (int b = 0; b < 3; b++) {
          sliceSize[slice] |= (i.read() & 0xFF) << (b * 8);
        }
        g[slice] = (byte) (i.read() & 0xFF);
      }
      
      // Compute the slice start
      // The slices are stored sequentially, so the slice start is the sum
      // of the lengths of the previous slices.
      int sliceStart = 0;
      for (int slice = 0; slice < tableIndex; slice++)  {
        sliceStart += sliceSize[slice];
      }
      
      // Alloc the array to hold the slice data, and read it.
      letters = new byte[sliceSize[tableIndex]];
      // skip counts from the position after the header, which is 1 + 4 * nSlices bytes. Example:
      // slice sizes 100, 40 and 60 with tableIndex 2 skip 140 bytes.
      new DataInputStream(i).skipBytes(sliceStart);
      
      new DataInputStream(i).readFully(letters, 0, letters.length);
      
      i.close();
      
    } catch (Exception e) {
      // Probably not found; can't handle it
    }
    return letters; 
  }
  
  /**
   * Loads the font page images and the glyph tables, and builds the char maps.
   */
  private void loadGlyphTables() {
    int pos = 0;
    pageImages = new Image[4];
    // Slice 0 holds the glyph tables and slices 1 to 4 hold the encoded page images, so page image
    // i belongs to glyph table i.
    byte[][][] a = loadPackedData("/pf2");
    try  {
	    for (int i = 0; i < 4; i++){
		pageImages[i]= Image.createImage(a[i+1][1], 0, a[i+1][1].length);
		}
	  
      // Read the number of tables in the glyph file
	  byte[] temp;
      // Slice 0 starts with a table count. Each table then gives a cell size (used as line height
      // and clip height), a spacing added after each glyph and a glyph count. Each glyph takes
      // four bytes: source x, source y, packed width and height, and the character code.
      int amountTables = (temp = a[0][1])[pos++];
      
      // Create the arrays holding the info for each table
      glyphs = new byte[amountTables][][];
      charMap = new byte[amountTables][256];
      tableMetrics = new byte[amountTables][];
      spaceIndex = new byte[amountTables];
      
      // Process each table in the glyph file
      for (int tIndex = 0; tIndex < amountTables; tIndex++) {
        // Alloc the array containing the metrics
        tableMetrics[tIndex] = new byte[5];
        
        // Read the cell size and the spacing
        tableMetrics[tIndex][0] = temp[pos++];
        tableMetrics[tIndex][1] = temp[pos++];
        
        // Read the amount of glyph records for that table
        byte nrGlyphs = temp[pos++];
        // The glyph count is a signed byte, so a table holds at most 127 glyphs.
        glyphs[tIndex] = new byte[nrGlyphs][3];
        byte[] c = new byte[nrGlyphs];
        
        // Read each glyph record to build the glyph table
        for (int gIndex = 0; gIndex < nrGlyphs; gIndex++) {
          // Each glyph record consists of the left and top position of the
          // glyph image, and the width and height of the glyph.
          // For the width and height, the respective values are shared in
          // one byte, one nibble each. Width most significant.
          glyphs[tIndex][gIndex][0] = temp[pos++];
          glyphs[tIndex][gIndex][1] = temp[pos++];
          glyphs[tIndex][gIndex][2] = temp[pos++];
          c[gIndex] = temp[pos++];
        }
         
        // Now that we have the glyph record for each letter, we need to assign
        // the glyph array index to the ansi code for direct mapping.
        
        // Initialize each mapping entry to -1 (no glyph).
        for (int i = 0; i < charMap[tIndex].length; i++)
          charMap[tIndex][i] = -1;
        
        // Assign the glyph array index for the ansi code of that glyph
        for (int glyph = 0; glyph < nrGlyphs; glyph++) {
          // The code byte is used unsigned, 0 to 255, and a later glyph with the same code wins.
          // Codes 65 to 90 (A to Z) also fill 97 to 122. A lowercase glyph listed after its
          // uppercase keeps its own entry; one listed before it is overwritten.
          charMap[tIndex][c[glyph]&0xFF] = (byte) glyph;
          // With no space glyph in the table, spaceIndex stays 0, so glyph 0 acts as the word
          // break in wrapLines.
          if (c[glyph] == ' ')
            spaceIndex[tIndex] = (byte) glyph;
          // Upper case glyphs are also used for lower case letters
          if ((c[glyph]&0xFF) > 64 && (c[glyph]&0xFF) < 91)
            charMap[tIndex][(c[glyph]&0xFF)+32] = (byte) glyph;
        }
      }
      
    } catch (Exception e) {
    }
  }
  
  /**
   * Splits the given text data into CR/LF separated lines and maps each line to the charset.
   *@param a The raw text data
   *@param table The index of the table to use as char mapping
   */
  private byte[][] splitLines(byte[] a,int table){
	byte[][] ret = null;
	try {
		Vector v = new Vector();
		StringBuffer s = new StringBuffer();
		for(int x=0;x<a.length;x++){
			// Only CR followed by LF ends a line. A lone CR or LF stays in the text, and bytes
			// after the last CR LF form no line.
			if(((a[x])&0xFF) == 13 && ((a[x+1])&0xFF) == 10){
				v.addElement(s.toString());
				s.setLength(0);
				x=x+1;
			}else{
				s.append((char)((a[x])&0xFF));
			}
		}
		ret = new byte[v.size()][];	  
		
		for(int u = 0;u < ret.length;u++){
			String t = (String)v.elementAt(u);
			byte[] q = t.getBytes("ISO-8859-1");
			ret[u] = mapCharacters(table,q);
		}	   		
	} catch (Exception ex) {
	}
	return ret;
	
  }
      
  /** 
   *Map characters from resource from ansi to charset code
   *@param table The index of the table to use as char mapping
   *@param p the characters in ansi code; backslashes are kept as they are
   */    
  public final byte[] mapCharacters(int table, byte[] p) {
	  if(p == null){ 
		return null;
	  }
	byte[] res = new byte[p.length];
    for (int x=0; x<p.length; x++) {
		// A backslash is kept raw as a forced line break for wrapLines. Codes with no glyph become
		// -1, which drawing and measuring skip.
		res[x] =(p[x] == '\\') ? p[x] : charMap[table][(p[x] & 0xFF)];
    }
	return res;
  }
	
	public final int drawGlyphsInTable(Graphics g, int table, int line,int x, int y,int color) {
		int width = 0;
		 if (table == 0)
			 width = drawText(g,table,0,table0[line],x, y,color);
			else if (table == 1)
				width = drawText(g,table,0,table1[line],x, y,color);
			else if (table == 2)
				width = drawText(g,table,0,table2[line],x, y,color);
			else 
				width = drawText(g,table,0,table3[line],x, y,color);
		return width;
	}
	
	
	/**
   * Draws a line of text over the full screen height
   *@param g Graphics context
   *@param table
   *@param idText
   *@param lineToDraw
   *@param x
   *@param y
   *@param align
   */
	public final int drawText(Graphics g, int table,int idText, byte[] lineToDraw,int x, int y ,int align) {
		// idText is ignored, and clipping spans 0 to GameScreen.height.
		return drawLines(g, table, lineToDraw, x, y, align, 0, GameScreen.height);
	}
	
	public final int drawTextAt(Graphics g, int table,int line,int x, int y, int align,int column, int miny, int space, int maxy) {
		int width = 0;
		if (table == 0)
			width = drawLines(g, table, table0[line], x, y, align, miny, maxy);
		else if (table == 1)
			width = drawLines(g, table, table1[line], x, y, align, miny, maxy);
		else if (table == 2)
			width = drawLines(g, table, table2[line], x, y, align, miny, maxy);
		else width = drawLines(g, table, table3[line], x, y, align, miny, maxy);
		return width;
	}
	
	
	public final void drawPage(Graphics g,int x,int y, int table, int align){
		// The cell size doubles as line height. With 12 and scrollOffset 4, items[4] is drawn at
		// y and items[5] at y + 12.
		final int lineHeight = getLineHeight(table);
		int i, cnt;
		for (i=scrollOffset, cnt=0; i < items.length && cnt!=itemsPerPage; i++,cnt++) {
		 drawText(g,table,0,items[i],x, y + (i-scrollOffset)*lineHeight, align);
		}
		canScrollUp = (scrollOffset != 0);
		// Both flags reflect the state as of the last drawPage call.
		canScrollDown = (scrollOffset + itemsPerPage < items.length);
	}
	
	
	public final static void scrollPage(byte updn) {
		// Moves by a whole page: 0 goes up, 1 goes down only while lines follow the page, and any
		// other value does nothing.
		switch (updn) {
			case 0: // Up
				if (scrollOffset != 0) {
					scrollOffset -= itemsPerPage;
				}
			break;
			case 1: // Down
				if (scrollOffset + itemsPerPage < items.length) {
					scrollOffset += itemsPerPage;
				}
			break;
		}
	}
	
      /**
       * Draws a line of text, clipped vertically to the given range
       *@param g Graphics context
       *@param table
       *@param lineToDraw
       *@param x
       *@param y
       *@param align 1 centers, 2 right aligns, else left aligned
       *@param minY
       *@param maxY
       */
      private int drawLines(Graphics g, int table, byte[] lineToDraw, int x, int y, int align, int minY, int maxY) {
		// The width includes the spacing after every glyph, the last one too. Widths 5 and 3 with
		// spacing 1 give 10, and centering at x then starts at x - 5.
		final int width = measureText(table, lineToDraw);
		int xx = x;
		if (align == 1) { // centered
			xx = x -(width >> 1);
        }      
        else if (align == 2) { // right
          xx = x - width;
        }
		for (int i=0; i<lineToDraw.length; i++) {
			if(lineToDraw[i] != -1){				
				int sx = glyphs[table][lineToDraw[i]][0]&0xFF;   //sx
				int sy = glyphs[table][lineToDraw[i]][1]&0xFF;   //sy
				// The upper nibble is the width and the lower nibble the height, each 0 to 15. For
				// example, 0x57 gives width 5 and height 7.
				int glyphWidth = (glyphs[table][lineToDraw[i]][2]&0xF0)>>4;
				int glyphHeight = glyphs[table][lineToDraw[i]][2]&0xF;
			
			// The cell size serves as the glyph box height for clipping. A box crossing minY or
			// maxY is cut to its visible part; one wholly outside is not drawn but still advances
			// xx.
			if (y < minY && y+tableMetrics[table][0] > minY) { // * Top out of clip *
			  // * Clip top *
			  SuperMIDlet.controller.clipTo(g, xx, y + (minY-y),glyphWidth, glyphHeight - (minY-y));
			  // The whole page image is drawn shifted by (sx, sy) so the glyph's cell lands at
			  // (xx, y). The clip keeps only that cell.
			  g.drawImage(pageImages[table], xx-sx, y-sy, Graphics.TOP | Graphics.LEFT);
			}
			else if (y >= minY && y+tableMetrics[table][0] <= maxY) { // * Paint normal *
			  // *Paint normal*
			  SuperMIDlet.controller.clipTo(g, xx, y,glyphWidth, glyphHeight);
			  g.drawImage(pageImages[table], xx-sx, y-sy, Graphics.TOP | Graphics.LEFT);
			}
			else if (y < maxY && y+tableMetrics[table][0] > maxY) { // *Bottom out of clip*
			  // *Clip bottom*
			  SuperMIDlet.controller.clipTo(g, xx, y, glyphWidth ,glyphHeight - ((y+tableMetrics[table][0]) - maxY));
			  g.drawImage(pageImages[table], xx-sx, y-sy, Graphics.TOP | Graphics.LEFT);
			}
			xx += glyphWidth + tableMetrics[table][1];
			}
		}
		// Without this reset, later drawing would stay confined to the last glyph's clip.
		GameScreen.resetClip(g);	
		return width;
      }   
      
      /**
       * Measures the width of the given string, using the specified charset.
       *@param table Index of the char set to use
       *@param lineToDraw Text to examine
       */
      private int measureText(int table, byte[] lineToDraw) {
        int width = 0;
	    for (int i=0; i<lineToDraw.length; i++) {
			try{
				if(lineToDraw[i] != -1){			
					// Glyph indexes the tables can't resolve are skipped rather than ending the
					// measurement.
					width += ((glyphs[table][lineToDraw[i]][2]&0xF0)>>4) + tableMetrics[table][1]; 
				}
			}catch(Exception e){} 
		}
		return width; 
      }
	

	  
	/**
	 * Gets the glyph cell size of a font, also used as its line height.
	 *@param table Identifier of the font used
	 */
	public final int getLineHeight(int table) {
		if(table < tableMetrics.length){
			return tableMetrics[table][0];
		}else{
			return 0;
		}
	}
	
	/**
	 * Wraps the text and generates a buffer of lines
	 */
	public final byte[][] wrapText(int table, int line, int wrapWidth) {
		if (table == 0)
			return wrapLines(table, table0[line], wrapWidth);
		else if (table == 1)
			return wrapLines(table, table1[line], wrapWidth);
		else if (table == 2)
			return wrapLines(table, table2[line], wrapWidth);
		else 
			return wrapLines(table, table3[line], wrapWidth);
	}
	/**
	Splits a single mapped phrase into lines that fit into wrapWidth
	*/
	private byte[][] wrapLines(int table, byte[] txt, int wrapWidth) {
		int i = 0;
		int start = 0;
		int w = 0;
		int w2 = 0;
		int lineNum = 0;
		int end = 0;
		byte[][] res = null;
		boolean skipBreakChar;

		// Pass 0 only counts lines to size res. Pass 1 repeats the same breaks and fills the lines
		// in.
		try {
			// * First steps counts lines & second generates the lines *
			for (int step=0; step<2; step++) {
				start = 0;
				lineNum = 0;
				for (i=0; i<txt.length; i++) {
					// Get the character width
					if (txt[i] != -1 && txt[i] != '\\') w += ((glyphs[table][txt[i]][2]&0xF0)>>4) + tableMetrics[table][1];
					// A line breaks when its width passes wrapWidth, at a backslash (which is
					// dropped), or at the last character.
					if (w > wrapWidth || txt[i] == '\\' || i == txt.length-1) {
						skipBreakChar = true;
						if (txt[i] == '\\') end = i; // forced line break
						else if(i == txt.length-1)end = i + 1;// ends in last char
						else {
							// Look back for the last space of the line
							for (w2 = end = i-1; w2 > start && txt[w2] != spaceIndex[table]; w2--) {}
							// A space after start becomes the break and is dropped. With no space,
							// the line ends before index i - 1 and the word is cut there.
							if (w2 != start) end = w2;
							// No space found: the word is cut
							if (txt[w2] != spaceIndex[table]) skipBreakChar = false;
						}
						
						if (step == 1) { // * We are in the "render" step *
							res[lineNum] = new byte[end-start];
							for (w2=start; w2<end; w2++) {
								// A backslash is not copied and stays 0; -1 is copied, so drawing
								// skips the character.
								if(txt[w2] != '\\'){
									res[lineNum][w2 - start] = txt[w2];
								}
							}
						}
						++lineNum;
						w = 0;
						// The loop's increment then starts measuring at the new line's first glyph.
						i = (start = skipBreakChar ? end + 1 : end) - 1;
					}
				}

				// *Instantiate the result object*
				if (step == 0) {
					res = new byte[lineNum][];
				}
			}
		}catch (Exception ex) { 

		}
		// On any exception the result is null or only partly filled.
		return res;
	}

  /**
   * Sets the current page viewable info of the viewer
   *@param idText Index of the text to wrap
   *@param layoutWidth Width to wrap the text into
   *@param layoutHeight Height of the page
   *@param table Index of the font to use
   */

  public final void setPageLayout(int idText,int layoutWidth, int layoutHeight,int table) {
    items = wrapText(table,idText,layoutWidth);
    // This is integer division: height 100 with cell size 12 gives 8 lines. A cell size of 0, also
    // returned for an unknown table, throws ArithmeticException.
    itemsPerPage = layoutHeight / getLineHeight(table);
    scrollOffset = 0;
  }
  
  public final void setPageSize(int layoutHeight , int table) {
    itemsPerPage = layoutHeight / getLineHeight(table);
  }

 public final static int getItemsPerPage(){
	return itemsPerPage;
}
  
  /** 
  Read information saved in the phone RMS
  */
	public static byte[] loadSavedState() {
		byte[] res = null;
		try {
			// Reads record 1 of store "s" and returns null when the store or record is missing.
			RecordStore rms = RecordStore.openRecordStore("s", false);
			res = rms.getRecord(1);
			rms.closeRecordStore();
		} catch (Exception e) {}
		return res;
	}

/**
  Saves the given data in the phone RMS. Entries not flagged are taken
  from the previously saved record, or set to 0 if there is none.
*/
  public static void saveState(byte[] data, boolean[] flags) {
    byte[] record = null;
    try {
      RecordStore rms = RecordStore.openRecordStore("s", false);
      record = rms.getRecord(1);
      rms.closeRecordStore();
    } catch (Exception e) { }
    // Entries the caller did not flag (flags[i] false) are filled from the old record at the same
    // index and then marked. Both arrays are changed in place, and flags must be at least as long
    // as data.
    if (record != null) {
      // The store is recreated so the new record, the first in a fresh store, again gets ID 1,
      // which loadSavedState reads.
      try {
        // *Delete old RecordStore if exists*
        RecordStore.deleteRecordStore("s");
      } catch (Exception e) { }
      for (int i=0; i<data.length; i++) {
        if (!flags[i] && i < record.length) {
          data[i] = record[i];
          flags[i] = true;
        }
      }
    }
    // Unflagged entries past the end of the old record, or all of them when there is no old
    // record, become 0.
    for (int i=0; i<data.length; i++) {
      if (!flags[i]) {
        data[i] = 0;
      }
    }
	try { 
		RecordStore rms = RecordStore.openRecordStore("s", true);
		rms.addRecord(data, 0, data.length);
		rms.closeRecordStore();
	} catch (Exception e) { }
  }
  
  
}
