/*
 * Breaks strings into rows of single-character cells with a fixed cell width and gap, each cell
 * with its own colour. Rows are drawn either as glyphs or as strings through ImageLoader,
 * depending on the static useCompact flag. Only split and splitWithIndices create rows: they fill
 * cell arrays up to the count that fits the width, then setContent stores the arrays and
 * measureLines counts the filled cells and sets the horizontal start for the alignment. Glyphs
 * exist only if useCompact was true when setContent ran, and the compact draw paths read them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {
   public static boolean useCompact;
   private int[] colors;
   private String[] lines;
   private Glyph[] glyphs;
   private boolean uniformColor;
   private int cellWidth;
   private int gap;
   private int align;
   private int width;
   private int startX;
   private int count = 0;

   /**
    * In compact mode both cell width and row height come from Glyph.glyphHeight, so cells are
    * square.
    */
   public static final int getCellWidth() {
      return useCompact ? Glyph.glyphHeight : ImageLoader.charWidth;
   }

   public static final int getRowHeight() {
      return useCompact ? Glyph.glyphHeight : ImageLoader.lineHeight;
   }

   private final void setContent(String[] lines, int[] colors) {
      this.lines = lines;
      if(useCompact) {
         this.glyphs = Glyph.toGlyphs(lines);
      }

      this.colors = colors;
   }

   private WrappedText(int cellWidth, int gap, int align, int width) {
      this.cellWidth = cellWidth;
      this.gap = gap;
      this.align = align;
      this.width = width;
   }

   /**
    * Empty cells are skipped without advancing x; rows are filled from the front, so empty cells
    * can only come after the filled ones.
    */
   public final void draw(Graphics graphics, int x, int y, int color) {
      x += this.startX;

      for(int i = 0; i < this.lines.length; ++i) {
         if(useCompact) {
            if(this.glyphs[i] != null) {
               Glyph.drawGlyph(graphics, this.glyphs[i], x, y, color);
               x += this.cellWidth + this.gap;
            }
         } else if(this.lines[i] != null) {
            ImageLoader.drawString(graphics, color, 0, this.lines[i], x, y, 0);
            x += this.cellWidth + this.gap;
         }
      }

   }

   public final void drawColored(Graphics graphics, int x, int y) {
      x += this.startX;

      for(int i = 0; i < this.lines.length; ++i) {
         if(useCompact) {
            if(this.glyphs[i] != null) {
               // With uniformColor the whole colors array goes to each glyph; otherwise the cell's
               // own colour is used.
               if(this.uniformColor) {
                  Glyph.drawGlyph(graphics, this.glyphs[i], x, y, this.colors);
               } else {
                  Glyph.drawGlyph(graphics, this.glyphs[i], x, y, this.colors[i]);
               }

               x += this.cellWidth + this.gap;
            }
         } else if(this.lines[i] != null) {
            ImageLoader.drawString(graphics, this.colors[i], 0, this.lines[i], x, y, 0);
            x += this.cellWidth + this.gap;
         }
      }

   }

   public final boolean drawUntil(Graphics graphics, int x, int y, int limit) {
      x += this.startX;

      // At most limit cells are drawn, and reaching an empty cell first means the row's text is
      // used up, so true is returned at once.
      for(int i = 0; i < this.lines.length && i <= limit - 1; ++i) {
         if(useCompact) {
            if(this.glyphs[i] == null) {
               return true;
            }

            if(this.uniformColor) {
               Glyph.drawGlyph(graphics, this.glyphs[i], x, y, this.colors);
            } else {
               Glyph.drawGlyph(graphics, this.glyphs[i], x, y, this.colors[i]);
            }

            x += this.cellWidth + this.gap;
         } else {
            if(this.lines[i] == null) {
               return true;
            }

            ImageLoader.drawString(graphics, this.colors[i], 0, this.lines[i], x, y, 0);
            x += this.cellWidth + this.gap;
         }
      }

      // For a 5-slot row, limit 5 or more reports done; limit 3 draws three cells and returns
      // false.
      if(limit >= this.lines.length) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Align 0 starts at x. Align 1 shifts left by the width of every cell slot, empty ones
    * included, so the row ends at x. Align 2 and unknown values keep the current startX.
    */
   private final void layoutOffset() {
      switch(this.align) {
      case 0:
         this.startX = 0;
         break;
      case 1:
         this.startX = -(this.cellWidth + this.gap) * this.lines.length;
         break;
      case 2:
      default:
         break;
      case 3:
         // centre the used cells within the width
         if(this.count != 0) {
            // Minus binds tighter than >>, so the whole difference is halved: width 98, cell 8,
            // gap 2 and 4 used cells give (100-40)>>1 = 30.
            this.startX = this.width + this.gap - (this.cellWidth + this.gap) * this.count >> 1;
         }
      }

   }

   /**
    * Returns true, meaning the row is dropped, when the first cell is empty; otherwise it counts
    * the leading filled cells, sets startX and returns false.
    */
   private final boolean measureLines() {
      this.count = 0;
      if(this.lines != null && this.lines.length > 0 && this.lines[0] != null) {
         for(int i = 0; i < this.lines.length && this.lines[i] != null; ++i) {
            ++this.count;
         }

         this.layoutOffset();
         return false;
      } else {
         return true;
      }
   }

   public static final WrappedText[] split(String[] texts, int width, int cellWidth, int gap, int align, int defaultColor) {
      if(texts == null) {
         return null;
      } else {
         System.currentTimeMillis();
         Vector result = new Vector();
         // Cells that fit is floor((width+gap)/(cellWidth+gap)): the ceiling, less one unless the
         // division is exact. Width 98, cell 8, gap 2 gives 10.
         int perLine = (width + gap - 1) / (cellWidth + gap) + 1;
         if((width + gap) % (cellWidth + gap) != 0) {
            --perLine;
         }

         for(int t = 0; t < texts.length; ++t) {
            int pos = 0;
            int color = defaultColor;
            int filled = 0;
            String text = texts[t];
            WrappedText line = new WrappedText(cellWidth, gap, align, width);
            String[] chars = new String[perLine];
            int[] colors = new int[perLine];
            if(text != null) {
               while(pos < text.length()) {
                  String ch = text.substring(pos, pos + 1);
                  int code;
                  // a colour code switches to that colour; the same code again switches back
                  if((code = ImageLoader.colorCodeOf(ch)) == -1) {
                     chars[filled] = ch;
                     colors[filled] = color;
                     ++filled;
                  } else if(color == code) {
                     color = defaultColor;
                  } else {
                     color = code;
                  }

                  // A row is flushed when it is full or at the last character, so with perLine 2,
                  // abcde gives ab, cd and e; a text ending in a colour code right after a full
                  // row flushes an empty row, which measureLines drops.
                  if(filled == perLine || pos == text.length() - 1) {
                     filled = 0;
                     line.setContent(chars, colors);
                     if(!line.measureLines()) {
                        result.addElement(line);
                     }

                     // New arrays are made only while characters remain; setContent keeps these
                     // arrays by reference, so reusing them would overwrite the row just stored.
                     if(pos != text.length() - 1) {
                        line = new WrappedText(cellWidth, gap, align, width);
                        chars = new String[perLine];
                        colors = new int[perLine];
                     }
                  }

                  ++pos;
               }
            }
         }

         WrappedText[] lines = new WrappedText[result.size()];
         result.copyInto(lines);
         result.removeAllElements();
         return lines;
      }
   }

   /**
    * Works like split except that no colour codes are read: every character becomes a cell, and
    * each row gets uniformColor and the same colors array shared by all rows. Unlike split, it
    * returns null rather than an empty array when no row is produced.
    */
   public static final WrappedText[] splitWithIndices(String[] texts, int width, int cellWidth, int gap, int align, int[] colors) {
      if(texts == null) {
         return null;
      } else {
         Vector result = new Vector();
         int perLine = (width + gap - 1) / (cellWidth + gap) + 1;
         if((width + gap) % (cellWidth + gap) != 0) {
            --perLine;
         }

         for(int t = 0; t < texts.length; ++t) {
            String text;
            if((text = texts[t]) != null) {
               WrappedText line;
               (line = new WrappedText(cellWidth, gap, align, width)).uniformColor = true;
               int pos = 0;
               int filled = 0;
               String[] chars = new String[perLine];

               while(pos < text.length()) {
                  chars[filled] = text.substring(pos, pos + 1);
                  ++filled;
                  if(filled == perLine || pos == text.length() - 1) {
                     filled = 0;
                     line.setContent(chars, colors);
                     if(!line.measureLines()) {
                        result.addElement(line);
                     }

                     if(pos != text.length() - 1) {
                        (line = new WrappedText(cellWidth, gap, align, width)).uniformColor = true;
                        chars = new String[perLine];
                     }
                  }

                  ++pos;
               }
            }
         }

         if(result.size() == 0) {
            return null;
         } else {
            WrappedText[] lines = new WrappedText[result.size()];
            result.copyInto(lines);
            result.removeAllElements();
            return lines;
         }
      }
   }

   public static void initStatics() {
      useCompact = true;
   }

   public static void clears() {
      useCompact = false;
   }

   static {
      // Registration comes first, then initStatics turns compact mode on, so it is on once the
      // class loads until clears switches it off.
      Static.regClass(23);
      initStatics();
   }
}
