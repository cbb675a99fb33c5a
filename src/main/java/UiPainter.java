/*
 * Draws framed UI boxes with the shared ImageCache: panels with nested outlines and corner
 * ornaments from image 3, small shadowed boxes, and windows that add a title strip. Each method
 * leaves its last clip rectangle in place, so later drawing stays inside it until the clip is
 * reset.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class UiPainter
{
   public final void drawPanel(ImageCache r, int x, int y, int w, int h)
   {
      // Four 1-pixel outlines step inward from an inset of 3, then the interior is filled from
      // inset 7.
      r.setArgbColor(0xFF000000);
      r.drawOutline(x + 3, y + 3, w - 7, h - 7);
      r.setArgbColor(0xFF714A03);
      r.drawOutline(x + 4, y + 4, w - 9, h - 9);
      r.setArgbColor(0xFFB27D1C);
      r.drawOutline(x + 5, y + 5, w - 11, h - 11);
      r.setArgbColor(0xFF000000);
      r.drawOutline(x + 6, y + 6, w - 13, h - 13);
      r.setArgbColor(0xFFF3DBAF);
      r.fillRect(x + 7, y + 7, w - 14, h - 14);
      // Corner pieces are 18 pixels, or half the side when it is under 26; e.g. w 20 gives
      // 10-pixel corners. The bottom-left and top-right corners reuse the top-left piece,
      // mirrored.
      r.drawImageAligned(3, x, y, w < 0x1A ? w / 2 : 18, h < 0x1A ? h / 2 : 18, 0, 0);
      r.drawImageAnchored(3, x, (y + h) - (h < 0x1A ? h / 2 : 18), w < 0x1A ? w / 2 : 18, h < 0x1A ? h / 2 : 18, 0, 0, DirectGraphics.FLIP_VERTICAL);
      r.drawImageAnchored(3, (x + w) - (w < 0x1A ? w / 2 : 18), y, w < 0x1A ? w / 2 : 18, h < 0x1A ? h / 2 : 18, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
      // The bottom-right corner is cut from further right and down in image 3. With 18-pixel
      // corners the source starts at column 19, row 0; with 10-pixel corners it starts at column
      // 27, row 8.
      r.drawImageAligned(3, (x + w) - (w < 0x1A ? w / 2 : 18), (y + h) - (h < 0x1A ? h / 2 : 18), w < 0x1A ? w / 2 : 18, h < 0x1A ? h / 2 : 18, (-19 - (18 - (w < 0x1A ? w / 2 : 18))), (-(18 - (h < 0x1A ? h / 2 : 18))));
   }

   public final void drawCorner(ImageCache r, byte sizeIndex, int x, int y)
   {
      // sizeIndex 0 to 2 picks a 12, 14 or 16-pixel square; any other value throws.
      int[] arrSize = { 12, 14, 16 };
      r.setClipRect(x, y, arrSize[sizeIndex], arrSize[sizeIndex]);
      r.setArgbColor(0xFF000000);
      r.drawOutline(x, y, arrSize[sizeIndex] - 1, arrSize[sizeIndex] - 1);
      r.setArgbColor(0xFFFFFFFE);
      r.fillRect(x + 1, y + 1, arrSize[sizeIndex] - 2, arrSize[sizeIndex] - 2);
      r.setArgbColor(0xFF9D9D9D);
      // A grey line along the inner bottom and right edges gives a shadow; the 16-pixel size gets
      // a second line one pixel further in.
      r.drawLine(x + 2, (y + arrSize[sizeIndex]) - 2, (x + arrSize[sizeIndex]) - 2, (y + arrSize[sizeIndex]) - 2);
      r.drawLine((x + arrSize[sizeIndex]) - 2, y + 2, (x + arrSize[sizeIndex]) - 2, (y + arrSize[sizeIndex]) - 2);
      if (sizeIndex == 2)
      {
         r.drawLine(x + 3, (y + arrSize[sizeIndex]) - 3, (x + arrSize[sizeIndex]) - 3, (y + arrSize[sizeIndex]) - 3);
         r.drawLine((x + arrSize[sizeIndex]) - 3, y + 3, (x + arrSize[sizeIndex]) - 3, (y + arrSize[sizeIndex]) - 3);
      }
   }

   public final void drawWindow(ImageCache r, int x, int y, int w, int h)
   {
      this.drawPanel(r, x, y, w, h);
      if (w > 102)
      {
         // Boxes wider than 102 get a centred title strip 8 pixels above the box, taken from row
         // 26 of image 3. Boxes wider than 168 use 156 pixels from source column 0; the rest use
         // 90 pixels from column 33. E.g. w 120 puts a 90-pixel strip at x+15.
         r.drawImageAligned(3, x + (w - (w > 168 ? 156 : 90)) / 2, y - 8, w > 168 ? 156 : 90, 19, w > 168 ? 0 : -33, -26);
      }
   }
}
