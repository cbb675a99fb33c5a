/**
 * Renders and measures text with a proportional bitmap font whose glyphs sit side by side in one
 * strip image, in the order of the chars array. The constructor turns per-glyph advances into
 * strip offsets. drawChars clips to each glyph's cell and draws the whole strip shifted so only
 * that glyph shows. measureWidth and wrapLines use the same advances and letterSpacing as drawing,
 * and characters missing from chars are skipped.
 */
public final class BitmapFont
{
   private byte[] advances;
   private short[] offsets;
   private byte   glyphHeight;
   private char[] chars;
   private short  imageIndex;
   /**
    * Subtracted from every advance, so a positive value packs glyphs closer together and a
    * negative one spreads them apart.
    */
   private int    letterSpacing;

   public BitmapFont(short imgIdx, byte[] adv, byte height, char[] ch)
   {
      this.imageIndex = imgIdx;
      this.advances = adv;
      this.glyphHeight = height;
      this.chars = ch;
      // offsets[i] is the sum of all advances before glyph i, which is the x of glyph i in the
      // strip; e.g. advances {5,3,4} give offsets {0,5,8}. offsets[0] keeps the array default 0.
      this.offsets = new short[adv.length];
      for (int i = 1; i < adv.length; i++)
      {
         this.offsets[i] += (this.offsets[i - 1] + adv[i - 1]);
      }
   }

   public final void drawText(ImageCache r, int x, int y, String text)
   {
      drawChars(r, x, y, text.toCharArray(), 0, text.length());
   }

   public final void drawChars(ImageCache r, int x, int y, char[] text, int start, int end)
   {
      int cursor = 0;
      for (int i = start; i < end; i++)
      {
         int idx;
         if ((idx = this.indexOf(text[i])) != -1)
         {
            // The clip is exactly one glyph cell wide, which hides the neighbouring glyphs of the
            // strip drawn on the next line.
            r.setClipRect(x + cursor, y, this.advances[idx], this.glyphHeight);
            // Shifting the strip left by the glyph's offset lands that glyph at the cursor; e.g.
            // offset 8 at cursor 12 draws the strip from x+4.
            r.drawImage(this.imageIndex, x + cursor - this.offsets[idx], y);
            cursor = (cursor + this.advances[idx]) - this.letterSpacing;
         }
      }
      // setClipRect replaces the clip, so it is reset to the full 176x208 area; otherwise later
      // drawing would stay confined to the last glyph.
      r.setClipRect(0, 0, 176, 208);
   }

   public final void drawAligned(ImageCache r, int x, int y, String text, byte align)
   {
      drawAlignedChars(r, x, y, text.toCharArray(), 0, text.length(), align);
   }

   public final void drawAlignedChars(ImageCache r, int x, int y, char[] text, int start, int end, byte align)
   {
      // Alignment 1 centres the text on x and 2 right-aligns it at x; any other value draws from
      // x. E.g. a 40-pixel string with x=88 and align 1 starts at 68.
      switch (align)
      {
      case 1:
         x -= measureWidth(text, start, end) / 2;
         break;
      case 2:
         x -= measureWidth(text, start, end);
         break;
      }
      this.drawChars(r, x, y, text, start, end);
   }

   private int indexOf(char c)
   {
      for (int i = 0; i < this.chars.length; i++)
      {
         if (this.chars[i] == c)
         {
            return i;
         }
      }
      return -1;
   }

   public final int charWidth(char c)
   {
      int idx;
      if ((idx = this.indexOf(c)) != -1)
      {
         return this.advances[idx];
      }
      return -1;
   }

   public final int textWidth(char[] text)
   {
      return measureWidth(text, 0, text.length);
   }

   public final int measureWidth(char[] text, int start, int end)
   {
      int w = 0;
      for (int i = start; i < end; i++)
      {
         int cw;
         if ((cw = charWidth(text[i])) != -1)
         {
            w += cw;
         }
      }
      // Spacing is removed once per gap between characters, counting unknown ones too; e.g.
      // advances 5 and 3 with spacing 1 give 8-1=7. An empty range returns 0.
      if (end > start)
      {
         w -= (end - start - 1) * this.letterSpacing;
      }
      return w;
   }

   public final int textWidth(String text)
   {
      return textWidth(text.toCharArray());
   }

   public final int getHeight()
   {
      return this.glyphHeight;
   }

   // Splits the text into lines no wider than maxWidth, breaking at spaces where possible.
   public final String[] wrapLines(char[] text, int maxWidth)
   {
      int[] breaks = new int[text.length];
      int breakCount = 0;
      int lineStart = 0;
      while (lineStart < text.length)
      {
         int lineWidth = 0;
         int lastBreak = 0;
         int i = lineStart;
         while (i < text.length)
         {
            // Newlines are overwritten with spaces in the caller's array, and the line ends just
            // after them.
            if (text[i] == '\n')
            {
               text[i] = ' ';
               breaks[breakCount++] = i + 1;
               lineStart = i + 1;
               break;
            }
            if (text[i] == ' ')
            {
               lastBreak = i;
            }
            // Width includes the current character, so the check fires on the first character that
            // does not fit.
            if ((lineWidth += (this.charWidth(text[i]) - this.letterSpacing)) > maxWidth)
            {
               // With a space after the line start, the line ends just after that space, keeping
               // it at the line's end; otherwise the line is cut before the current character,
               // which starts the next line.
               if (lastBreak > lineStart) {
                  breaks[breakCount++] = lastBreak + 1;
                  lineStart = lastBreak + 1;
               } else {
                  breaks[breakCount++] = i;
                  lineStart = i;
               }
               break;
            }
            i++;
         }
         // Only reaching the end of the text stops scanning; a newline or overflow break leaves i
         // short of it, and the scan resumes at the new lineStart.
         if (i == text.length)
         {
            break;
         }
      }
      // Adds the final break unless the text ended exactly on one, as after a trailing newline.
      if (lineStart != text.length)
      {
         breaks[breakCount++] = text.length;
      }
      // Lines are the slices between consecutive breaks, starting at index 0.
      String[] lines = new String[breakCount];
      int prev = 0;
      for (int i = 0; i < breakCount; i++)
      {
         int end = breaks[i];
         lines[i] = new String(text, prev, end - prev);
         prev = end;
      }
      return lines;
   }

   public final void setLetterSpacing(int spacing)
   {
      this.letterSpacing = spacing;
   }
}
