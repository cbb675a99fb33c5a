/*
 * Lazily loads and caches images by numeric id, and wraps the Graphics of the current paint for
 * all drawing. An image is first looked up as a PNG resource named after its id, then in a packed
 * archive, and drawing methods load images on demand through getImage. setGraphics must be called
 * in each paint before any drawing, since the drawing methods use the stored Graphics and
 * DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache
{
   private Image[]          images;
   private Graphics         graphics       = null;
   private DirectGraphics   directGraphics = null;

   protected ImageCache(short count)
   {
      this.images = new Image[count];
   }

   public final void loadImage(int imageId)
   {
      try
      {
         // A loaded image is kept. A failed load leaves the slot null, so a later getImage tries
         // again.
         if (this.images[imageId] == null)
         {
            this.images[imageId] = Image.createImage(new StringBuffer("/").append(imageId).append(".png").toString());
         }
      }
      catch (Exception err)
      {
         // fall back to the packed image archive
         try
         {
            DataInputStream dis = Storage.openResource("/image.dat");
            int count = 0;
            // Archive layout: an int entry count, then count+1 int offsets, then the image data.
            // The offsets count from the end of that table, because skip starts there. An id not
            // below the count loads nothing.
            if (imageId < (count = dis.readInt()))
            {
               int[] len = new int[count + 1];
               for (int i = 0; i < len.length; i++)
               {
                  len[i] = dis.readInt();
               }
               // An entry's length is the gap to the next offset; e.g. offsets 1200 and 2000 for
               // ids 1 and 2 make image 1 800 bytes long.
               byte[] temp = new byte[len[imageId + 1] - len[imageId]];
               dis.skip(len[imageId]);
               dis.readFully(temp);
               this.images[imageId] = Image.createImage(temp, 0, temp.length);
            }
            dis.close();
         }
         catch (Exception ex)
         {
         }
      }
   }

   private Image getImage(int imageId)
   {
      if (this.images[imageId] == null)
      {
         this.loadImage(imageId);
      }
      return this.images[imageId];
   }

   public final int imageWidth(int imageId)
   {
      return this.getImage(imageId).getWidth();
   }

   public final int imageHeight(int imageId)
   {
      return this.getImage(imageId).getHeight();
   }

   protected final void setGraphics(Graphics g)
   {
      this.graphics = g;
      this.directGraphics = DirectUtils.getDirectGraphics(g);
   }

   public final void drawImage(int imageId, int x, int y)
   {
      this.graphics.drawImage(this.getImage(imageId), x, y, 0);
   }

   public final void drawImageAligned(int imageId, int x, int y, int w, int h, int dx, int dy)
   {
      // Drawing the image at (dx,dy) relative to the clip shows a sub-rectangle of a sheet; e.g.
      // dx -33 shows source columns from 33 on.
      this.setClipRect(x, y, w, h);
      this.drawImage(imageId, x + dx, y + dy);
   }

   public final void drawOutline(int x, int y, int w, int h)
   {
      this.graphics.drawRect(x, y, w, h);
   }

   public final void fillRect(int x, int y, int w, int h)
   {
      this.graphics.fillRect(x, y, w, h);
   }

   public final void setClipRect(int x, int y, int w, int h)
   {
      // The clip replaces any earlier one rather than narrowing it, so callers that clip must
      // reset it afterwards.
      this.graphics.setClip(x, y, w, h);
      this.graphics.clipRect(x, y, w, h);
   }

   public final void setColor(int color)
   {
      this.graphics.setColor(color);
   }

   public final void setArgbColor(int color)
   {
      this.directGraphics.setARGBColor(color);
   }

   public final void drawLine(int x1, int y1, int x2, int y2)
   {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   public final void translate(int dx, int dy)
   {
      this.graphics.translate(dx, dy);
   }

   // Draws a mirrored image inside the clip; FLIP_HORIZONTAL flips horizontally, otherwise vertically.
   public final void drawImageAnchored(int imgId, int x, int y, int w, int h, int dx, int dy, int manipulation)
   {
      this.setClipRect(x, y, w, h);
      if (manipulation == DirectGraphics.FLIP_HORIZONTAL)
      {
         // With dx 0, placing the image so its right edge lies at x+w puts the first w source
         // columns, mirrored, inside the clip, so a left-edge piece appears on the right. The
         // vertical case does the same with rows and height.
         this.directGraphics.drawImage(this.getImage(imgId), x - dx - this.getImage(imgId).getWidth() + w, y + dy, 0, manipulation);
      }
      else
      {
         this.directGraphics.drawImage(this.getImage(imgId), x + dx, y - dy - this.getImage(imgId).getHeight() + h, 0, manipulation);
      }
   }
}
